// Stand-in for the game's client launcher: loads the mod, reloads resources, opens a singleplayer world, reads the console.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Options: --gameDir DIR (config/ lives under it; default the working directory), --username NAME
 * (default Player), --server HOST:PORT (join a stand-in dedicated server instead of a singleplayer world).
 * Console lines: see ClientConsole.HELP. End of standard input quits like "stop".
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    private Main() {
    }

    public static void main(String[] args) {
        Path gameDir = Path.of("");
        String username = "Player";
        String server = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--username" -> username = args[++i];
                case "--server" -> server = args[++i];
                // An unknown option ends the program with status 2 here, whereas the game's
                // launcher ignores unrecognised options and only logs them.
                default -> {
                    System.err.println("Unknown option " + args[i] + " (options: --gameDir DIR, --username NAME, --server HOST:PORT)");
                    System.exit(2);
                }
            }
        }

        FabricLoader loader = FabricLoader.setup(EnvType.CLIENT, gameDir);
        LOGGER.info("Loading mods {} from the classpath; game directory {}", loader.getModIds(), loader.getGameDir());
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);

        Minecraft minecraft = new Minecraft(username);
        minecraft.reloadResourcePacks().join();
        if (server == null) {
            minecraft.startSingleplayer();
        } else {
            int colon = server.lastIndexOf(':');
            try {
                minecraft.connectToServer(colon < 0 ? server : server.substring(0, colon),
                        colon < 0 ? 25565 : Integer.parseInt(server.substring(colon + 1)));
            } catch (RuntimeException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                LOGGER.error("Cannot join {}: {}", server, cause.getCause() == null ? cause.toString() : cause.getCause().toString());
                minecraft.stop();
                System.exit(1);
            }
        }
        LOGGER.info("Done! Type \"help\" for the console lines; the window is 832 x 462 at GUI scale 1");

        // The game's launcher reads nothing from standard input; here each line goes to the
        // console until stop or end of input.
        boolean[] stopping = {false};
        ClientConsole console = new ClientConsole(minecraft, System.out, () -> stopping[0] = true);
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (!stopping[0] && (line = input.readLine()) != null) {
                console.handle(line);
            }
        } catch (IOException exception) {
            LOGGER.error("Console input failed", exception);
        }
        minecraft.stop();
        System.exit(0);
    }
}
