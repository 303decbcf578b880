// Stand-in for the game's yes/no dialog: a title, a wrapped message and two buttons that call back with true or false.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        int y = Math.min(height / 6 + 96, height - 30);
        addRenderableWidget(new DialogButton(width / 2 - 155, y, yesButton, button -> callback.accept(true)));
        addRenderableWidget(new DialogButton(width / 2 + 5, y, noButton, button -> callback.accept(false)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
        graphics.text(font, title, (width - font.width(title)) / 2, 70, 0xFFFFFFFF, true);
        int lineY = 90;
        for (FormattedCharSequence line : font.split(message, width - 50)) {
            graphics.text(font, line, (width - font.width(line)) / 2, lineY, 0xFFFFFFFF, true);
            lineY += font.lineHeight;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }

    private static final class DialogButton extends Button {
        private DialogButton(int x, int y, Component message, OnPress onPress) {
            super(x, y, 150, 20, message, onPress, DEFAULT_NARRATION);
        }
    }
}
