// Stand-in for the game client: a client thread (20 ticks and frames a second), the open screen, a singleplayer world with its integrated server.
package net.minecraft.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    public static final int WINDOW_WIDTH = 832;
    public static final int WINDOW_HEIGHT = 462;
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public volatile Screen screen;
    private final Window window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT, 1.0);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final GameProfile profile;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread gameThread;
    private volatile boolean running = true;
    private volatile IntegratedServer singleplayerServer;
    private Thread serverThread;
    private Connection connection;
    private CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private volatile GuiGraphicsExtractor lastFrame;
    private int mouseX = -1;
    private int mouseY = -1;

    /** Starts the client thread; the player name is used for the offline profile (its UUID comes from the name). */
    public Minecraft(String username) {
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        Minecraft previous = instance;
        if (previous != null) {
            previous.stop();
        }
        instance = this;
        gameThread = new Thread(this::runLoop, "Render thread");
        gameThread.setDaemon(true);
        gameThread.start();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task for the client thread; safe from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the work on the client thread and hands back its result. */
    public <T> CompletableFuture<T> submit(Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(work.get());
            } catch (RuntimeException | Error exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Closes the open screen (removed) and opens the new one at the window's GUI size; client thread. */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        LOGGER.info("Screen: {}", newScreen == null ? "none (in game)" : newScreen.getClass().getSimpleName());
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null && singleplayerServer.isRunning();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public CommandDispatcher<FabricClientCommandSource> getClientCommands() {
        return commands;
    }

    /** The mouse position the next frames are drawn with (moved by clicks and scrolls). */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** The last frame drawn by the client thread (null before the first). */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    /** Draws a frame now; client thread. */
    public GuiGraphicsExtractor extractFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WINDOW_WIDTH, WINDOW_HEIGHT, textureManager);
        Screen current = screen;
        if (current != null) {
            current.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        } else {
            graphics.fillGradient(0, 0, WINDOW_WIDTH, WINDOW_HEIGHT, 0xFF78A7FF, 0xFFC0D8FF);
            graphics.fill(0, WINDOW_HEIGHT * 2 / 3, WINDOW_WIDTH, WINDOW_HEIGHT, 0xFF5C8A3A);
            graphics.text(font, level == null ? "No world loaded" : "Singleplayer world (no screen open)", 4, 4, 0xFFFFFFFF, true);
        }
        graphics.extractDeferredElements();
        lastFrame = graphics;
        return graphics;
    }

    /**
     * The client's resource reload: loads the mods' en_us language files, then runs every registered
     * client reload listener (each prepares, all meet at the barrier, then each applies on the client thread).
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        loadLanguage();
        ResourceManager manager = new ResourceManager() {
        };
        List<IdentifiableResourceReloadListener> listeners = ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners();
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparedData) {
                if (waiting.decrementAndGet() == 0) {
                    allPrepared.complete(null);
                }
                return allPrepared.thenApply(ignored -> preparedData);
            }
        };
        CompletableFuture<?>[] reloads = listeners.stream().map(listener -> {
            LOGGER.info("Reloading client resources: {}", listener.getFabricId());
            return listener.reload(barrier, manager, ForkJoinPool.commonPool(), this::execute).whenComplete((ignored, failure) -> {
                if (failure != null) {
                    LOGGER.error("Reload listener {} failed", listener.getFabricId(), failure);
                    if (waiting.decrementAndGet() == 0) {
                        allPrepared.complete(null);
                    }
                }
            });
        }).toArray(CompletableFuture[]::new);
        if (reloads.length == 0) {
            allPrepared.complete(null);
        }
        return CompletableFuture.allOf(reloads).whenComplete((ignored, failure) -> LOGGER.info("Resource reload finished"));
    }

    /**
     * Creates a singleplayer world: an integrated server with an overworld on its own thread, and this
     * client's player joined to it over an in-process connection (the client end has the mod's receivers).
     * Then the client commands are registered, as on joining a world.
     */
    public IntegratedServer startSingleplayer() {
        IntegratedServer server = new IntegratedServer();
        server.createLevel(Level.OVERWORLD);
        serverThread = new Thread(server::runLoop, "Server thread");
        serverThread.start();
        while (!server.isRunning() && serverThread.isAlive()) {
            LockSupport.parkNanos(1_000_000L);
        }
        singleplayerServer = server;
        Connection link = Connection.local(server, this::execute, true, this);
        connection = link;
        ClientPlayNetworking.setConnection(link);
        // The client's player and level exist before the server places the player (and the JOIN events fire).
        submit(() -> {
            player = new LocalPlayer(profile.id(), PermissionSet.NO_PERMISSIONS);
            level = new ClientLevel();
            commands = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {
            });
            return null;
        }).join();
        CompletableFuture.runAsync(() -> {
            ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile);
            serverPlayer.setPos(0.5D, 64.0D, 0.5D);
            server.getPlayerList().placeNewPlayer(link, serverPlayer);
        }, server).join();
        LOGGER.info("{} joined the singleplayer world", profile.name());
        return server;
    }

    /**
     * Joins a stand-in dedicated server over TCP (Connection.connect): the player and the client commands
     * are set up as on joining a world, then this client says hello on the client thread, so the
     * server's JOIN, payloads and player state (game mode, operator level) are handled after that.
     * System messages from the server are logged as chat; when the server ends the link the world is left.
     */
    public void connectToServer(String host, int port) {
        submit(() -> {
            player = new LocalPlayer(profile.id(), PermissionSet.NO_PERMISSIONS);
            level = new ClientLevel();
            commands = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {
            });
            Connection link;
            try {
                link = Connection.connect(host, port, profile, this::execute, this, new Connection.ClientListener() {
                    @Override
                    public void playerState(boolean creative, int permissionLevel) {
                        LocalPlayer local = player;
                        if (local != null) {
                            local.updateFromServer(creative, permissionLevel > 0 ? PermissionSet.ofLevel(permissionLevel) : PermissionSet.NO_PERMISSIONS);
                        }
                    }

                    @Override
                    public void systemMessage(String text) {
                        LOGGER.info("[CHAT] {}", text);
                    }

                    @Override
                    public void disconnected(String reason) {
                        LOGGER.info("Disconnected from {}:{}: {}", host, port, reason);
                        if (ClientPlayNetworking.getConnection() == connection) {
                            ClientPlayNetworking.setConnection(null);
                        }
                        connection = null;
                        player = null;
                        level = null;
                    }
                });
            } catch (IOException exception) {
                player = null;
                level = null;
                throw new UncheckedIOException("Cannot connect to " + host + ":" + port, exception);
            }
            connection = link;
            ClientPlayNetworking.setConnection(link);
            return null;
        }).join();
        LOGGER.info("{} is connecting to the server at {}:{}", profile.name(), host, port);
    }

    /** Leaves the world (the integrated server stops) and ends the client thread. */
    public void stop() {
        IntegratedServer server = singleplayerServer;
        if (server != null) {
            server.halt();
            try {
                serverThread.join(10_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            singleplayerServer = null;
        }
        if (connection != null) {
            connection.disconnect();
            ClientPlayNetworking.setConnection(null);
            connection = null;
        }
        if (!isSameThread() && gameThread.isAlive()) {
            // The client's disconnect handling, queued by disconnect(), runs before the thread ends.
            submit(() -> null).completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
        }
        running = false;
        tasks.add(() -> {
        });
        if (!isSameThread()) {
            try {
                gameThread.join(5_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        player = null;
        level = null;
    }

    /** A command source for client commands run by this client's player. */
    public FabricClientCommandSource commandSource() {
        return new FabricClientCommandSource() {
            @Override
            public Minecraft getClient() {
                return Minecraft.this;
            }
        };
    }

    private void runLoop() {
        long nextTick = System.nanoTime();
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0L) {
                tick();
                nextTick += TICK_NANOS;
                if (System.nanoTime() - nextTick > 1_000_000_000L) {
                    nextTick = System.nanoTime();
                }
                continue;
            }
            try {
                Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (task != null) {
                    runTask(task);
                }
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /** One client tick: queued tasks, the screen's tick, the player's state from its server, then a frame. */
    private void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
        Screen current = screen;
        if (current != null) {
            current.tick();
        }
        syncPlayerFromServer();
        try {
            extractFrame();
        } catch (RuntimeException exception) {
            LOGGER.error("Drawing the frame failed", exception);
        }
    }

    /** Stands in for the game mode and permission packets: the server end reports, the client thread applies. */
    private void syncPlayerFromServer() {
        IntegratedServer server = singleplayerServer;
        LocalPlayer local = player;
        if (server == null || local == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(local.getUUID());
            if (serverPlayer != null) {
                boolean creative = serverPlayer.isCreative();
                PermissionSet permissions = serverPlayer.permissions();
                execute(() -> local.updateFromServer(creative, permissions));
            }
        });
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            LOGGER.error("Error executing task on Render thread", exception);
        }
    }

    private static void loadLanguage() {
        Map<String, String> loaded = new HashMap<>();
        for (String modId : FabricLoader.getInstance().getModIds()) {
            String path = "assets/" + modId + "/lang/en_us.json";
            try (InputStream stream = Minecraft.class.getClassLoader().getResourceAsStream(path)) {
                if (stream == null) {
                    continue;
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(entry -> loaded.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Cannot read language file {}", path, exception);
            }
        }
        Language.getInstance().putAll(loaded);
    }
}
