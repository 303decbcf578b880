package com.talvolin.reheaded;

import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.authlib.GameProfile;
import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * Shared set-up for tests that run the mod inside the stand-in dedicated server: the loader, the
 * mod's main entrypoint, a started server with an overworld, players and signed books.
 */
public final class ServerTestSupport {
    public static final String TEXTURE = TextureValueCodec.encodeSkinUrl(
            "http://textures.minecraft.net/texture/" + "5e7a1c429b3d4f6e".repeat(4));

    private ServerTestSupport() {
    }

    /**
     * A SERVER loader on gameDir, then the "main" entrypoints as the launcher calls them. The mod's
     * registrations are JVM-wide and guarded, so calling this per test class is safe.
     */
    public static void setUpServerGame(Path gameDir) {
        FabricLoader.setup(EnvType.SERVER, gameDir);
        ReheadedAnimationSettings.reload();
        keepSkinDownloadsLocal();
        FabricLoader.getInstance().invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
    }

    /** A started dedicated server with an overworld; the calling thread is its server thread. */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer(true);
        server.createLevel(Level.OVERWORLD);
        server.start();
        return server;
    }

    public static ServerPlayer join(MinecraftServer server, String name, Connection connection) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        player.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(connection, player);
        return player;
    }

    /** A Book and Quill signed by the player, one page per argument. */
    public static ItemStack signedBook(String title, String... pages) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> content = Arrays.stream(pages)
                .map(page -> Filterable.passThrough((Component) Component.literal(page)))
                .toList();
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(title), "Alex", 0, content, true));
        return book;
    }

    /** Ticks the server (async results come back through its task queue) until the condition holds, for at most 5 s. */
    public static void tickUntil(MinecraftServer server, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not reached within 5 s");
            }
            server.tick();
            sleep(5);
        }
    }

    /** Ticks n times with a pause, so async work started meanwhile has time to come back. */
    public static void tickSlowly(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            sleep(10);
        }
    }

    /**
     * The persisted server snapshot as MinecraftHeadsServerCatalogService stores it. Each entry is
     * {id, slug, name}; all share TEXTURE.
     */
    public static void writeServerSnapshot(Path gameDir, String[]... heads) {
        StringBuilder entries = new StringBuilder();
        for (String[] head : heads) {
            if (!entries.isEmpty()) {
                entries.append(',');
            }
            entries.append("""
                    {"internalId":"%1$s-%2$s","displayName":"%3$s","author":"","categoryId":"food_and_drinks",
                     "tags":["fruit","food"],"visibleCode":"%1$s","textureValue":"%4$s",
                     "sourceUrl":"https://minecraft-heads.com/custom-heads/head/%1$s-%2$s","thumbnailUrl":"",
                     "sortWeight":0,"enabled":true}""".formatted(head[0], head[1], head[2], TEXTURE));
        }
        Path file = gameDir.resolve("config/reheaded/minecraft_heads_server_snapshot.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"schemaVersion\":2,\"syncedAtEpochMillis\":1700000000000,\"entries\":[" + entries + "]}",
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Skin downloads go through the JDK HTTP proxy. Unless a test already points it at the web
     * stand-in, point it at a closed local port, so downloads fail at once and never leave 127.0.0.1.
     */
    private static void keepSkinDownloadsLocal() {
        if (System.getProperty("http.proxyHost") != null) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
    }
}
