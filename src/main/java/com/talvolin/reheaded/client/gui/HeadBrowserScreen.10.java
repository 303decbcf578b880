package com.talvolin.reheaded.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.talvolin.reheaded.client.mixin.EditBoxAccessor;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {

    /**
     * Maps canvas units to screen pixels as screen = translate + canvas * scale. The inverse
     * floors, so any point within a canvas unit maps to that unit.
     */
    private record CanvasTransform(float scale, float translateX, float translateY) {
        private int screenToCanvasX(double screenX) {
            // Floors rather than truncates, so points left of translateX give negative canvas
            // coordinates instead of collapsing onto 0.
            return (int) Math.floor((screenX - this.translateX) / this.scale);
        }

        private int screenToCanvasY(double screenY) {
            return (int) Math.floor((screenY - this.translateY) / this.scale);
        }

        private double screenDeltaToCanvas(double screenDelta) {
            return screenDelta / this.scale;
        }

        /**
         * Floor and ceil variants are used for the two edges of a filled area, and the round
         * variants for positioning text and single lines.
         */
        private int canvasToScreenFloorX(int canvasX) {
            return (int) Math.floor(this.translateX + (float) canvasX * this.scale);
        }

        private int canvasToScreenFloorY(int canvasY) {
            return (int) Math.floor(this.translateY + (float) canvasY * this.scale);
        }

        private int canvasToScreenCeilX(int canvasX) {
            return (int) Math.ceil(this.translateX + (float) canvasX * this.scale);
        }

        private int canvasToScreenCeilY(int canvasY) {
            return (int) Math.ceil(this.translateY + (float) canvasY * this.scale);
        }

        private int canvasToScreenRoundX(int canvasX) {
            return Math.round(this.translateX + (float) canvasX * this.scale);
        }

        private int canvasToScreenRoundY(int canvasY) {
            return Math.round(this.translateY + (float) canvasY * this.scale);
        }

        private int canvasDeltaToScreen(int canvasDelta) {
            // Never below 1, so a one-unit line stays visible at small scales. Example: 1 unit at
            // scale 0.4 rounds to 0 and becomes 1.
            return Math.max(1, Math.round((float) canvasDelta * this.scale));
        }

        // Moves a canvas coordinate so that it lands on a whole screen pixel
        private int snapCanvasX(int canvasX) {
            // Example with translate 0 and scale 0.5: canvas 3 maps to screen 1.5, rounds to 2,
            // and maps back to canvas 4. The result is rounded back to whole canvas units, so at
            // other scales it can only approximate a pixel edge.
            int left = Math.round(this.translateX + (float) canvasX * this.scale);
            return Math.round(((float) left - this.translateX) / this.scale);
        }

        private int snapCanvasY(int canvasY) {
            int top = Math.round(this.translateY + (float) canvasY * this.scale);
            return Math.round(((float) top - this.translateY) / this.scale);
        }
    }

    private record PreviewPaneMetrics(
            int previewCardX,
            int previewCardY,
            int previewCardWidth,
            int previewCardHeight,
            int previewBoxX,
            int previewBoxY,
            int previewBoxSize,
            int detailCardX,
            int detailCardY,
            int detailCardWidth,
            int detailCardHeight,
            int detailTextX,
            int detailTextY,
            int detailTextWidth,
            int detailContentBottom,
            int actionCardX,
            int actionCardY,
            int actionCardWidth,
            int actionCardHeight,
            int usernameInputX,
            int usernameInputY,
            int usernameInputWidth,
            int usernameButtonX,
            int usernameButtonY,
            int usernameButtonWidth
    ) {
    }

    private record ResultListArea(int x, int y, int width, int height, int rowWidth) {
        private int rowY(int row) {
            // Rows are a fixed 17 units apart. Example: row 3 starts at y + 51.
            return this.y + row * 17;
        }
    }

    private record ScrollBarMetrics(
            int trackX,
            int trackY,
            int trackHeight,
            int thumbY,
            int thumbHeight,
            int maxOffset,
            int thumbTravel
    ) {
        /**
         * The hit area runs 2 units left and 6 units right of trackX, wider than the drawn track,
         * and includes both edges.
         */
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= this.trackX - 2 && mouseX <= this.trackX + 6
                    && mouseY >= this.trackY && mouseY <= this.trackY + this.trackHeight;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= this.trackX - 2 && mouseX <= this.trackX + 6
                    && mouseY >= this.thumbY && mouseY <= this.thumbY + this.thumbHeight;
        }
    }

    private record FilterRowLayout(int categoryX, int y, int categoryWidth, int sortX, int sortWidth) {
    }

    private record DropdownMetrics(
            ActiveDropdown dropdown,
            int x,
            int y,
            int width,
            int optionHeight,
            List<String> labels,
            int selectedIndex
    ) {
        /**
         * Height grows with the number of labels; with no labels it is 0.
         */
        private int height() {
            return this.labels.size() * this.optionHeight;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width
                    && mouseY >= this.y && mouseY <= this.y + this.height();
        }

        private int optionIndex(double mouseY) {
            if (mouseY < this.y || mouseY > this.y + this.height()) {
                // -1 marks a point above or below the list; callers must check for it before
                // indexing labels.
                return -1;
            }
            // The clamp maps mouseY exactly on the bottom edge to the last option instead of one
            // past it. Example: 3 options of height 12 at y 100 gives 36 / 12 = 3 at mouseY 136,
            // clamped to 2. The int cast truncates the fractional mouse position.
            return Math.max(0, Math.min(this.labels.size() - 1, ((int) mouseY - this.y) / this.optionHeight));
        }

        private int optionY(int index) {
            return this.y + index * this.optionHeight;
        }
    }

    /**
     * Record equality uses all three fields, so the same text at a different width or scale is a
     * different key.
     */
    private record WrappedTextKey(String text, int wrapWidth, float scale) {
    }

    private final class EnhancedTextEditBox extends EditBox {
        private EnhancedTextEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            // Shadow is off by default but can still be turned on at draw time through
            // useEnhancedTextShadow.
            this.setTextShadow(false);
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            CanvasTransform transform = HeadBrowserScreen.this.canvasTransform();
            float scale = transform.scale();
            // At a scale within 0.001 of 1, canvas and screen pixels coincide, so the inherited
            // rendering is used unchanged.
            if (Math.abs(scale - 1.0F) < 0.001F) {
                super.extractWidgetRenderState(extractor, mouseX, mouseY, partialTick);
                return;
            }
            if (!this.isVisible()) {
                return;
            }

            // Draw in screen space so the box and its text stay pixel-aligned under the canvas scale
            EditBoxAccessor accessor = (EditBoxAccessor) (Object) this;
            int x = this.getX();
            int y = this.getY();
            int width = this.getWidth();
            int height = this.getHeight();
            // Left and top edges are floored and right and bottom edges ceiled, so the scaled box
            // covers every pixel it touches. Width and height are kept at least 1.
            int screenLeft = transform.canvasToScreenFloorX(x);
            int screenTop = transform.canvasToScreenFloorY(y);
            int screenRight = transform.canvasToScreenCeilX(x + width);
            int screenBottom = transform.canvasToScreenCeilY(y + height);
            int screenWidth = Math.max(1, screenRight - screenLeft);
            int screenHeight = Math.max(1, screenBottom - screenTop);
            int displayPos = accessor.reheaded$getDisplayPos();
            int cursorPosition = this.getCursorPosition();
            int highlightPos = accessor.reheaded$getHighlightPos();
            int textColor = accessor.reheaded$isEditable() ? accessor.reheaded$getTextColor()
                    : accessor.reheaded$getTextColorUneditable();
            boolean textShadow = accessor.reheaded$hasTextShadow() || HeadBrowserScreen.this.useEnhancedTextShadow();
            String value = this.getValue();
            // Only the part from displayPos that fits the inner width is drawn, so all offsets
            // below are relative to displayPos.
            String visibleText = HeadBrowserScreen.this.font.plainSubstrByWidth(value.substring(displayPos), this.getInnerWidth());
            int cursorOffset = cursorPosition - displayPos;
            // The cursor counts as in view at the very end of the visible text as well, hence <=
            // rather than <.
            boolean cursorInView = cursorOffset >= 0 && cursorOffset <= visibleText.length();
            boolean cursorBlinkOn = this.isFocused()
                    && (Util.getMillis() - accessor.reheaded$getFocusedTime()) / 300L % 2L == 0L
                    && cursorInView;
            // A vertical bar is drawn while the cursor sits inside the text or the value is at its
            // length limit. Otherwise an underscore is drawn after the text and the suggestion may
            // show.
            boolean lineCursor = cursorPosition < value.length() || value.length() >= accessor.reheaded$getMaxLength();
            // Clamped into the visible range, so a selection that runs off either end is drawn
            // only up to the visible edge.
            int highlightOffset = Mth.clamp(highlightPos - displayPos, 0, visibleText.length());
            int textX = accessor.reheaded$getTextX();
            int textY = accessor.reheaded$getTextY();
            int screenTextY = transform.canvasToScreenRoundY(textY);
            int tailX = textX;
            int cursorX = textX;

            extractor.pose().pushMatrix();
            // Undoes the canvas scale and translation so every coordinate below is in whole screen
            // pixels; the early returns above come before the push, so the matrix is always popped
            // at the end.
            extractor.pose().scale(1.0F / scale, 1.0F / scale);
            extractor.pose().translate(-transform.translateX(), -transform.translateY());
            if (this.isBordered()) {
                WidgetSprites sprites = EditBoxAccessor.reheaded$getSprites();
                extractor.blitSprite(RenderPipelines.GUI_TEXTURED, sprites.get(this.isActive(), this.isFocused()),
                        screenLeft, screenTop, screenWidth, screenHeight);
            }
            if (!visibleText.isEmpty()) {
                // The visible text is split at the cursor. The part before it is drawn here and
                // the rest from tailX below, so the cursor can sit between them. The second
                // argument is the start offset within the full value.
                FormattedCharSequence sequence = accessor.reheaded$applyFormat(
                        cursorInView ? visibleText.substring(0, cursorOffset) : visibleText, displayPos);
                int screenTextX = transform.canvasToScreenRoundX(textX);
                HeadBrowserScreen.this.drawScreenScaledText(extractor, sequence, screenTextX,
                        screenTextY, textColor, scale, textShadow);
                // Measured in canvas units, plus one unit of spacing; it is converted to screen
                // pixels only where it is drawn.
                tailX = textX + HeadBrowserScreen.this.font.width(sequence) + 1;
                cursorX = tailX;
            }
            if (!cursorInView) {
                // A cursor scrolled out of view is pinned to the right edge if it lies after the
                // visible text, or to the left edge if it lies before it.
                cursorX = cursorOffset > 0 ? textX + width : textX;
            } else if (lineCursor) {
                cursorX--;
                tailX--;
            }
            if (!visibleText.isEmpty() && cursorInView && cursorOffset < visibleText.length()) {
                FormattedCharSequence sequence = accessor.reheaded$applyFormat(visibleText.substring(cursorOffset), cursorPosition);
                HeadBrowserScreen.this.drawScreenScaledText(extractor, sequence, transform.canvasToScreenRoundX(tailX),
                        screenTextY, textColor, scale, textShadow);
            } else if (accessor.reheaded$getHint() != null && visibleText.isEmpty() && !this.isFocused()) {
                HeadBrowserScreen.this.drawScreenScaledText(extractor, accessor.reheaded$getHint(),
                        transform.canvasToScreenRoundX(textX), screenTextY, textColor, scale, textShadow);
            }
            if (!lineCursor && accessor.reheaded$getSuggestion() != null) {
                HeadBrowserScreen.this.drawScreenScaledText(extractor, accessor.reheaded$getSuggestion(),
                        transform.canvasToScreenRoundX(cursorX - 1), screenTextY, 0xFF808080, scale, textShadow);
            }
            if (highlightOffset != cursorOffset) {
                int highlightX = textX + HeadBrowserScreen.this.font.width(visibleText.substring(0, highlightOffset));
                int highlightLeft = Math.min(cursorX, highlightX);
                // The right side is clipped to the box's right edge; the left side is not clipped.
                int highlightRight = Math.min(Math.max(cursorX, highlightX), x + width);
                int highlightTop = transform.canvasToScreenFloorY(textY - 1);
                int highlightBottom = transform.canvasToScreenCeilY(textY + HeadBrowserScreen.this.font.lineHeight + 1);
                extractor.textHighlight(transform.canvasToScreenFloorX(highlightLeft), highlightTop,
                        transform.canvasToScreenCeilX(highlightRight), highlightBottom,
                        accessor.reheaded$getInvertHighlightedTextColor());
            }
            if (cursorBlinkOn) {
                if (lineCursor) {
                    int screenCursorX = transform.canvasToScreenRoundX(cursorX);
                    int cursorTop = transform.canvasToScreenFloorY(textY - 1);
                    int cursorBottom = transform.canvasToScreenCeilY(textY + HeadBrowserScreen.this.font.lineHeight + 1);
                    extractor.fill(screenCursorX, cursorTop,
                            screenCursorX + Math.max(1, transform.canvasDeltaToScreen(1)), cursorBottom,
                            textColor);
                } else {
                    HeadBrowserScreen.this.drawScreenScaledText(extractor, "_", transform.canvasToScreenRoundX(cursorX),
                            screenTextY, textColor, scale, textShadow);
                }
            }
            if (this.isHovered()) {
                extractor.requestCursor(accessor.reheaded$isEditable() ? CursorTypes.IBEAM : CursorTypes.NOT_ALLOWED);
            }
            extractor.pose().popMatrix();
        }
    }

    private final class SoftUiButton extends Button {
        private SoftUiButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            // Briefly drop focus so the sprite is drawn without the focused highlight
            boolean suppressFocusedHighlight = HeadBrowserScreen.this.suppressDropdownActivatorHighlight(this) && this.isFocused();
            if (suppressFocusedHighlight) {
                // Focus is restored right after the sprite is drawn, so the button's focus state
                // is the same before and after rendering.
                this.setFocused(false);
            }
            this.extractDefaultSprite(extractor);
            if (suppressFocusedHighlight) {
                this.setFocused(true);
            }

            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(this.getMessage());
            // Centred text is never pushed left of the button edge. A message wider than the
            // button starts at the left edge and runs past the right.
            int textX = this.getX() + Math.max(0, (this.getWidth() - textWidth) / 2);
            int textY = this.getY() + Math.max(0, (this.getHeight() - font.lineHeight) / 2);
            int color = this.active ? 0xFFF4F1E6 : 0xFF97A5B0;
            HeadBrowserScreen.this.drawSnappedString(extractor, this.getMessage(), textX, textY, color);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // Plays the same click as other buttons, but at pitch 1.18 and volume 0.16.
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    private final class HeaderIconButton extends Button {
        private HeaderIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            this.extractDefaultSprite(extractor);
            Font font = Minecraft.getInstance().font;
            float iconScale = 1.65F;
            float centerX = this.getX() + this.getWidth() / 2.0F;
            // The icon is nudged 0.2 units up here and 0.2 units down in the dropdown icon button.
            float centerY = this.getY() + this.getHeight() / 2.0F - 0.2F;
            extractor.pose().pushMatrix();
            // Translating to the button centre before scaling makes the icon grow about its
            // centre. The glyph is then drawn offset by half its size.
            extractor.pose().translate(centerX, centerY);
            extractor.pose().scale(iconScale, iconScale);
            int color = this.active ? 0xFFF4F1E6 : 0xFF97A5B0;
            extractor.text(
                    font,
                    this.getMessage(),
                    Math.round(-font.width(this.getMessage()) / 2.0F),
                    Math.round(-font.lineHeight / 2.0F),
                    color,
                    false
            );
            extractor.pose().popMatrix();
            HeadBrowserScreen.this.renderRefreshAttentionBadge(extractor, this);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    private final class DropdownIconButton extends Button {
        private DropdownIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            boolean suppressFocusedHighlight = HeadBrowserScreen.this.suppressDropdownActivatorHighlight(this) && this.isFocused();
            if (suppressFocusedHighlight) {
                this.setFocused(false);
            }
            this.extractDefaultSprite(extractor);
            if (suppressFocusedHighlight) {
                this.setFocused(true);
            }
            Font font = Minecraft.getInstance().font;
            float iconScale = 1.3F;
            float centerX = this.getX() + this.getWidth() / 2.0F;
            float centerY = this.getY() + this.getHeight() / 2.0F + 0.2F;
            extractor.pose().pushMatrix();
            extractor.pose().translate(centerX, centerY);
            extractor.pose().scale(iconScale, iconScale);
            int color = this.active ? 0xFFF4F1E6 : 0xFF97A5B0;
            extractor.text(
                    font,
                    this.getMessage(),
                    Math.round(-font.width(this.getMessage()) / 2.0F),
                    Math.round(-font.lineHeight / 2.0F),
                    color,
                    false
            );
            extractor.pose().popMatrix();
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    private final class EmphasisUiButton extends Button {
        private EmphasisUiButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            this.extractDefaultSprite(extractor);

            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(this.getMessage());
            int textX = this.getX() + Math.max(0, (this.getWidth() - textWidth) / 2);
            int textY = this.getY() + Math.max(0, (this.getHeight() - font.lineHeight) / 2);
            int color = this.active ? 0xFFF4F1E6 : 0xFF97A5B0;
            HeadBrowserScreen.this.drawSnappedString(extractor, this.getMessage(), textX, textY, color);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    private final class SourceIconButton extends Button {
        private SourceIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            // No sprite is drawn, so only the glyph shows and the button has no visible frame.
            Font font = Minecraft.getInstance().font;
            float iconScale = 2.2F;
            float centerX = this.getX() + this.getWidth() / 2.0F;
            float centerY = this.getY() + this.getHeight() / 2.0F;
            extractor.pose().pushMatrix();
            extractor.pose().translate(centerX, centerY);
            extractor.pose().scale(iconScale, iconScale);
            int color = this.active ? 0xFFE4F3FF : 0xFF8695A1;
            extractor.text(
                    font,
                    this.getMessage(),
                    Math.round(-font.width(this.getMessage()) / 2.0F),
                    Math.round(-font.lineHeight / 2.0F),
                    color,
                    false
            );
            extractor.pose().popMatrix();
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    private enum ActiveDropdown {
        NONE,
        CATEGORY,
        SEARCH_SCOPE,
        SORT
    }

    private record RotatorLayout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int headerY,
            int helperY,
            int statusY,
            int previewHeaderY,
            int leftPreviewX,
            int leftPreviewY,
            int rightPreviewX,
            int rightPreviewY,
            int previewSize,
            int arrowX,
            int arrowY,
            int sourceBoxX,
            int sourceBoxY,
            int sourceBoxWidth,
            int sourceBoxHeight,
            int rotateFieldX,
            int rotateFieldWidth,
            int rotateLabelY,
            int rotateChoiceY,
            int tiltFieldX,
            int tiltFieldWidth,
            int tiltLabelY,
            int tiltChoiceY,
            int sideTiltFieldX,
            int sideTiltFieldWidth,
            int sideTiltLabelY,
            int sideTiltChoiceY,
            int rotateActionX,
            int rotateActionY,
            int rotateActionWidth,
            int closeButtonX,
            int closeButtonY,
            boolean stackedPreviews,
            boolean stackedControls
    ) {
    }

    /**
     * Holds both the outgoing and incoming stack plus a start time, so the preview can show both
     * while the change is in progress.
     */
    private record RotatorPreviewTransition(
            RotatorPreviewMotion motion,
            ItemStack previousStack,
            ItemStack nextStack,
            long startedAtMillis
    ) {
    }

    /**
     * Each motion is a direction vector for the preview; NONE has no offset, and SPIN goes
     * diagonally at 0.75 on both axes.
     */
    private enum RotatorPreviewMotion {
        NONE(0.0F, 0.0F),
        TIP(0.0F, -1.0F),
        TURN(1.0F, 0.0F),
        SPIN(0.75F, -0.75F);

        private final float xDirection;
        private final float yDirection;

        RotatorPreviewMotion(float xDirection, float yDirection) {
            this.xDirection = xDirection;
            this.yDirection = yDirection;
        }

        private float xDirection() {
            return this.xDirection;
        }

        private float yDirection() {
            return this.yDirection;
        }
    }

    private enum SortMode {
        /**
         * These literal strings are the visible labels; they are not looked up as translation
         * keys.
         */
        ID_DESCENDING("ID (descending)"),
        ID_ASCENDING("ID (ascending)"),
        NAME_DESCENDING("Name (descending)"),
        NAME_ASCENDING("Name (ascending)");

        private final String buttonLabel;

        SortMode(String buttonLabel) {
            this.buttonLabel = buttonLabel;
        }

        private String buttonLabel() {
            return this.buttonLabel;
        }
    }
}
