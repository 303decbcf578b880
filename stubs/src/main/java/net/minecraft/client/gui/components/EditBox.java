// Stand-in for the game's one-line text box: typing, cursor and selection keys, a responder called on every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public class EditBox extends AbstractWidget {
    private static final WidgetSprites SPRITES = new WidgetSprites(Identifier.withDefaultNamespace("widget/text_field"),
            Identifier.withDefaultNamespace("widget/text_field"), Identifier.withDefaultNamespace("widget/text_field_highlighted"));
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_A = 65;
    private static final int MOD_SHIFT = 1;
    private static final int MOD_CONTROL = 2;

    private final Font font;
    private String value = "";
    /**
     * The limit stays 32 because this stub has no setMaxLength; the game's box has the same
     * default but lets callers change it.
     */
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private boolean textShadow = true;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;
    private long focusedTime = Util.getMillis();
    private int textX;
    private int textY;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        // No filter applies here; the game's box ignores a value its filter rejects, which this
        // stub cannot express because it has no setFilter.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public int getInnerWidth() {
        return bordered ? getWidth() - 8 : getWidth();
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused && !isFocused()) {
            focusedTime = Util.getMillis();
        }
        super.setFocused(focused);
    }

    /** Replaces the selection (or inserts at the cursor) with the text, within the length limit. */
    private void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        // Only codes below 32 and 127 are dropped here, so the section sign survives, whereas the
        // game's allowed-character test removes it too.
        text.codePoints().filter(c -> c >= 32 && c != 127).forEach(allowed::appendCodePoint);
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        onValueChange();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isVisible() || !isFocused() || !isEditable) {
            return false;
        }
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        boolean shift = (event.modifiers() & MOD_SHIFT) != 0;
        // Only these keys are handled; the game's box also supports Ctrl+C, Ctrl+X and Ctrl+V
        // through the clipboard, and word-wise movement and deletion with Ctrl.
        switch (event.key()) {
            case KEY_BACKSPACE, KEY_DELETE -> {
                if (isEditable) {
                    deleteFromCursor(event.key() == KEY_BACKSPACE ? -1 : 1);
                }
            }
            // Left, Right and the single-character deletes step one Java char, so a surrogate pair
            // takes two steps and can be split, whereas the game moves by whole code points.
            case KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case KEY_HOME -> moveCursorTo(0, shift);
            case KEY_END -> moveCursorTo(value.length(), shift);
            case KEY_A -> {
                if ((event.modifiers() & MOD_CONTROL) == 0) {
                    return false;
                }
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int offset = (int) event.x() - textX;
        String visible = font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, offset));
        moveCursorTo(displayPos + visible.length(), false);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        if (bordered) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SPRITES.get(isActive(), isFocused()), getX(), getY(), getWidth(), getHeight());
        }
        int color = isEditable ? textColor : textColorUneditable;
        textX = bordered ? getX() + 4 : getX();
        textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
        String visibleText = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int cursorOffset = cursorPos - displayPos;
        graphics.text(font, visibleText, textX, textY, color, textShadow);
        if (visibleText.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, color, textShadow);
        }
        int cursorX = textX + font.width(visibleText.substring(0, Math.clamp(cursorOffset, 0, visibleText.length())));
        if (suggestion != null && cursorPos == value.length()) {
            graphics.text(font, suggestion, cursorX, textY, 0xFF808080, textShadow);
        }
        int highlightOffset = Math.clamp(highlightPos - displayPos, 0, visibleText.length());
        if (highlightOffset != cursorOffset) {
            int highlightX = textX + font.width(visibleText.substring(0, highlightOffset));
            graphics.textHighlight(Math.min(cursorX, highlightX), textY - 1, Math.max(cursorX, highlightX), textY + font.lineHeight, true);
        }
        boolean blinkOn = isFocused() && (Util.getMillis() - focusedTime) / 300L % 2L == 0L;
        if (blinkOn && cursorOffset >= 0 && cursorOffset <= visibleText.length()) {
            if (cursorPos < value.length()) {
                graphics.fill(cursorX, textY - 1, cursorX + 1, textY + font.lineHeight, color);
            } else {
                graphics.text(font, "_", cursorX, textY, color, textShadow);
            }
        }
    }

    private void deleteFromCursor(int direction) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        if (start == end) {
            start = direction < 0 ? Math.max(0, cursorPos - 1) : cursorPos;
            end = direction < 0 ? cursorPos : Math.min(value.length(), cursorPos + 1);
        }
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
        onValueChange();
    }

    private void moveCursorTo(int position, boolean extendSelection) {
        cursorPos = Math.clamp(position, 0, value.length());
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
        // Keeps the cursor inside the shown part of the text.
        if (displayPos > cursorPos) {
            displayPos = cursorPos;
        }
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) {
            displayPos++;
        }
        displayPos = Math.min(displayPos, value.length());
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }
}
