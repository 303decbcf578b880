package com.talvolin.reheaded.client;

import com.talvolin.reheaded.service.WebServicesTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.ClientConsole;
import net.minecraft.server.level.ServerPlayer;

/**
 * One client per test JVM (the web services stand-in on the pom's port), started as the client
 * launcher starts it: CLIENT loader on a temporary game directory, the main then client
 * entrypoints, the resource reload, a singleplayer world.
 * It is driven through the client console's lines (what a player does at the client).
 */
public final class ClientGameTestSupport {
    public static final String PLAYER = "Tester";
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Minecraft client;
    private static ClientConsole console;

    private ClientGameTestSupport() {
    }

    public static synchronized Minecraft start(Path gameDir) throws Exception {
        if (client == null) {
            WebServicesTestSupport.startStandIn();
            ClientWebTestSupport.setUpClientGame(gameDir);
            FabricLoader loader = FabricLoader.getInstance();
            loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
            loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
            client = new Minecraft(PLAYER);
            client.reloadResourcePacks().join();
            client.startSingleplayer();
            console = new ClientConsole(client, new PrintStream(OUTPUT, true, StandardCharsets.UTF_8), () -> {
            });
        }
        return client;
    }

    /** Runs a console line and returns what it printed. */
    public static synchronized String run(String line) {
        OUTPUT.reset();
        console.handle(line);
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /** The widget with this label as drawn in a frame drawn now, if there is one. */
    public static Optional<GuiGraphicsExtractor.DrawnWidget> widget(String label) {
        return onClient(frame -> frame.drawnWidgets().stream()
                .filter(drawn -> drawn.widget().getMessage().getString().equals(label)).findFirst());
    }

    /** Clicks the middle of the drawn widget with this label. */
    public static void click(String label) {
        GuiGraphicsExtractor.DrawnWidget drawn = widget(label).orElseThrow(() -> new AssertionError("No widget \"" + label + "\" is drawn"));
        run("click " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + drawn.height() / 2));
    }

    /** The texts of a frame drawn now. */
    public static List<String> texts() {
        return onClient(frame -> frame.drawnTexts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList());
    }

    public static <T> T onClient(Function<GuiGraphicsExtractor, T> query) {
        return client.submit(() -> query.apply(client.extractFrame())).join();
    }

    /** Asks the integrated server's copy of the player, on the server thread. */
    public static <T> T onServerPlayer(Function<ServerPlayer, T> query) {
        return CompletableFuture.supplyAsync(() -> query.apply(client.getSingleplayerServer().getPlayerList()
                .getPlayerByName(PLAYER)), client.getSingleplayerServer()).join();
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; the screen shows " + texts());
            }
            Thread.sleep(20);
        }
    }

    public static void waitForText(String text) throws InterruptedException {
        waitUntil("\"" + text + "\"", () -> texts().stream().anyMatch(drawn -> drawn.contains(text)));
    }
}
