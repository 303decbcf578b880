// Stand-in for the game's dedicated server launcher: loads the mod, runs the server at 20 ticks a second, reads the console.
package net.minecraft.server;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Options: --gameDir DIR (config/ lives under it; default the working directory), --port N (stand-in
 * clients connect on 127.0.0.1:N; 0 picks a free port; default 25565). Console lines: see ServerConsole.HELP.
 * End of standard input stops the server like "stop".
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("");
        int port = 25565;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> {
                    System.err.println("Unknown option " + args[i] + " (options: --gameDir DIR, --port N)");
                    System.exit(2);
                }
            }
        }

        FabricLoader loader = FabricLoader.setup(EnvType.SERVER, gameDir);
        LOGGER.info("Loading mods {} from the classpath; game directory {}", loader.getModIds(), loader.getGameDir());
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);

        MinecraftServer server = new MinecraftServer(true);
        server.createLevel(Level.OVERWORLD);
        LOGGER.info("Starting dedicated server");
        Thread serverThread = new Thread(server::runLoop, "Server thread");
        serverThread.start();
        while (!server.isRunning() && serverThread.isAlive()) {
            Thread.sleep(5);
        }
        ServerConnectionListener listener = null;
        try {
            listener = new ServerConnectionListener(server, port);
            LOGGER.info("Listening for stand-in clients on 127.0.0.1:{}", listener.getPort());
        } catch (IOException exception) {
            // The game's dedicated server stops when it cannot bind its port; this one keeps
            // running with only the console.
            LOGGER.warn("**** FAILED TO BIND TO PORT {}: {} (no clients can join; the console still works)", port, exception.toString());
        }
        LOGGER.info("Done! Type \"help\" for the console commands");

        ServerConsole console = new ServerConsole(server, System.out, server::halt);
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (serverThread.isAlive() && (line = input.readLine()) != null) {
                console.handle(line);
                if (line.strip().equalsIgnoreCase("stop")) {
                    break;
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Console input failed", exception);
        }
        server.halt();
        serverThread.join();
        if (listener != null) {
            listener.close();
        }
        System.exit(0);
    }
}
