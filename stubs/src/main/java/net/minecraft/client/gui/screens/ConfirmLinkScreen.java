// Stand-in for the game's "open this link?" dialog; the stand-in has no browser, so Open writes the link to the log.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmLinkScreen extends ConfirmScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfirmLinkScreen");

    public ConfirmLinkScreen(Consumer<Boolean> callback, String url) {
        super(callback, Component.literal("Do you want to open the following website?"), Component.literal(url),
                Component.literal("Open"), Component.literal("Cancel"));
    }

    /** Asks before opening the link, then returns to the given screen either way. */
    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(accepted -> {
            if (accepted) {
                LOGGER.info("Opening link in the system browser: {}", url);
            }
            minecraft.setScreen(lastScreen);
        }, url));
    }
}
