package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {

    private Button categoryButton;
    private Button searchScopeButton;
    private Button sortButton;
    private String statusText = "Loading Minecraft-Heads API...";
    private SortMode sortMode = SortMode.ID_DESCENDING;
    private int listOffset;
    private boolean loadingSelection;
    private boolean selectedEntryExplicit;
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadSelectionData customUsernameSelection;
    private boolean playerLookupSelected;
    private ItemStack previewStack = ItemStack.EMPTY;
    private ActiveDropdown activeDropdown = ActiveDropdown.NONE;
    private Layout cachedLayout;
    private final Map<WrappedTextKey, List<FormattedCharSequence>> detailWrapCache = new HashMap<>();
    private final Map<WrappedTextKey, List<String>> urlWrapCache = new HashMap<>();
    private HeadCatalogPage cachedResultPage;
    private String cachedResultPlayerLookupId = "";
    private List<HeadEntry> cachedResultEntries = List.of();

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
            boolean showResultCodes) {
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
            int usernameButtonWidth) {
    }

    private record ResultListArea(int x, int y, int width, int height, int rowWidth) {
        private int rowY(int row) {
            // Row pitch is 17 px. visibleRowCount divides by the same figure.
            return y + row * 17;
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
            boolean stackedControls) {
    }

    private Button createFacingDirectionButton(RotatorLayout layout) {
        return softButton(Component.literal("Tip"),
                button -> tipHeadUp(),
                layout.rotateFieldX(), layout.rotateChoiceY(), layout.rotateFieldWidth(), 20);
    }

    private Button createTurnDirectionButton(RotatorLayout layout) {
        return softButton(Component.literal("Turn"),
                button -> turnHeadRight(),
                layout.tiltFieldX(), layout.tiltChoiceY(), layout.tiltFieldWidth(), 20);
    }

    private Button createTiltDirectionButton(RotatorLayout layout) {
        return softButton(Component.literal("Spin"),
                button -> spinHead(),
                layout.sideTiltFieldX(), layout.sideTiltChoiceY(), layout.sideTiltFieldWidth(), 20);
    }

    /**
     * While any dropdown is open, its three activator buttons are not highlighted.
     */
    private boolean suppressDropdownActivatorHighlight(Button button) {
        return activeDropdown != ActiveDropdown.NONE
                && (button == categoryButton || button == sortButton || button == searchScopeButton);
    }

    private RotatorLayout rotatorLayout(Layout layout) {
        PreviewPaneMetrics metrics = previewPaneMetrics(layout);
        // About 96% of the preview width, but at least 12 px narrower, clamped to 140..760. For
        // example, width 500 gives min(488, 480) = 480.
        int panelWidth = Math.min(Math.max(140, Math.min(layout.previewWidth() - 12, Math.round(layout.previewWidth() * 0.96F))), 760);
        int panelHeight = Math.max(80, Math.min(metrics.previewCardHeight(), 540));
        int panelX = layout.previewX() + Math.max(6, (layout.previewWidth() - panelWidth) / 2);
        int panelY = metrics.previewCardY();
        int panelPadding = 16;
        int contentLeft = panelX + panelPadding;
        int contentWidth = Math.max(96, panelWidth - panelPadding * 2);
        int panelRight = panelX + panelWidth;

        int headerY = panelY + 11;
        int helperY = headerY;
        int statusY = headerY;
        int previewHeaderY = headerY + 18;
        int rotateActionWidth = contentWidth;
        int rotateActionX = contentLeft;
        // The action button is 20 px high and sits 8 px above the panel bottom.
        int rotateActionY = panelY + panelHeight - 8 - 20;
        int actionDividerY = rotatorActionSectionTop(rotateActionY);
        int controlsTop = previewHeaderY + 4;
        int controlsBottom = actionDividerY - 8;
        int controlsHeight = Math.max(72, controlsBottom - controlsTop);
        // Controls stack vertically only when the content is narrow and tall enough to hold three
        // rows.
        boolean stackedControls = contentWidth < 220 && controlsHeight >= 132;
        int controlGap = 10;
        int controlWidth = Math.max(42, (contentWidth - controlGap * 2) / 3);
        int rotateFieldWidth = stackedControls ? contentWidth : Math.min(154, controlWidth);
        int rotateControlHeight = stackedControls ? 72 : 20;
        // If the chosen control height plus 56 px does not fit, falls back to a single row of
        // three equal fields.
        if (controlsHeight < rotateControlHeight + 56) {
            stackedControls = false;
            rotateFieldWidth = controlWidth;
            rotateControlHeight = 20;
        }
        int rotateGroupWidth = stackedControls
                ? contentWidth
                : rotateFieldWidth * 3 + controlGap * 2;
        int rotateFieldX = contentLeft + Math.max(0, (contentWidth - rotateGroupWidth) / 2);
        int rotateLabelY = actionDividerY - 12 - 6 - rotateControlHeight + 16;
        int rotateChoiceY = rotateLabelY;
        int tiltFieldX = stackedControls ? rotateFieldX : rotateFieldX + rotateFieldWidth + controlGap;
        int tiltFieldWidth = rotateFieldWidth;
        // Stacked controls are 20 px buttons with 6 px gaps.
        int tiltLabelY = stackedControls ? rotateChoiceY + 20 + 6 : rotateLabelY;
        int tiltChoiceY = tiltLabelY;
        int sideTiltFieldX = stackedControls ? rotateFieldX : tiltFieldX + tiltFieldWidth + controlGap;
        int sideTiltFieldWidth = rotateFieldWidth;
        int sideTiltLabelY = stackedControls ? tiltChoiceY + 20 + 6 : rotateLabelY;
        int sideTiltChoiceY = sideTiltLabelY;

        int rotatePreviewTop = controlsTop;
        int previewBoxY = rotatePreviewTop;
        int headPreviewY = rotatePreviewTop + 2;
        int headPreviewBottom = rotateLabelY - 8;
        int availablePreviewHeight = Math.max(40, headPreviewBottom - headPreviewY);
        boolean stackedPreviews = false;
        int arrowBlockWidth = font.width("->");
        // The arrow slot is contentWidth / 14 clamped to 14..24, but always at least the arrow
        // glyph width plus 8.
        int arrowSlotWidth = Math.max(arrowBlockWidth + 8, Math.min(24, Math.max(14, contentWidth / 14)));
        // Each preview is square. It must fit twice across the width beside the arrow slot and fit
        // the available height, and it stays within 24..220.
        int previewSize = Math.max(24, Math.min(220, Math.min(Math.max(24, (contentWidth - arrowSlotWidth - 4) / 2), Math.max(24, availablePreviewHeight - 4))));
        int previewRowWidth = previewSize * 2 + arrowSlotWidth;
        int previewBoxHeight = 0;
        int targetPreviewBoxWidth = previewRowWidth + 28;
        // The 180 px minimum box width is applied first, so contentWidth still caps it on narrow
        // panels.
        int previewBoxWidth = Math.min(contentWidth, Math.max(180, targetPreviewBoxWidth));
        int previewBoxX = contentLeft + Math.max(0, (contentWidth - previewBoxWidth) / 2);
        int previewRowX = contentLeft + Math.max(0, (contentWidth - previewRowWidth) / 2);
        int previewContentHeight = previewSize;
        // Pushes the previews down by a ninth of the spare height, at most 6 px.
        int previewContentY = headPreviewY + Math.max(0, Math.min(6, Math.max(0, (availablePreviewHeight - previewContentHeight) / 9)));
        int leftPreviewX = previewRowX;
        int leftPreviewY = previewContentY;
        int rightPreviewX = leftPreviewX + previewSize + arrowSlotWidth;
        int rightPreviewY = leftPreviewY;
        int arrowX = leftPreviewX + previewSize + Math.max(0, (arrowSlotWidth - arrowBlockWidth) / 2);
        int arrowY = leftPreviewY + Math.max(12, previewSize / 2 - 4);

        // Right-aligned, but never left of the content edge on narrow panels.
        int closeButtonX = Math.max(contentLeft, panelRight - panelPadding - 54);
        int closeButtonY = panelY + 8;

        return new RotatorLayout(panelX, panelY, panelWidth, panelHeight, headerY, helperY, statusY,
                previewHeaderY,
                leftPreviewX, leftPreviewY, rightPreviewX, rightPreviewY, previewSize, arrowX, arrowY,
                previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight,
                rotateFieldX, rotateFieldWidth, rotateLabelY, rotateChoiceY, tiltFieldX, tiltFieldWidth,
                tiltLabelY, tiltChoiceY,
                sideTiltFieldX, sideTiltFieldWidth, sideTiltLabelY, sideTiltChoiceY,
                rotateActionX, rotateActionY, rotateActionWidth, closeButtonX, closeButtonY,
                stackedPreviews,
                stackedControls);
    }

    private String selectionTagSummary(HeadEntry entry) {
        String label = catalogHeadTagsLabel(entry);
        return truncate(label, 220);
    }

    private int visibleRowCount() {
        // Subtracts the same 24 px header and footer space that resultListArea removes, so the row
        // count matches the drawn list height. Change both together.
        int availableListHeight = Math.max(16, layout().resultsHeight()
                - (20 + 4)
                - resultsFooterHeight()
                - 8);
        // Rows are 17 px apart, but the last row needs only 16 px of height, so one pixel is added
        // before dividing. For example, 67 px fits 68 / 17 = 4 rows. At least one row is always
        // reported.
        return Math.max(1, (availableListHeight + 1) / 17);
    }

    /**
     * Wrapped text depends on widths from the layout, so the wrap caches are dropped along with
     * it.
     */
    private void invalidateLayoutCache() {
        cachedLayout = null;
        detailWrapCache.clear();
        urlWrapCache.clear();
    }

    /**
     * Entry text feeds the wrap caches, so those are cleared as well. The empty lookup id matches
     * the no-lookup key used by resultEntries.
     */
    private void invalidateEntryCaches() {
        cachedResultPage = null;
        cachedResultPlayerLookupId = "";
        cachedResultEntries = List.of();
        detailWrapCache.clear();
        urlWrapCache.clear();
    }

    private List<HeadEntry> visibleEntries() {
        List<HeadEntry> entries = resultEntries();
        if (entries.isEmpty()) {
            return List.of();
        }
        int visibleRows = visibleRowCount();
        // Clamps the offset so the last screen stays full. For example, 30 entries, 10 rows and
        // offset 25 give start 20.
        int start = Math.max(0, Math.min(listOffset, Math.max(0, entries.size() - visibleRows)));
        int end = Math.min(entries.size(), start + visibleRows);
        return entries.subList(start, end);
    }

    private void clampListOffset() {
        int maxOffset = Math.max(0, resultEntries().size() - visibleRowCount());
        listOffset = Math.max(0, Math.min(listOffset, maxOffset));
    }

    private List<HeadEntry> filteredCurrentPageEntries() {
        return currentPage.entries();
    }

    private List<HeadEntry> resultEntries() {
        HeadCatalogPage page = currentPage;
        HeadEntry playerLookupEntry = playerLookupEntry();
        String lookupId = playerLookupEntry == null ? "" : playerLookupEntry.internalId();
        // The page is compared by identity. Any new page object rebuilds the list, even if its
        // contents are equal.
        if (cachedResultPage == page && cachedResultPlayerLookupId.equals(lookupId)) {
            return cachedResultEntries;
        }

        if (playerLookupEntry == null) {
            cachedResultPage = page;
            cachedResultPlayerLookupId = "";
            cachedResultEntries = filteredCurrentPageEntries();
            return cachedResultEntries;
        }

        List<HeadEntry> filteredEntries = filteredCurrentPageEntries();
        List<HeadEntry> merged = new ArrayList<>(filteredEntries.size() + 1);
        // The looked-up player head is always the first result row, ahead of the page entries.
        merged.add(playerLookupEntry);
        merged.addAll(filteredEntries);
        cachedResultPage = page;
        cachedResultPlayerLookupId = lookupId;
        // The merged list is stored as an unmodifiable copy. Later changes to merged cannot reach
        // the cache.
        cachedResultEntries = List.copyOf(merged);
        return cachedResultEntries;
    }

    private HeadCatalogSort catalogSort() {
        return switch (sortMode) {
            case ID_DESCENDING -> HeadCatalogSort.ID_DESCENDING;
            case ID_ASCENDING -> HeadCatalogSort.ID_ASCENDING;
            case NAME_DESCENDING -> HeadCatalogSort.NAME_DESCENDING;
            case NAME_ASCENDING -> HeadCatalogSort.NAME_ASCENDING;
        };
    }

    private CanvasTransform canvasTransform() {
        // 832 x 462 is the 820 x 450 canvas plus a 6 px margin on each side. Windows smaller than
        // that get the tighter 4 px margin.
        int margin = width < 832 || height < 462 ? 4 : 6;
        // Fits the fixed 820 x 450 canvas into the window minus margins. The 120/90 floors keep
        // the scale positive on tiny windows. For example, 1000 x 600 with margin 6 gives
        // min(988/820, 588/450) ≈ 1.205 before snapping.
        float scale = pixelFriendlyCanvasScale(Math.min(Math.max(120.0F, width - margin * 2.0F) / 820.0F,
                Math.max(90.0F, height - margin * 2.0F) / 450.0F));
        float canvasWidth = 820.0F * scale;
        float canvasHeight = 450.0F * scale;
        // Offsets are rounded so the canvas starts on a whole pixel.
        float translateX = Math.round((width - canvasWidth) / 2.0F);
        float translateY = Math.round((height - canvasHeight) / 2.0F);
        return new CanvasTransform(scale, translateX, translateY);
    }

    // Snaps the scale down to a step that keeps text on whole physical pixels.
    private float pixelFriendlyCanvasScale(float scale) {
        // The negated comparison also catches NaN, not just zero or negative values. Those fall
        // back to scale 1.
        if (!(scale > 0.0F)) {
            return 1.0F;
        }
        double guiScale = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
        // The step is one half-line in physical pixels. For example, GUI scale 2 with a 9 px font
        // gives step 1/36.
        double step = 1.0 / (guiScale * Math.max(1, font.lineHeight) * 2.0);
        if (Double.isFinite(step) && !(step <= 0.0)) {
            // Scales at or below one step are returned unchanged, so snapping can never round them
            // down to zero.
            if (scale <= step) {
                return scale;
            }
            // The 1e-06 nudge stops a scale that float error leaves a hair under a whole step from
            // dropping a full step. The result is never below one step.
            return (float) Math.max(Math.floor(scale / step + 1e-06) * step, step);
        }
        return scale;
    }

    private MouseButtonEvent transformMouseEvent(MouseButtonEvent event, CanvasTransform transform) {
        // Mouse positions are mapped into canvas space, because every layout rectangle is in
        // canvas coordinates.
        return new MouseButtonEvent(transform.screenToCanvasX(event.x()), transform.screenToCanvasY(event.y()),
                event.buttonInfo());
    }

    // Synthetic result entry for the looked-up player head, or null when there is none.
    private HeadEntry playerLookupEntry() {
        if (customUsernameSelection != null && customUsernameSelection.isValid()) {
            String username = customUsernameSelection.playerUsername().isBlank()
                    ? customUsernameSelection.displayName()
                    : customUsernameSelection.playerUsername();
            // The id prefix must stay in sync with isPlayerLookupEntry. Lowercasing with
            // Locale.ROOT keeps the id the same whatever the user's locale.
            return new HeadEntry("player_lookup:" + username.toLowerCase(Locale.ROOT),
                    customUsernameSelection.displayName(), "", null, List.of("player", "lookup"), username,
                    customUsernameSelection.textureValue(), "", "", Integer.MIN_VALUE, true);
        }
        return null;
    }

    private boolean isPlayerLookupEntry(HeadEntry entry) {
        return entry != null && entry.internalId().startsWith("player_lookup:");
    }

    private String resultRowLabel(HeadEntry entry) {
        return entry.displayName();
    }

    private void selectPlayerLookupResult(boolean loadIntoRotator) {
        // Does nothing, not even a status update, when there is no valid username selection.
        if (customUsernameSelection != null && customUsernameSelection.isValid()) {
            playerLookupSelected = true;
            selectedEntryExplicit = false;
            loadingSelection = false;
            clearRotatedSelection(false);
            previewStack = createPreviewStack(customUsernameSelection);
            statusText = "Selected player head: " + customUsernameSelection.displayName();
            if (loadIntoRotator) {
                HeadEntry entry = playerLookupEntry();
                beginRotatorSource(entry);
                completeRotatorSource(entry, previewReadySelection(customUsernameSelection));
            }
            updateControls();
        }
    }

    private ResultListArea resultListArea() {
        return resultListArea(layout());
    }

    private ResultListArea resultListArea(Layout layout) {
        int listX = layout.resultsX() + 10;
        int listY = layout.resultsY() + 24;
        int listWidth = layout.resultsWidth() - 20;
        int listHeight = Math.max(16, layout.resultsHeight() - 24 - resultsFooterHeight() - 8);
        // Reserves 8 px on the right for the scrollbar only when the list can scroll.
        int rowWidth = Math.max(0, listWidth - (canScrollList() ? 8 : 0));
        return new ResultListArea(listX, listY, listWidth, listHeight, rowWidth);
    }

    private float layoutPanelScale(Layout layout) {
        // Scale is relative to the 820 x 450 base. layout() always builds an 820 x 450 panel, so
        // this is 1 for it.
        return Math.min(layout.panelWidth() / 820.0F, layout.panelHeight() / 450.0F);
    }

    private int scaledLayoutValue(Layout layout, int value, int minimum) {
        return scaledLayoutValue(layoutPanelScale(layout), value, minimum);
    }

    private int scaledLayoutValue(float scale, int value, int minimum) {
        // For example, scale 0.5 with value 18 and minimum 10 rounds to 9, which is raised to 10.
        return Math.max(minimum, Math.round(value * scale));
    }

    private PreviewPaneMetrics previewPaneMetrics(Layout layout) {
        float scale = layoutPanelScale(layout);
        int outerPadding = scaledLayoutValue(scale, 18, 10);
        int headerGap = scaledLayoutValue(scale, 5, 4);
        int cardX = layout.previewX() + outerPadding;
        int cardY = layout.previewY() + 24 + headerGap;
        int previewBottom = layout.previewY() + layout.previewHeight();
        int contentWidth = Math.max(120, layout.previewWidth() - outerPadding * 2);
        int cardGap = scaledLayoutValue(scale, 14, 8);
        int actionPadding = scaledLayoutValue(scale, 14, 8);
        int actionTopPadding = scaledLayoutValue(scale, 9, 6);
        int actionLabelGap = scaledLayoutValue(scale, 8, 5);
        int bottomMargin = scaledLayoutValue(scale, 8, 6);
        int footerHeight = resultsFooterHeight();

        int actionCardX = cardX;
        int actionCardWidth = contentWidth;
        // The action card is anchored to the pane bottom, and its height equals the results footer
        // height.
        int actionCardY = previewBottom - bottomMargin - footerHeight;
        int actionInnerWidth = Math.max(72, actionCardWidth - actionPadding * 2);
        // Roughly 24% of the inner width, clamped to 36..92, while trying to leave 48 px for the
        // input. For example, inner 300 gives 72.
        int usernameButtonWidth = Math.min(Math.max(36, Math.min(92, Math.round(actionInnerWidth * 0.24F))),
                Math.max(36, actionInnerWidth - 48));
        int inputButtonGap = scaledLayoutValue(scale, 6, 4);
        int usernameInputX = actionCardX + actionPadding;
        int usernameButtonX = actionCardX + actionCardWidth - actionPadding - usernameButtonWidth;
        int usernameInputWidth = Math.max(32, usernameButtonX - usernameInputX - inputButtonGap);
        int usernameRowY = actionCardY + actionTopPadding + font.lineHeight + actionLabelGap;

        // Card height stays at least 1 even when the action card reaches up past the cards' top.
        int cardHeight = Math.max(1, Math.max(cardY + 1, actionCardY - scaledLayoutValue(scale, 12, 8)) - cardY);
        int cardsWidth = Math.max(96, contentWidth - cardGap);
        int halfWidth = Math.round(cardsWidth * 0.49F);
        int minPreviewCardWidth = scaledLayoutValue(scale, 232, 92);
        int minDetailCardWidth = scaledLayoutValue(scale, 228, 96);
        int previewCardWidth;
        // When both minimum widths fit, the preview card takes about half but leaves the detail
        // card its minimum. Otherwise each card keeps at least 84 px.
        if (cardsWidth >= minPreviewCardWidth + minDetailCardWidth) {
            previewCardWidth = Math.max(minPreviewCardWidth, Math.min(halfWidth, cardsWidth - minDetailCardWidth));
        } else {
            previewCardWidth = Math.max(84, Math.min(halfWidth, cardsWidth - 84));
        }
        int detailCardWidth = Math.max(84, cardsWidth - previewCardWidth);
        int previewCardX = cardX;
        int previewCardY = cardY;
        int detailCardX = previewCardX + previewCardWidth + cardGap;
        int detailCardY = cardY;

        int boxSizeByWidth = Math.max(32, previewCardWidth - scaledLayoutValue(scale, 48, 24));
        int boxSizeByHeight = Math.max(32, cardHeight - scaledLayoutValue(scale, 52, 28));
        // The preview box is square and limited by the card's width, the card's height and the
        // scaled 204 px cap.
        int previewBoxSize = Math.min(scaledLayoutValue(scale, 204, 88), Math.min(boxSizeByWidth, boxSizeByHeight));
        int boxAreaTop = previewCardY + scaledLayoutValue(scale, 20, 14);
        int boxAreaBottom = previewCardY + cardHeight - scaledLayoutValue(scale, 18, 12);
        int previewBoxX = previewCardX + Math.max(0, (previewCardWidth - previewBoxSize) / 2);
        int previewBoxY = boxAreaTop + Math.max(0, (boxAreaBottom - boxAreaTop - previewBoxSize) / 2);

        int detailPadding = scaledLayoutValue(scale, 14, 10);
        int detailTextX = detailCardX + detailPadding;
        int detailTextY = detailCardY + scaledLayoutValue(scale, 24, 18);
        int detailTextWidth = Math.max(48, detailCardWidth - detailPadding * 2);
        return new PreviewPaneMetrics(previewCardX, previewCardY, previewCardWidth, cardHeight,
                previewBoxX, previewBoxY, previewBoxSize,
                detailCardX, detailCardY, detailCardWidth, cardHeight, detailTextX, detailTextY, detailTextWidth,
                detailCardY + cardHeight - detailPadding,
                actionCardX, actionCardY, actionCardWidth, footerHeight,
                usernameInputX, usernameRowY, usernameInputWidth, usernameButtonX, usernameRowY, usernameButtonWidth);
    }

    private Layout layout() {
        // The cached layout is reused until invalidateLayoutCache clears it.
        if (cachedLayout != null) {
            return cachedLayout;
        }
        float scale = 1.0F;
        int panelWidth = 820;
        int panelHeight = 450;
        int panelX = 0;
        int panelY = 0;
        int innerWidth = panelWidth - 20;
        int searchRowY = panelY + 8 + 2;
        int buttonRowY = searchRowY + 20 + 1;
        int footerY = panelY + panelHeight - 16 - 6;
        int resultsY = buttonRowY + 20 + 4;
        int resultsHeight = Math.max(96, footerY - resultsY - 8);
        int resultsX = panelX + 10;
        int columnsWidth = innerWidth - 14;
        int preferredResultsWidth = Math.round(columnsWidth * 0.32F);
        int minResultsWidth = scaledLayoutValue(scale, 264, 176);
        int compactResultsWidth = scaledLayoutValue(scale, 176, 148);
        int maxResultsWidth = scaledLayoutValue(scale, 336, 248);
        int minPreviewWidth = scaledLayoutValue(scale, 560, 300);
        int resultsWidth = Math.max(minResultsWidth, Math.min(maxResultsWidth, preferredResultsWidth));
        // For example, columns 786 prefer 252 px, which is raised to 264. That leaves 522 px,
        // under the 560 px preview minimum, so results shrink to 226.
        if (columnsWidth - resultsWidth < minPreviewWidth) {
            resultsWidth = Math.max(compactResultsWidth, columnsWidth - minPreviewWidth);
        }
        int previewX = resultsX + resultsWidth + 14;
        int previewY = searchRowY - 1;
        int previewWidth = innerWidth - resultsWidth - 14;
        int previewHeight = Math.max(104, footerY - previewY - 8);
        boolean stackPreviewDetails = false;
        // Result codes are shown only when the results column is at least 218 px wide.
        boolean showResultCodes = resultsWidth >= 218;
        // The same y is passed as both the username row and the action row.
        int usernameRowY = previewY + previewHeight - 22 - 20;
        cachedLayout = new Layout(panelX, panelY, panelWidth, panelHeight, searchRowY, buttonRowY,
                resultsX, resultsY, resultsWidth, resultsHeight, previewX, previewY, previewWidth, previewHeight,
                usernameRowY, usernameRowY, footerY, stackPreviewDetails, showResultCodes);
        return cachedLayout;
    }
}
