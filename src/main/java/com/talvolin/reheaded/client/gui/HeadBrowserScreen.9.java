package com.talvolin.reheaded.client.gui;

import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.gameplay.HeadFactory;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Head browser screen. Wrapped detail and URL text is cached per text, wrap width and scale, so
 * repeated frames reuse the same line lists.
 */
public final class HeadBrowserScreen extends Screen {
    private String statusText = "Loading Minecraft-Heads API...";
    /**
     * Captured when a preview prefetch starts and compared when it finishes, so a result for an
     * older request is dropped.
     */
    private int detailRequestToken;
    private boolean loadingSelection;
    private HeadEntry selectedEntry;
    private ItemStack previewStack = ItemStack.EMPTY;
    /**
     * Each distinct text, width and scale combination adds its own entry. A change in any one of
     * them wraps the text again.
     */
    private final Map<WrappedTextKey, List<FormattedCharSequence>> detailWrapCache = new HashMap<>();
    private final Map<WrappedTextKey, List<String>> urlWrapCache = new HashMap<>();

    private void drawPanel(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        drawCard(graphics, x, y, width, height, 0xCF192531, 0xC5101720);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 5, 0x10202B34);
    }

    private void drawCard(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int top, final int bottom) {
        // A zero or negative size draws nothing. Otherwise the border fills below would get
        // inverted coordinates.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, top, bottom);
        // The four 1-pixel border lines are drawn after the gradient so they stay on top of it.
        graphics.fill(x, y, x + width, y + 1, 0x3E4B5F6F);
        graphics.fill(x, y, x + 1, y + height, 0x3E4B5F6F);
        graphics.fill(x + width - 1, y, x + width, y + height, 0x3E4B5F6F);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x3E4B5F6F);
    }

    private void drawSubtleCard(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int top, final int bottom) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, top, bottom);
        graphics.fill(x, y, x + width, y + 1, 0x2E4B5F6F);
        graphics.fill(x, y, x + 1, y + height, 0x244B5F6F);
        graphics.fill(x + width - 1, y, x + width, y + height, 0x244B5F6F);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x2A364652);
    }

    private int snapCanvasX(final int value) {
        return this.canvasTransform().snapCanvasX(value);
    }

    private int snapCanvasY(final int value) {
        return this.canvasTransform().snapCanvasY(value);
    }

    private boolean useEnhancedTextShadow() {
        return false;
    }

    private boolean useReadableTextOutline(final float scale, final boolean emphasized) {
        return false;
    }

    /**
     * Returns black at an alpha that gets stronger as text gets smaller. For example, scale 0.8
     * and not emphasized gives 0xB0 << 24, which is 0xB0000000.
     */
    private int readableTextOutlineColor(final float scale, final boolean emphasized) {
        final int alpha;
        if (scale < 0.74f) {
            alpha = emphasized ? 0xE0 : 0xC8;
        } else if (scale < 0.88f) {
            alpha = emphasized ? 0xD0 : 0xB0;
        } else {
            alpha = emphasized ? 0xBA : 0x94;
        }
        return alpha << 24;
    }

    private void drawSnappedString(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color) {
        if (text == null || text.isBlank()) {
            return;
        }
        this.drawCanvasScaledText(graphics, text, x, y, color, 1.0f);
    }

    private void drawSnappedString(final GuiGraphicsExtractor graphics, final Component text, final int x, final int y, final int color) {
        if (text == null) {
            return;
        }
        this.drawCanvasScaledText(graphics, text, x, y, color, 1.0f);
    }

    private void withCanvasTextRenderer(final GuiGraphicsExtractor graphics, final Runnable renderText) {
        final CanvasTransform transform = this.canvasTransform();
        // Near-unit scale is checked with a 0.001 tolerance rather than float equality. In that
        // case no matrix push is needed.
        if (Math.abs(transform.scale() - 1.0f) < 0.001f) {
            renderText.run();
            return;
        }
        graphics.pose().pushMatrix();
        // Order matters: the translate reaches a point first and the scale second, so a point p
        // lands at (p - translate) / scale. Coordinates inside renderText are therefore screen
        // pixels.
        graphics.pose().scale(1.0f / transform.scale(), 1.0f / transform.scale());
        graphics.pose().translate(-transform.translateX(), -transform.translateY());
        renderText.run();
        graphics.pose().popMatrix();
    }

    private void drawCanvasScaledText(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final float textScale) {
        if (text == null || text.isBlank()) {
            return;
        }
        final CanvasTransform transform = this.canvasTransform();
        // The position is rounded to whole screen pixels before drawing. The text scale is
        // multiplied by the canvas scale, so canvas 1.5 with text 0.8 draws at 1.2.
        final int screenX = transform.canvasToScreenRoundX(x);
        final int screenY = transform.canvasToScreenRoundY(y);
        final float effectiveScale = transform.scale() * textScale;
        this.withCanvasTextRenderer(graphics,
                () -> this.drawScreenScaledTextPass(graphics, text, screenX, screenY, color, effectiveScale, false)
        );
    }

    private void drawCanvasScaledText(final GuiGraphicsExtractor graphics, final Component text, final int x, final int y, final int color, final float textScale) {
        if (text == null) {
            return;
        }
        final CanvasTransform transform = this.canvasTransform();
        final int screenX = transform.canvasToScreenRoundX(x);
        final int screenY = transform.canvasToScreenRoundY(y);
        final float effectiveScale = transform.scale() * textScale;
        this.withCanvasTextRenderer(graphics,
                () -> this.drawScreenScaledTextPass(graphics, text, screenX, screenY, color, effectiveScale, false)
        );
    }

    private void drawCanvasScaledText(final GuiGraphicsExtractor graphics, final FormattedCharSequence text, final int x, final int y, final int color, final float textScale) {
        if (text == null) {
            return;
        }
        final CanvasTransform transform = this.canvasTransform();
        final int screenX = transform.canvasToScreenRoundX(x);
        final int screenY = transform.canvasToScreenRoundY(y);
        final float effectiveScale = transform.scale() * textScale;
        this.withCanvasTextRenderer(graphics,
                () -> this.drawScreenScaledTextPass(graphics, text, screenX, screenY, color, effectiveScale, false)
        );
    }

    private void drawScreenScaledTextPass(final GuiGraphicsExtractor graphics, final FormattedCharSequence text, final int baseX, final int baseY, final int color, final float textScale, final boolean shadow) {
        if (text == null) {
            return;
        }
        if (Math.abs(textScale - 1.0f) < 0.001f) {
            graphics.text(this.font, text, baseX, baseY, color, shadow);
            return;
        }
        graphics.pose().pushMatrix();
        // Translating before scaling keeps the base position unscaled. The glyphs are then scaled
        // around that point, not around the origin.
        graphics.pose().translate(baseX, baseY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(this.font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private void drawScreenScaledTextPass(final GuiGraphicsExtractor graphics, final Component text, final int baseX, final int baseY, final int color, final float textScale, final boolean shadow) {
        if (text == null) {
            return;
        }
        if (Math.abs(textScale - 1.0f) < 0.001f) {
            graphics.text(this.font, text, baseX, baseY, color, shadow);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(baseX, baseY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(this.font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private void drawScreenScaledTextPass(final GuiGraphicsExtractor graphics, final String text, final int baseX, final int baseY, final int color, final float textScale, final boolean shadow) {
        if (text == null || text.isBlank()) {
            return;
        }
        if (Math.abs(textScale - 1.0f) < 0.001f) {
            graphics.text(this.font, text, baseX, baseY, color, shadow);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(baseX, baseY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(this.font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private void drawScreenScaledText(final GuiGraphicsExtractor graphics, final FormattedCharSequence text, final int x, final int y, final int color, final float textScale, final boolean emphasize) {
        if (text == null) {
            return;
        }
        if (this.useReadableTextOutline(textScale, emphasize)) {
            final int outline = this.readableTextOutlineColor(textScale, emphasize);
            this.drawScreenScaledTextPass(graphics, text, x + 1, y, outline, textScale, false);
            this.drawScreenScaledTextPass(graphics, text, x, y + 1, outline, textScale, false);
            // The third, diagonal outline pass is added only for emphasized or small text.
            if (emphasize || textScale < 0.86f) {
                this.drawScreenScaledTextPass(graphics, text, x + 1, y + 1, outline, textScale, false);
            }
        }
        // The drop shadow is used only for emphasized text at full size or larger.
        this.drawScreenScaledTextPass(graphics, text, x, y, color, textScale, emphasize && textScale >= 1.0f);
    }

    private void drawScreenScaledText(final GuiGraphicsExtractor graphics, final Component text, final int x, final int y, final int color, final float textScale, final boolean emphasize) {
        if (text == null) {
            return;
        }
        if (this.useReadableTextOutline(textScale, emphasize)) {
            final int outline = this.readableTextOutlineColor(textScale, emphasize);
            this.drawScreenScaledTextPass(graphics, text, x + 1, y, outline, textScale, false);
            this.drawScreenScaledTextPass(graphics, text, x, y + 1, outline, textScale, false);
            if (emphasize || textScale < 0.86f) {
                this.drawScreenScaledTextPass(graphics, text, x + 1, y + 1, outline, textScale, false);
            }
        }
        this.drawScreenScaledTextPass(graphics, text, x, y, color, textScale, emphasize && textScale >= 1.0f);
    }

    private void drawScreenScaledText(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final float textScale, final boolean emphasize) {
        if (text == null || text.isBlank()) {
            return;
        }
        if (this.useReadableTextOutline(textScale, emphasize)) {
            final int outline = this.readableTextOutlineColor(textScale, emphasize);
            this.drawScreenScaledTextPass(graphics, text, x + 1, y, outline, textScale, false);
            this.drawScreenScaledTextPass(graphics, text, x, y + 1, outline, textScale, false);
            if (emphasize || textScale < 0.86f) {
                this.drawScreenScaledTextPass(graphics, text, x + 1, y + 1, outline, textScale, false);
            }
        }
        this.drawScreenScaledTextPass(graphics, text, x, y, color, textScale, emphasize && textScale >= 1.0f);
    }

    private void drawScaledText(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final float textScale) {
        if (text == null || text.isBlank()) {
            return;
        }
        this.drawCanvasScaledText(graphics, text, x, y, color, textScale);
    }

    private int drawDetailLine(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final int maxWidth, final int maxBottom, final float textScale) {
        // Nothing is drawn when fewer than 10 pixels remain above maxBottom. The cursor is then
        // returned unchanged.
        if (text == null || text.isBlank() || y > maxBottom - 10) {
            return y;
        }
        // The wrap width is in unscaled font units, and the scale is floored at 0.6. With maxWidth
        // 120, scale 0.8 gives 150 and scale 0.5 gives 200. The result is never below 24.
        final int wrapWidth = Math.max(24, Math.round(maxWidth / Math.max(0.6f, textScale)));
        // The line step is at least 18. At scale 1 with a 9-pixel font, (9 + 5) = 14 is raised to
        // 18.
        final int lineHeight = Math.max(18, Math.round((this.font.lineHeight + 5) * textScale));
        final List<FormattedCharSequence> lines = this.cachedWrappedDetailLines(text, wrapWidth, textScale);
        int cursorY = y;
        for (final var line : lines) {
            // Lines that would cross maxBottom are dropped without an ellipsis.
            if (cursorY > maxBottom - lineHeight) {
                break;
            }
            this.drawCanvasScaledText(graphics, line, x, cursorY, color, textScale);
            cursorY += lineHeight;
        }
        // The returned cursor includes a trailing gap of at least 2 pixels.
        return cursorY + Math.max(2, Math.round(2f * textScale));
    }

    private int drawDetailPair(final GuiGraphicsExtractor graphics, final String label, final String value, final int x, final int y, final int labelColor, final int valueColor, final int maxWidth, final int maxBottom, final float textScale) {
        if (value == null || value.isBlank() || y > maxBottom - 10) {
            return y;
        }
        // A blank label has no colon to show, so the value is drawn as a plain wrapped line.
        final String normalizedLabel = label == null || label.isBlank() ? "" : label + ":";
        if (normalizedLabel.isBlank()) {
            return this.drawDetailLine(graphics, value, x, y, valueColor, maxWidth, maxBottom, textScale);
        }

        final int lineHeight = Math.max(16, Math.round((this.font.lineHeight + 3) * textScale));
        final int labelGap = Math.max(4, Math.round(4f * textScale));
        // The value starts after the scaled label width plus a gap. Its available width never
        // drops below 36, even for a long label.
        final int valueStart = x + Math.round(this.font.width(normalizedLabel) * textScale) + labelGap;
        final int availableWidth = Math.max(36, maxWidth - (valueStart - x));
        this.drawScaledText(graphics, normalizedLabel, x, y, labelColor, textScale);
        // The value stays on the label line only if its unscaled width fits. Otherwise it wraps
        // below the label at full width, starting at x.
        if (this.font.width(value) <= Math.round(availableWidth / Math.max(0.6f, textScale))) {
            this.drawScaledText(graphics, value, valueStart, y, valueColor, textScale);
            return y + lineHeight + 1;
        }

        return this.drawDetailLine(graphics, value, x, y + lineHeight - 1, valueColor, maxWidth, maxBottom, textScale);
    }

    private void drawSectionSeparator(final GuiGraphicsExtractor graphics, final int x, final int y, final int width) {
        if (width <= 0) {
            return;
        }
        graphics.fill(x, y, x + width, y + 1, 0x1E465768);
    }

    private int drawWrappedUrlLine(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final int maxWidth, final int maxBottom, final float textScale) {
        if (text == null || text.isBlank() || y > maxBottom - 10) {
            return y;
        }
        final int wrapWidth = Math.max(24, Math.round(maxWidth / Math.max(0.6f, textScale)));
        final int lineHeight = Math.max(16, Math.round((this.font.lineHeight + 3) * textScale));
        final List<String> lines = this.cachedWrappedUrlLines(text, wrapWidth, textScale);
        int cursorY = y;
        for (int index = 0; index < lines.size(); index++) {
            final String line = lines.get(index);
            if (cursorY > maxBottom - lineHeight) {
                break;
            }
            // Continuation lines are indented 5 pixels. This matches the 5 taken off the wrap
            // width for every line after the first.
            this.drawScaledText(graphics, line, x + (index == 0 ? 0 : 5), cursorY, color, textScale);
            cursorY += lineHeight;
        }
        return cursorY + Math.max(1, Math.round(1f * textScale));
    }

    private List<FormattedCharSequence> cachedWrappedDetailLines(final String text, final int wrapWidth, final float textScale) {
        final WrappedTextKey key = new WrappedTextKey(text, wrapWidth, textScale);
        return this.detailWrapCache.computeIfAbsent(key, ignored -> this.font.split(Component.literal(text), wrapWidth));
    }

    private List<String> cachedWrappedUrlLines(final String text, final int wrapWidth, final float textScale) {
        final WrappedTextKey key = new WrappedTextKey(text, wrapWidth, textScale);
        return this.urlWrapCache.computeIfAbsent(key, ignored -> {
            final List<String> lines = new ArrayList<>();
            String remaining = text.trim();
            while (!remaining.isEmpty()) {
                // For example, wrapWidth 100 gives 100 for the first line and 95 for the rest,
                // never below 24.
                final int effectiveWidth = Math.max(24, wrapWidth - (lines.isEmpty() ? 0 : 5));
                if (this.font.width(remaining) <= effectiveWidth) {
                    lines.add(remaining);
                    break;
                }

                // Break preference comes first at the last fitting / ? & or =. If none fits, - or
                // _ are also allowed. If that fails too, the text is cut hard at the last
                // character that fits.
                final int preferredBreak = this.findUrlBreakIndex(remaining, effectiveWidth, true);
                final int fallbackBreak = preferredBreak > 0 ? preferredBreak : this.findUrlBreakIndex(remaining, effectiveWidth, false);
                final int breakIndex = fallbackBreak > 0 ? fallbackBreak : this.fallbackUrlBreakIndex(remaining, effectiveWidth);
                // Math.max(1, ...) always consumes at least one character, so the loop ends even
                // when a single character is wider than the width.
                lines.add(remaining.substring(0, Math.max(1, breakIndex)).trim());
                remaining = remaining.substring(Math.max(1, breakIndex)).trim();
            }
            // The cached list is immutable, so callers cannot alter lines that later frames reuse.
            return List.copyOf(lines);
        });
    }

    private int findUrlBreakIndex(final String text, final int effectiveWidth, final boolean urlCharsOnly) {
        int lastGoodBreak = -1;
        // index is an exclusive end, so a break lands just after the delimiter and keeps it at the
        // end of the line. For "a/b", a fitting '/' gives 2: the line is "a/" and the rest is "b".
        // Returns -1 when no delimiter fits.
        for (int index = 1; index <= text.length(); index++) {
            final String candidate = text.substring(0, index);
            if (this.font.width(candidate) > effectiveWidth) {
                break;
            }
            final char current = text.charAt(index - 1);
            final boolean urlBreakChar = current == '/' || current == '?' || current == '&' || current == '=';
            final boolean softBreakChar = !urlCharsOnly && (current == '-' || current == '_');
            if (urlBreakChar || softBreakChar) {
                lastGoodBreak = index;
            }
        }
        return lastGoodBreak;
    }

    private int fallbackUrlBreakIndex(final String text, final int effectiveWidth) {
        int index = 1;
        // The cut grows while the next character still fits. It is at least 1 even if the first
        // character alone overflows.
        while (index < text.length() && this.font.width(text.substring(0, index + 1)) <= effectiveWidth) {
            index++;
        }
        return Math.max(1, index);
    }

    private String catalogHeadTagsLabel(final HeadEntry entry) {
        return entry == null || entry.tags().isEmpty() ? "" : String.join(", ", entry.tags());
    }

    /**
     * Entries are matched by internalId. A null on either side, including both, counts as
     * different.
     */
    private static boolean sameEntry(final HeadEntry left, final HeadEntry right) {
        return left != null && right != null && left.internalId().equals(right.internalId());
    }

    /**
     * Only the first entry with the same internalId is replaced. A new page with the same counts
     * is returned even when nothing matched.
     */
    private static HeadCatalogPage replaceEntry(final HeadCatalogPage page, final HeadEntry updated) {
        final List<HeadEntry> entries = new ArrayList<>(page.entries());
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).internalId().equals(updated.internalId())) {
                entries.set(index, updated);
                break;
            }
        }
        return new HeadCatalogPage(page.pageNumber(), page.pageSize(), page.totalEntries(), page.totalPages(), entries);
    }

    private ItemStack createPreviewStack(final HeadSelectionData data) {
        // Null or invalid data gives an empty stack rather than a head.
        return data == null || !data.isValid() ? ItemStack.EMPTY : HeadFactory.createHeadStack(data);
    }

    private HeadSelectionData previewReadySelection(final HeadSelectionData data) {
        return ReheadedClient.PREVIEW_SKINS.cachedSelection(data);
    }

    private void loadWebsiteHeadPreview(final HeadEntry entry, final HeadSelectionData data, final boolean updatePreviewAndStatus) {
        // Selections without a texture value get no prefetch. The preview is cleared only when no
        // rotated selection is active.
        if (data == null || !data.usesTextureValue()) {
            if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
                this.previewStack = ItemStack.EMPTY;
                this.loadingSelection = false;
            }
            this.updateControls();
            return;
        }

        final HeadSelectionData previewSelection = this.previewReadySelection(data);
        // Recorded before the prefetch, so the failure message below appears only when a download
        // was actually needed.
        final boolean previewSkinWasUncached = this.needsPreviewSkinDownload(data);
        final boolean selectionReady = this.selectionCanRenderNow(previewSelection);

        // The rotator source is completed right away when the cached selection can already render.
        if (this.shouldTrackRotatorSource(entry) && selectionReady) {
            this.completeRotatorSource(entry, previewSelection);
        }

        if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
            if (selectionReady) {
                this.previewStack = this.createPreviewStack(previewSelection);
                this.loadingSelection = false;
            } else {
                this.loadingSelection = false;
            }
        }
        this.updateControls();

        // The entry id and token are captured now and compared on completion to tell whether the
        // user moved on.
        final String expectedEntryId = entry == null ? "" : entry.internalId();
        final int expectedToken = this.detailRequestToken;

        // A selection that already has a rotated skin needs no prefetch.
        if (previewSelection.hasRotatedSkin()) {
            return;
        }

        // whenComplete may run off the client thread. Minecraft.execute moves the handling back
        // onto it before any screen state is touched.
        ReheadedClient.PREVIEW_SKINS.prefetch(data).whenComplete((prefetchedSelection, error) -> Minecraft.getInstance().execute(() -> {
            // A result for an entry that is no longer selected is ignored. When entry is null,
            // both this check and the token check are skipped.
            if (entry != null && (this.selectedEntry == null || !expectedEntryId.equals(this.selectedEntry.internalId()))) {
                return;
            }
            if (expectedToken != this.detailRequestToken && entry != null) {
                return;
            }

            // On an error or a null result, the original data is used, so the preview can still
            // show when it is renderable.
            final HeadSelectionData effectiveSelection = error == null && prefetchedSelection != null ? prefetchedSelection : data;
            final boolean nowReady = this.selectionCanRenderNow(effectiveSelection);
            if (this.shouldTrackRotatorSource(entry) && nowReady) {
                this.completeRotatorSource(entry, effectiveSelection);
            }

            if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
                this.previewStack = nowReady ? this.createPreviewStack(effectiveSelection) : ItemStack.EMPTY;
                this.loadingSelection = false;
                // The failure status is shown only if a download was needed and the selection
                // still cannot render.
                if (previewSkinWasUncached && !nowReady) {
                    this.statusText = "Selected head texture download failed";
                }
            }

            if (this.shouldTrackRotatorSource(entry) && previewSkinWasUncached && !nowReady) {
                this.failRotatorSource(entry, "Couldn't download that head texture for the rotator.");
            }

            this.updateControls();
        }));
    }

    /**
     * Null gives "". For example, ("abcdef", 5) gives "ab...", and ("abcdef", 2) gives "ab" with
     * no room for an ellipsis.
     */
    private static String truncate(final String value, final int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value == null ? "" : value;
        }
        if (maxLength <= 3) {
            return value.substring(0, maxLength);
        }
        return value.substring(0, maxLength - 3) + "...";
    }

    private String truncateToWidth(final String value, final int maxWidth) {
        // Null gives "". Blank text or text that already fits is returned as is.
        if (value == null || value.isBlank() || this.font.width(value) <= maxWidth) {
            return value == null ? "" : value;
        }

        final String ellipsis = "...";
        final int ellipsisWidth = this.font.width(ellipsis);
        // When even the ellipsis is too wide, only "..." is returned.
        if (ellipsisWidth >= maxWidth) {
            return ellipsis;
        }

        int end = value.length();
        while (end > 1 && this.font.width(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        // At least one character is kept. Trimming before the ellipsis can leave the result
        // narrower than maxWidth.
        return value.substring(0, Math.max(1, end)).trim() + ellipsis;
    }

    private static String formatCount(final int value) {
        // Locale.ROOT always groups with commas whatever the user's locale, so 12345 gives
        // "12,345".
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Record equality covers all three fields, so the same text at another width or scale is
     * cached separately.
     */
    private record WrappedTextKey(String text, int wrapWidth, float scale) {
    }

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
}
