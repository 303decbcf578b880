// Stand-in client console: lines for what the player does at the client (chat commands, mouse and keys on the open screen).
package net.minecraft.client.main;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.ServerConsole;

/**
 * handle(line) is called from the console's own thread; screen lines run on the client thread and
 * handle returns when they are done. Lines that are not client lines go to the integrated server's console.
 */
public class ClientConsole {
    public static final String HELP = String.join("\n",
            "/COMMAND ...                   a chat command: client commands (/rh) run here, others on the server console",
            "screen                         the open screen: its widgets and texts as drawn (window positions)",
            "move X Y                       move the mouse to X Y (window 832 x 462; hover shows tooltips)",
            "click X Y [right]              press and release a mouse button at X Y",
            "type TEXT                      type the text into the focused box",
            "key NAME [shift|ctrl]          press a key: escape, enter, tab, backspace, delete, left, right, home, end, a-z or a key code",
            "scroll X Y AMOUNT              turn the mouse wheel at X Y (negative = down)",
            "screenshot FILE.png            save the current frame",
            "waitfor TEXT                   wait (up to 60 s) until the screen draws a text containing TEXT",
            "publish                        open the world to LAN",
            "stop                           leave the world and quit",
            "Integrated server lines (player NAME is you):",
            ServerConsole.HELP);
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("space", 32));

    private final Minecraft minecraft;
    private final PrintStream out;
    private final ServerConsole serverConsole;
    private final Runnable onStop;

    /** onStop runs (on the console's thread) for the "stop" line. */
    public ClientConsole(Minecraft minecraft, PrintStream out, Runnable onStop) {
        this.minecraft = minecraft;
        this.out = out;
        this.onStop = onStop;
        // On a dedicated server there is no server console here: its operator types those lines there.
        this.serverConsole = minecraft.getSingleplayerServer() == null ? null : new ServerConsole(minecraft.getSingleplayerServer(), out, onStop);
    }

    /** True when the line was understood (an unknown one prints a hint and gives false). */
    public boolean handle(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        String[] words = line.split("\\s+");
        String command = words[0].toLowerCase(Locale.ROOT);
        try {
            if (line.startsWith("/")) {
                return chatCommand(line.substring(1).strip());
            }
            switch (command) {
                case "help" -> out.println(HELP);
                case "screen" -> onClientThread(this::describeScreen);
                case "move" -> move(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                case "click" -> click(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equalsIgnoreCase("right") ? 1 : 0);
                case "type" -> type(line.substring(words[0].length()).strip());
                case "key" -> key(words[1], words.length > 2 ? words[2] : "");
                case "scroll" -> scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Double.parseDouble(words[3]));
                case "screenshot" -> screenshot(line.substring(words[0].length()).strip());
                case "waitfor" -> waitFor(line.substring(words[0].length()).strip());
                case "publish" -> publish();
                case "stop" -> {
                    if (serverConsole == null) {
                        onStop.run();
                        return true;
                    }
                    return serverConsole.handle(line);
                }
                default -> {
                    return serverLine(line);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            out.println("Cannot do that: " + exception.getMessage());
        }
        return true;
    }

    private boolean chatCommand(String command) {
        String name = command.split("\\s+")[0];
        if (minecraft.getClientCommands().getRoot().getChild(name) == null) {
            return serverLine(command);
        }
        onClientThread(() -> {
            try {
                int result = minecraft.getClientCommands().execute(command, minecraft.commandSource());
                return "Client command /" + command + " ran (result " + result + ")";
            } catch (CommandSyntaxException exception) {
                return exception.getMessage();
            }
        });
        return true;
    }

    private boolean serverLine(String line) {
        String[] words = line.split("\\s+");
        if (serverConsole == null && words[0].equals("wait") && words.length > 1) {
            // Joined to a dedicated server, a wait passes the client's own time: 20 ticks a second.
            try {
                TimeUnit.MILLISECONDS.sleep(50L * Integer.parseInt(words[1]));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            out.println("Waited " + words[1] + " ticks");
            return true;
        }
        if (serverConsole == null) {
            out.println("Not a client line: " + line + " (on a dedicated server, type server lines at its console)");
            return false;
        }
        return serverConsole.handle(line);
    }

    private void move(int x, int y) {
        onClientThread(() -> {
            minecraft.moveMouse(x, y);
            return "Mouse at " + x + " " + y;
        });
    }

    private void click(int x, int y, int button) {
        onScreen(screen -> {
            minecraft.moveMouse(x, y);
            MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
            boolean handled = screen.mouseClicked(event, false);
            screen.mouseReleased(event);
            return "Clicked " + x + " " + y + (handled ? "" : " (nothing took the click)");
        });
    }

    private void type(String text) {
        onScreen(screen -> {
            text.codePoints().forEach(codePoint -> screen.charTyped(new CharacterEvent(codePoint, 0)));
            return "Typed \"" + text + "\"";
        });
    }

    private void key(String name, String modifier) {
        String lower = name.toLowerCase(Locale.ROOT);
        int code = KEYS.containsKey(lower) ? KEYS.get(lower)
                : lower.length() == 1 && Character.isLetter(lower.charAt(0)) ? Character.toUpperCase(lower.charAt(0))
                : Integer.parseInt(name);
        int modifiers = switch (modifier.toLowerCase(Locale.ROOT)) {
            case "shift" -> 1;
            case "ctrl" -> 2;
            default -> 0;
        };
        onScreen(screen -> "Pressed " + name + (screen.keyPressed(new KeyEvent(code, 0, modifiers)) ? "" : " (not used)"));
    }

    private void scroll(int x, int y, double amount) {
        onScreen(screen -> {
            minecraft.moveMouse(x, y);
            return "Scrolled " + amount + (screen.mouseScrolled(x, y, 0.0D, amount) ? "" : " (not used)");
        });
    }

    private void screenshot(String file) {
        onClientThread(() -> {
            GuiGraphicsExtractor frame = minecraft.extractFrame();
            try {
                File target = new File(file).getAbsoluteFile();
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                ImageIO.write(frame.image(), "png", target);
                return "Saved screenshot " + target;
            } catch (IOException exception) {
                return "Cannot save " + file + ": " + exception.getMessage();
            }
        });
    }

    private void waitFor(String text) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < deadline) {
            GuiGraphicsExtractor frame = minecraft.lastFrame();
            if (frame != null && frame.drawnTexts().stream().anyMatch(drawn -> drawn.text().contains(text))) {
                out.println("The screen shows \"" + text + "\"");
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        out.println("Gave up waiting for \"" + text + "\"");
    }

    private void publish() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null) {
            out.println("Not in a singleplayer world");
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException exception) {
            port = 25565;
        }
        out.println(server.publishServer(port) ? "Local game hosted on port " + port : "The world is open to LAN already");
    }

    private String describeScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "No screen is open";
        }
        StringBuilder text = new StringBuilder("Screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"\n");
        GuiGraphicsExtractor frame = minecraft.extractFrame();
        for (GuiGraphicsExtractor.DrawnWidget drawn : frame.drawnWidgets()) {
            AbstractWidget widget = drawn.widget();
            String kind = widget instanceof EditBox ? "text box" : "button";
            String shown = widget instanceof EditBox box ? "value \"" + box.getValue() + "\"" : "\"" + widget.getMessage().getString() + "\"";
            text.append(String.format("  %s %s at %d %d size %dx%d%s%s%n", kind, shown, drawn.x(), drawn.y(),
                    drawn.width(), drawn.height(), widget.active ? "" : " (inactive)", widget.isFocused() ? " (focused)" : ""));
        }
        for (GuiGraphicsExtractor.DrawnText drawn : frame.drawnTexts()) {
            text.append(String.format("  text at %d %d: %s%n", drawn.x(), drawn.y(), drawn.text()));
        }
        return text.toString().stripTrailing();
    }

    private void onScreen(Function<Screen, String> action) {
        onClientThread(() -> {
            Screen screen = minecraft.screen;
            return screen == null ? "No screen is open" : action.apply(screen);
        });
    }

    private void onClientThread(Supplier<String> action) {
        try {
            out.println(minecraft.submit(action).get(30, TimeUnit.SECONDS));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            out.println("Cannot do that: " + cause);
        }
    }
}
