package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.render.HeadItemPreviewRenderer;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {

    private record Layout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int searchRowY,
            int buttonRowY,
            int resultsX,
            int resultsY,
            int resultsWidth,
            int resultsHeight,
            int previewX,
            int previewY,
            int previewWidth,
            int previewHeight,
            int usernameRowY,
            int actionRowY,
            int footerY,
            boolean stackPreviewDetails,
            boolean showResultCodes
    ) {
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

    /**
     * Positions are in screen pixels. The thumb lies within the track.
     */
    private record ScrollBarMetrics(int trackX, int trackY, int trackHeight, int thumbY, int thumbHeight, int maxOffset, int thumbTravel) {
        private boolean containsTrack(double mouseX, double mouseY) {
            // The hit area reaches 2 px past each side of the 4 px wide track that is drawn, which
            // makes it easier to grab.
            return mouseX >= trackX - 2
                    && mouseX <= trackX + 6
                    && mouseY >= trackY
                    && mouseY <= trackY + trackHeight;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= trackX - 2
                    && mouseX <= trackX + 6
                    && mouseY >= thumbY
                    && mouseY <= thumbY + thumbHeight;
        }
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
     * A snapshot of one stack swap in the result box, timed from startedAtMillis.
     */
    private record RotatorPreviewTransition(
            RotatorPreviewMotion motion,
            ItemStack previousStack,
            ItemStack nextStack,
            long startedAtMillis
    ) {
    }

    // Direction in which the result preview nudges while switching to a newly rotated head.
    private enum RotatorPreviewMotion {
        /**
         * Screen y grows downward, so TIP nudges the preview up. SPIN moves diagonally right and
         * up at a reduced strength.
         */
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
            return xDirection;
        }

        private float yDirection() {
            return yDirection;
        }
    }

    private String statusText = "Loading Minecraft-Heads API...";

    private boolean draggingResultsScrollBar;
    private boolean rotatorOpen;
    private boolean rotatingHead;
    /**
     * An empty placeholder page, so currentPage is never null before the first page arrives.
     */
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadSelectionData rotatorSourceSelection = ReheadedClient.lastRotatorSourceSelection();
    private net.minecraft.world.item.ItemStack rotatedPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack rotatorSourcePreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack queuedRotatorPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
    private HeadItemPreviewRenderer mainItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorSourceItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorResultItemPreviewRenderer;
    /**
     * An empty name when no earlier source selection was restored.
     */
    private String rotatorSourceName = rotatorSourceSelection == null ? "" : rotatorSourceSelection.displayName();
    private boolean rotatorSourceLoading;
    /**
     * Used up by the next startRotatorPreviewTransition call, whether or not that call animates.
     */
    private RotatorPreviewMotion pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
    private RotatorPreviewTransition rotatorPreviewTransition;

    private void renderRotatorPanel(GuiGraphicsExtractor extractor, Layout layout) {
        if (!rotatorOpen) {
            return;
        }

        RotatorLayout rotator = rotatorLayout(layout);
        // Assumes about 6 px per character inside the panel's 14 px side margins. A 220 px panel
        // allows 32 characters, and never fewer than 18.
        int helperTextLimit = Math.max(18, (rotator.panelWidth() - 28) / 6);
        int centerX = rotator.panelX() + rotator.panelWidth() / 2;
        int controlCardX = rotatorControlCardX(rotator);
        int controlCardWidth = rotatorControlCardWidth(rotator);
        int controlCardY = rotator.rotateChoiceY() - 8;
        // The card reaches down to the last row of choices. That is the side-tilt row when
        // controls are stacked and the rotate row otherwise, plus 20 px for the button height and
        // 6 px of padding. It is never shorter than 36 px.
        int controlCardHeight = Math.max(36, (rotator.stackedControls() ? rotator.sideTiltChoiceY() : rotator.rotateChoiceY()) + 20 + 6 - controlCardY);
        drawCard(extractor, rotator.panelX(), rotator.panelY(), rotator.panelWidth(), rotator.panelHeight(), 0xF0182632, 0xEB101821);
        extractor.fill(rotator.panelX(), rotator.panelY(), rotator.panelX() + rotator.panelWidth(), rotator.panelY() + 1, 0xD86EA5CF);
        drawSubtleCard(extractor, controlCardX, controlCardY, controlCardWidth, controlCardHeight, 0xD417222C, 0xC5101820);

        String headerText = "Head Rotator";
        drawSnappedString(extractor, headerText, centerX - (font.width(headerText) / 2), rotator.headerY(), 0xFFF4E2B7);

        // The empty-state hint appears only when there is no source selection, nothing is loading
        // and no source name is set. Any one of these shows the preview boxes instead.
        boolean showEmptyState = rotatorSourceSelection == null
                && !rotatorSourceLoading
                && rotatorSourceName.isBlank();
        if (showEmptyState) {
            String emptyTop = truncate("Pick a head from the list or use a player name below.", helperTextLimit);
            String emptyBottom = truncate("Original and result previews appear here once a source is ready.", helperTextLimit);
            int emptyY = rotator.leftPreviewY() + Math.max(18, rotator.previewSize() / 2 - 10);
            drawSnappedString(extractor, emptyTop, centerX - (font.width(emptyTop) / 2), emptyY, 0xFFB8C3CC);
            drawSnappedString(extractor, emptyBottom, centerX - (font.width(emptyBottom) / 2), emptyY + 14, 0xFF94A2AE);
        } else {
            renderRotatorPreviewBox(
                    extractor,
                    rotator.leftPreviewX(),
                    rotator.leftPreviewY(),
                    rotator.previewSize(),
                    "Original",
                    rotatorSourceItemPreviewRenderer(),
                    rotatorSourcePreviewStack,
                    rotatorSourceLoading ? "Loading..." : "No source"
            );

            String arrowText = "\u2192";
            float arrowScale = 1.95F;
            // Centers the arrow in the gap between the right edge of the original box and the left
            // edge of the result box.
            int arrowCenterX = rotator.leftPreviewX() + rotator.previewSize() + ((rotator.rightPreviewX() - (rotator.leftPreviewX() + rotator.previewSize())) / 2);
            int arrowCenterY = rotator.leftPreviewY() + (rotator.previewSize() / 2);
            // The arrow's size is measured after scaling, so offsetting by half of it keeps the
            // scaled glyph centered.
            int arrowWidth = Math.round(font.width(arrowText) * arrowScale);
            int arrowHeight = Math.round(font.lineHeight * arrowScale);
            int arrowX = arrowCenterX - (arrowWidth / 2);
            int arrowY = arrowCenterY - (arrowHeight / 2);
            extractor.pose().pushMatrix();
            extractor.pose().translate(arrowX, arrowY);
            extractor.pose().scale(arrowScale, arrowScale);
            extractor.text(font, arrowText, 0, 0, 0xFF8FC5F5, false);
            extractor.pose().popMatrix();

            renderRotatorPreviewBox(
                    extractor,
                    rotator.rightPreviewX(),
                    rotator.rightPreviewY(),
                    rotator.previewSize(),
                    "Result",
                    rotatorResultItemPreviewRenderer(),
                    currentRotatorResultPreviewStack(),
                    rotatingHead ? "" : "Rotate first",
                    true
            );
        }

        renderUsernameLookupCard(extractor, layout);
    }

    private void renderUsernameLookupCard(GuiGraphicsExtractor extractor, Layout layout) {
        PreviewPaneMetrics previewPane = previewPaneMetrics(layout);
        int cardX = previewPane.actionCardX() + scaledLayoutValue(layout, 10, 8);
        int cardY = previewPane.actionCardY() + scaledLayoutValue(layout, 8, 6);
        int usernameFieldFramePadding = scaledLayoutValue(layout, 2, 1);
        drawSubtleCard(
                extractor,
                previewPane.actionCardX(),
                previewPane.actionCardY(),
                previewPane.actionCardWidth(),
                previewPane.actionCardHeight(),
                0xE41D2A35,
                0xD3151D26
        );
        drawSnappedString(extractor, "Username Look-Up", cardX, cardY, 0xFFB8C3CC);
        drawSubtleCard(
                extractor,
                previewPane.usernameInputX() - usernameFieldFramePadding,
                previewPane.usernameInputY() - usernameFieldFramePadding,
                previewPane.usernameInputWidth() + usernameFieldFramePadding * 2,
                20 + usernameFieldFramePadding * 2,
                0xD417222C,
                0xC5101820
        );
    }

    private void renderRotatorPreviewBox(
            GuiGraphicsExtractor extractor,
            int x,
            int y,
            int size,
            String title,
            HeadItemPreviewRenderer previewRenderer,
            net.minecraft.world.item.ItemStack previewStack,
            String emptyStateText
    ) {
        renderRotatorPreviewBox(extractor, x, y, size, title, previewRenderer, previewStack, emptyStateText, false);
    }

    private void renderRotatorPreviewBox(
            GuiGraphicsExtractor extractor,
            int x,
            int y,
            int size,
            String title,
            HeadItemPreviewRenderer previewRenderer,
            net.minecraft.world.item.ItemStack previewStack,
            String emptyStateText,
            boolean animate
    ) {
        drawCard(extractor, x, y, size, size, 0xD417222C, 0xC5101820);
        float titleScale = 1.0F;
        int titleWidth = Math.round(font.width(title) * titleScale);
        // When the title is wider than the box it starts at the box's left edge instead of
        // extending past it.
        int centeredTitleX = x + Math.max(0, (size - titleWidth) / 2);
        // Titles sit 13 px above the top of the box.
        int titleY = y - 13;
        int titleColor = 0xFFD1DCE5;
        // At a scale of 1 the snapped text path is used. Any other scale goes through the pose
        // instead.
        if (Math.abs(titleScale - 1.0F) < 0.001F) {
            drawSnappedString(extractor, title, centeredTitleX, titleY, titleColor);
        } else {
            extractor.pose().pushMatrix();
            extractor.pose().translate(snapCanvasX(centeredTitleX), snapCanvasY(titleY));
            extractor.pose().scale(titleScale, titleScale);
            extractor.text(font, title, 0, 0, titleColor, false);
            extractor.pose().popMatrix();
        }

        // Only the result box animates. While a transition runs it draws the whole preview and
        // returns, so the static stack is not drawn over it.
        if (animate) {
            RotatorPreviewTransition transition = activeRotatorPreviewTransition();
            if (transition != null) {
                renderRotatorPreviewTransition(extractor, x, y, size, previewRenderer, transition);
                return;
            }
        }

        boolean rendered = false;
        if (!previewStack.isEmpty()) {
            rendered = previewRenderer.render(extractor, previewStack, x, y, size);
        }

        // An empty stack shows only the hint text, and no text at all when the hint is blank. This
        // is how the result box stays empty while a rotation is running.
        if (previewStack.isEmpty()) {
            if (emptyStateText != null && !emptyStateText.isBlank()) {
                // Allows roughly one character per 5 px of box, but never fewer than 6.
                String emptyText = truncate(emptyStateText, Math.max(6, size / 5));
                extractor.text(font, emptyText, x + Math.max(4, (size - font.width(emptyText)) / 2), y + Math.max(16, (size / 2) - 4), 0xFFB7C2CC, false);
            }
            return;
        }

        // When the preview renderer reports that it drew nothing, the plain item render below is
        // used instead.
        if (rendered) {
            return;
        }
        renderRotatorPreviewStack(extractor, previewStack, x, y, size, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F);
    }

    // Shows the previous stack during the first half and the next stack during the second half.
    private void renderRotatorPreviewTransition(
            GuiGraphicsExtractor extractor,
            int x,
            int y,
            int size,
            HeadItemPreviewRenderer previewRenderer,
            RotatorPreviewTransition transition
    ) {
        float progress = rotatorPreviewTransitionProgress(transition);
        // Smoothstep easing, 3p² − 2p³. It starts and ends slowly and passes 0.5 exactly at p =
        // 0.5. For example, p = 0.25 gives 0.0625 × 2.5 = 0.156.
        float easedProgress = progress * progress * (3.0F - (2.0F * progress));
        // The stack swaps at the eased midpoint. Each half is then re-mapped to 0..1 and eased
        // again on its own.
        boolean newFrame = easedProgress >= 0.5F;
        float localProgress = newFrame
                ? (easedProgress - 0.5F) / 0.5F
                : easedProgress / 0.5F;
        float localEased = localProgress * localProgress * (3.0F - (2.0F * localProgress));
        // Intensity rises from 0 to 1 while the old head moves out, then falls from 1 to 0 while
        // the new head settles. Both are at full offset at the moment of the swap.
        float intensity = newFrame
                ? 1.0F - localEased
                : localEased;
        // Flipping the sign after the swap makes the new stack come in from the side opposite to
        // where the old one left.
        float direction = newFrame ? -1.0F : 1.0F;
        // Travel is 5% of the box size but never under 4 px. A 120 px box moves 6 px, and a 60 px
        // box still moves 4.
        float horizontalTravel = Math.max(4.0F, size * 0.05F);
        float verticalTravel = horizontalTravel;
        float scaleShift = 0.05F;
        net.minecraft.world.item.ItemStack renderedStack = newFrame
                ? transition.nextStack()
                : transition.previousStack();
        float previewOffsetX = horizontalTravel * transition.motion().xDirection() * intensity * direction;
        // Besides the motion's own direction, the preview always lifts up by 18% of the travel at
        // full intensity.
        float previewOffsetY = (verticalTravel * transition.motion().yDirection() * intensity * direction)
                - (verticalTravel * 0.18F * intensity);
        // Shrinks to 95% at the midpoint and is back to full size at both ends.
        float previewScale = 1.0F - (scaleShift * intensity);
        float previewScaleX = previewScale;
        float previewScaleY = previewScale;
        float previewRotation = 0.0F;
        boolean renderedFromTexture = renderAnimatedRotatorPreviewTexture(
                extractor,
                previewRenderer,
                renderedStack,
                x,
                y,
                size,
                previewOffsetX,
                previewOffsetY,
                previewScaleX,
                previewScaleY,
                previewRotation
        );
        if (renderedFromTexture) {
            return;
        }
        renderRotatorPreviewStack(
                extractor,
                renderedStack,
                x,
                y,
                size,
                previewOffsetX,
                previewOffsetY,
                previewScaleX,
                previewScaleY,
                previewRotation
        );
    }

    private boolean renderAnimatedRotatorPreviewTexture(
            GuiGraphicsExtractor extractor,
            HeadItemPreviewRenderer previewRenderer,
            net.minecraft.world.item.ItemStack previewStack,
            int x,
            int y,
            int size,
            float offsetX,
            float offsetY,
            float scaleX,
            float scaleY,
            float rotationRadians
    ) {
        if (previewStack.isEmpty()) {
            return false;
        }

        float centerX = x + (size / 2.0F) + offsetX;
        float centerY = y + (size / 2.0F) + offsetY;
        // Each push here is matched by the pop below, so the caller's pose is unchanged on return.
        extractor.pose().pushMatrix();
        extractor.pose().translate(centerX, centerY);
        if (rotationRadians != 0.0F) {
            extractor.pose().rotate(rotationRadians);
        }
        extractor.pose().scale(scaleX, scaleY);
        // Moves back by half the box after the scale, so the renderer can draw at 0,0 while the
        // scale and offset act around the box center.
        extractor.pose().translate(-(size / 2.0F), -(size / 2.0F));
        boolean rendered = previewRenderer.render(extractor, previewStack, 0, 0, size);
        extractor.pose().popMatrix();
        return rendered;
    }

    private void renderRotatorPreviewStack(
            GuiGraphicsExtractor extractor,
            net.minecraft.world.item.ItemStack previewStack,
            int x,
            int y,
            int size,
            float offsetX,
            float offsetY,
            float scaleX,
            float scaleY,
            float rotationRadians
    ) {
        float baseScale = crispPreviewScale(size, 6);
        float adjustedScaleX = baseScale * scaleX;
        float adjustedScaleY = baseScale * scaleY;
        float centerX = x + (size / 2.0F) + offsetX;
        float centerY = y + (size / 2.0F) + offsetY;
        extractor.pose().pushMatrix();
        extractor.pose().translate(centerX, centerY);
        if (rotationRadians != 0.0F) {
            extractor.pose().rotate(rotationRadians);
        }
        extractor.pose().scale(adjustedScaleX, adjustedScaleY);
        // Items draw as 16 x 16 from their corner. Shifting by −8 on both axes puts the item's
        // center on the pivot set above.
        extractor.pose().translate(-8.0F, -8.0F);
        extractor.item(previewStack, 0, 0);
        extractor.pose().popMatrix();
    }

    private float crispPreviewScale(int size, int maxScale) {
        int availableSize = Math.max(16, size - 20);
        // Integer division keeps the item scale a whole number, so the 16 px item sprite scales
        // evenly. For example, size 100 gives (100 − 20) / 16 = 5. Size 30 is raised to 16 first
        // and gives 1. The result is capped at maxScale.
        return Math.min(maxScale, Math.max(1, availableSize / 16));
    }

    /**
     * The preview renderers are created on first use. Closing them sets the fields to null, so the
     * next render creates new ones.
     */
    private HeadItemPreviewRenderer mainItemPreviewRenderer() {
        if (mainItemPreviewRenderer == null) {
            mainItemPreviewRenderer = new HeadItemPreviewRenderer(Minecraft.getInstance().renderBuffers().bufferSource());
        }
        return mainItemPreviewRenderer;
    }

    private HeadItemPreviewRenderer rotatorSourceItemPreviewRenderer() {
        if (rotatorSourceItemPreviewRenderer == null) {
            rotatorSourceItemPreviewRenderer = new HeadItemPreviewRenderer(
                    HeadItemPreviewRenderer.PreviewSlot.PRIMARY,
                    0.66F,
                    Minecraft.getInstance().renderBuffers().bufferSource()
            );
        }
        return rotatorSourceItemPreviewRenderer;
    }

    private HeadItemPreviewRenderer rotatorResultItemPreviewRenderer() {
        if (rotatorResultItemPreviewRenderer == null) {
            rotatorResultItemPreviewRenderer = new HeadItemPreviewRenderer(
                    HeadItemPreviewRenderer.PreviewSlot.RESULT,
                    0.66F,
                    Minecraft.getInstance().renderBuffers().bufferSource()
            );
        }
        return rotatorResultItemPreviewRenderer;
    }

    /**
     * Each renderer is closed and then set to null, so calling this twice is harmless.
     */
    private void closePreviewRenderers() {
        if (mainItemPreviewRenderer != null) {
            mainItemPreviewRenderer.close();
            mainItemPreviewRenderer = null;
        }
        if (rotatorSourceItemPreviewRenderer != null) {
            rotatorSourceItemPreviewRenderer.close();
            rotatorSourceItemPreviewRenderer = null;
        }
        if (rotatorResultItemPreviewRenderer != null) {
            rotatorResultItemPreviewRenderer.close();
            rotatorResultItemPreviewRenderer = null;
        }
    }

    private int rotatorControlLeft(RotatorLayout rotator) {
        return Math.min(
                rotator.rotateFieldX(),
                Math.min(rotator.tiltFieldX(), rotator.sideTiltFieldX())
        );
    }

    private int rotatorControlRight(RotatorLayout rotator) {
        return Math.max(
                rotator.rotateFieldX() + rotator.rotateFieldWidth(),
                Math.max(
                        rotator.tiltFieldX() + rotator.tiltFieldWidth(),
                        rotator.sideTiltFieldX() + rotator.sideTiltFieldWidth()
                )
        );
    }

    /**
     * Centered on the controls, then clamped to stay 14 px inside both panel edges. If the card
     * cannot fit, the left margin wins.
     */
    private int rotatorControlCardX(RotatorLayout rotator) {
        int cardWidth = rotatorControlCardWidth(rotator);
        int cardCenterX = rotatorControlLeft(rotator) + Math.max(0, (rotatorControlRight(rotator) - rotatorControlLeft(rotator)) / 2);
        int proposedX = cardCenterX - (cardWidth / 2);
        return Math.max(
                rotator.panelX() + 14,
                Math.min(proposedX, rotator.panelX() + rotator.panelWidth() - 14 - cardWidth)
        );
    }

    /**
     * Spans the controls plus 12 px on each side, at least 84 px wide, and never wider than the
     * panel minus its 14 px margins. Controls spanning 100 px give a 124 px card.
     */
    private int rotatorControlCardWidth(RotatorLayout rotator) {
        return Math.min(
                rotator.panelWidth() - 28,
                Math.max(84, rotatorControlRight(rotator) - rotatorControlLeft(rotator) + 24)
        );
    }

    private int rotatorActionCardY(int actionRowY) {
        return actionRowY - rotatorActionRowInset();
    }

    /**
     * Always 10.
     */
    private int rotatorActionRowInset() {
        return Math.max(8, 10);
    }

    private int rotatorActionSectionTop(int actionRowY) {
        return rotatorActionCardY(actionRowY);
    }

    private void startRotatorPreviewTransition(
            net.minecraft.world.item.ItemStack previousStack,
            net.minecraft.world.item.ItemStack nextStack
    ) {
        // The pending motion is used up by this call even if no transition starts. The old
        // transition is dropped first, so a skipped swap never replays a stale one.
        RotatorPreviewMotion motion = pendingRotatorPreviewMotion;
        pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
        rotatorPreviewTransition = null;
        // No animation when there is no motion, when either side is empty, or when both stacks
        // have the same item and components and nothing would visibly change.
        if (motion == RotatorPreviewMotion.NONE
                || previousStack.isEmpty()
                || nextStack.isEmpty()
                || net.minecraft.world.item.ItemStack.isSameItemSameComponents(previousStack, nextStack)) {
            return;
        }

        // Copies are stored so the animation keeps showing the stacks as they were when it
        // started.
        rotatorPreviewTransition = new RotatorPreviewTransition(
                motion,
                previousStack.copy(),
                nextStack.copy(),
                System.currentTimeMillis()
        );
    }

    /**
     * Hands over a copy of the queued stack and clears the queue, so each queued stack is taken
     * once. Returns an empty stack when nothing is queued.
     */
    private net.minecraft.world.item.ItemStack takeQueuedRotatorPreviewStack() {
        net.minecraft.world.item.ItemStack queuedStack = queuedRotatorPreviewStack.copy();
        queuedRotatorPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
        return queuedStack;
    }

    private RotatorPreviewTransition activeRotatorPreviewTransition() {
        if (rotatorPreviewTransition == null) {
            return null;
        }

        // A finished transition is dropped when it is next asked for. After that, the box falls
        // back to the static preview.
        if (rotatorPreviewTransitionProgress(rotatorPreviewTransition) >= 1.0F) {
            rotatorPreviewTransition = null;
            return null;
        }

        return rotatorPreviewTransition;
    }

    private float rotatorPreviewTransitionProgress(RotatorPreviewTransition transition) {
        // A missing transition counts as finished.
        if (transition == null) {
            return 1.0F;
        }
        // Clamped at zero so a clock that steps backwards cannot give negative progress. The
        // animation lasts 240 ms, so 120 ms elapsed gives 0.5.
        long elapsedTime = Math.max(0L, System.currentTimeMillis() - transition.startedAtMillis());
        float animationDuration = 240.0F;
        return Math.min(1.0F, elapsedTime / animationDuration);
    }

    private void clearRotatorPreviewTransition() {
        rotatorPreviewTransition = null;
    }

    private void resetRotatorPreviewAnimation() {
        queuedRotatorPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
        pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
        rotatorPreviewTransition = null;
    }

    /**
     * The result box shows the first available stack in this order: the rotated result, then the
     * queued stack, then the source while a rotation runs, otherwise empty.
     */
    private net.minecraft.world.item.ItemStack currentRotatorResultPreviewStack() {
        if (!rotatedPreviewStack.isEmpty()) {
            return rotatedPreviewStack;
        }
        if (!queuedRotatorPreviewStack.isEmpty()) {
            return queuedRotatorPreviewStack;
        }
        if (rotatingHead && !rotatorSourcePreviewStack.isEmpty()) {
            return rotatorSourcePreviewStack;
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    private void renderFooter(GuiGraphicsExtractor extractor, Layout layout) {
        // A blank status shows the page's result count in a muted color. Any other status replaces
        // the count and uses the selection-state color.
        String status = statusText.isBlank()
                ? formatCount(currentPage.totalEntries()) + " Results"
                : truncate(statusText, Math.max(18, layout.panelWidth() / 6));
        int statusColor = statusText.isBlank() ? 0xFF91A0AA : selectionStateColor();
        drawSnappedString(extractor, status, layout.panelX() + layout.panelWidth() / 2 - font.width(status) / 2, layout.footerY(), statusColor);
    }

    private void renderScrollBar(GuiGraphicsExtractor extractor, Layout layout) {
        ScrollBarMetrics metrics = scrollBarMetrics(layout);
        if (metrics == null) {
            return;
        }

        // Track and thumb are both drawn 4 px wide. The thumb turns brighter while it is being
        // dragged.
        extractor.fill(metrics.trackX(), metrics.trackY(), metrics.trackX() + 4, metrics.trackY() + metrics.trackHeight(), 0x55303C48);
        extractor.fill(metrics.trackX(), metrics.thumbY(), metrics.trackX() + 4, metrics.thumbY() + metrics.thumbHeight(), draggingResultsScrollBar ? 0xFF9BC7E6 : 0xFF78ACD6);
    }

}
