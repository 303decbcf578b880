package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.client.IntegratedServerSelectionBridge;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.HeadTransformationSettings;
import com.talvolin.reheaded.network.RequestSelectedHeadPayload;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {
    private EditBox searchBox;
    private EditBox usernameBox;
    private Button openSourceLinkButton;
    private Button animationSettingsButton;
    private Button sourceButton;
    private Button categoryButton;
    private Button searchScopeButton;
    private Button sortButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button actionButton;
    private Button useUsernameButton;
    private Button openRotatorButton;
    private Button closeRotatorButton;
    private String statusText = "Loading Minecraft-Heads API...";
    private HeadCategory activeCategory;
    private int listOffset;
    private boolean loadingPage;
    private boolean loadingSelection;
    private boolean rotatorOpen;
    private boolean showingFallback;
    /**
     * This empty placeholder page lets layout and list code read entries before the first catalog
     * load finishes.
     */
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadEntry selectedEntry;
    private HeadSelectionData customUsernameSelection;
    private boolean playerLookupSelected;
    private HeadSelectionData rotatedSelection;
    /**
     * This restores the last rotator source kept by ReheadedClient, so reopening the screen can
     * still match a prior rotation.
     */
    private HeadSelectionData rotatorSourceSelection = ReheadedClient.lastRotatorSourceSelection();
    private ItemStack previewStack = ItemStack.EMPTY;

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

    private record ResultListArea(int x, int y, int width, int height, int rowWidth) {
        /**
         * Rows are 17 pixels apart. Index 3 starts at y + 51.
         */
        private int rowY(int index) {
            return y + index * 17;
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
         * The hit area starts 2 pixels left of the track and reaches trackX + 6, making the narrow
         * bar easier to grab.
         */
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= this.trackX - 2
                    && mouseX <= this.trackX + 6
                    && mouseY >= this.trackY
                    && mouseY <= this.trackY + this.trackHeight;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= this.trackX - 2
                    && mouseX <= this.trackX + 6
                    && mouseY >= this.thumbY
                    && mouseY <= this.thumbY + this.thumbHeight;
        }
    }

    private record FilterRowLayout(
            int categoryX,
            int y,
            int categoryWidth,
            int sortX,
            int sortWidth
    ) {
    }

    /**
     * This returns silently on an invalid or missing selection. Controls are refreshed only on the
     * unavailable branch that follows.
     */
    private void handlePrimaryAction() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null || !selection.isValid()) {
            return;
        }

        if (!this.canRequestSelection()) {
            this.statusText = "Head requests are not available in this world.";
            this.updateControls();
            return;
        }

        // The networked request takes precedence. The integrated-server bridge is used only when
        // the payload cannot be sent.
        if (ClientPlayNetworking.canSend(RequestSelectedHeadPayload.TYPE)) {
            ClientPlayNetworking.send(new RequestSelectedHeadPayload(
                    selection,
                    HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
            ));
            this.statusText = this.usingCreativeRoute()
                    ? "Requested direct head item from the server"
                    : "Requested selector book from the server";
            return;
        }

        if (IntegratedServerSelectionBridge.submitSelectionRequest(
                selection,
                HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
        )) {
            this.statusText = this.usingCreativeRoute()
                    ? "Created the selected head in this local world"
                    : "Created the selector book in this local world";
            return;
        }

        // This is reached only if the bridge refuses the request after canRequestSelection passed.
        // Unlike the early check, it does not refresh the controls.
        this.statusText = "Head requests are not available in this world.";
    }

    /**
     * The order of these checks sets precedence: snapshot warm-up, page loading, skin download,
     * then username and fallback hints.
     */
    private String previewFallbackText() {
        HeadSelectionData selection = this.activeSelection();
        if (this.isWaitingForInitialCustomHeadSnapshot()) {
            return ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() ? "Preparing catalog..." : "Catalog sync required";
        }
        if (this.loadingPage) {
            return "Loading...";
        }
        if (selection != null && this.needsPreviewSkinDownload(selection)) {
            return this.loadingSelection ? "Downloading texture..." : "Texture still loading";
        }
        if (selection != null && selection.usesPlayerUsername()) {
            return "Profile resolves when requested";
        }
        if (this.showingFallback) {
            return "Preview in live mode";
        }
        return "Select a head";
    }

    /**
     * The checks run from blocking states (snapshot, nothing selected, loading) down to the
     * route-specific ready messages. A later branch is reached only when every earlier one is
     * false.
     */
    private String selectionStateLabel() {
        HeadSelectionData selection = this.activeSelection();
        if (this.isWaitingForInitialCustomHeadSnapshot()) {
            return this.initialSnapshotStatusText();
        }
        if (selection == null) {
            return "Select a website head or type a username.";
        }
        if (this.loadingSelection) {
            return this.needsPreviewSkinDownload(selection) ? "Downloading the selected head texture..." : "Loading selected head details...";
        }
        if (this.showingFallback && !selection.usesPlayerUsername()) {
            return "Sample data loaded. Live texture preview is disabled.";
        }
        if (!this.canRequestSelection()) {
            return "Head actions are not available in this world.";
        }
        if (this.hasActiveRotatedSelection()) {
            return this.usingCreativeRoute()
                    ? "Ready to receive the rotated head."
                    : "Ready to create a selector book from the rotated head.";
        }
        if (selection.usesPlayerUsername()) {
            return this.usingCreativeRoute()
                    ? "Ready to resolve and give the player head."
                    : "Ready to create a selector book for this player.";
        }
        if (!selection.usesTextureValue()) {
            return "Waiting for a valid head texture from the website.";
        }
        if (this.needsPreviewSkinDownload(selection)) {
            return "This head needs its website texture downloaded first.";
        }
        return this.usingCreativeRoute() ? "Ready to receive the selected head." : "Ready to get a conversion book.";
    }

    /**
     * Blue while something is still loading, grey when there is no selection or it is not ready,
     * and green when it can be requested.
     */
    private int selectionStateColor() {
        HeadSelectionData selection = this.activeSelection();
        if (this.loadingSelection || (selection != null && this.needsPreviewSkinDownload(selection))) {
            return 0xFF78ACD6;
        }
        return selection == null || !this.activeSelectionReadyForAction() ? 0xFFB8C3CC : 0xFF7BD389;
    }

    private String primaryActionLabel() {
        return this.usingCreativeRoute() ? "Get Head" : "Get Conversion Book";
    }

    /**
     * Priority order: an active rotated head, then a looked-up username, then the selected catalog
     * entry. The result is null when none applies.
     */
    private HeadSelectionData activeSelection() {
        if (this.hasActiveRotatedSelection()) {
            return this.rotatedSelection;
        }
        if (this.playerLookupSelected && this.customUsernameSelection != null) {
            return this.customUsernameSelection;
        }
        return this.selectionForEntry(this.selectedEntry);
    }

    private boolean activeSelectionUsesPlayerDetails() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null) {
            return false;
        }
        if (selection.usesPlayerUsername()) {
            return true;
        }
        return this.hasActiveRotatedSelection() && this.rotatorSourceUsesPlayerUsername();
    }

    private String activePlayerUsernameLabel() {
        HeadSelectionData selection = this.activeSelection();
        if (selection != null && selection.usesPlayerUsername()) {
            return selection.playerUsername();
        }
        // This falls back to the rotator source's display name when its stored username is blank.
        if (this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesPlayerUsername()) {
            return this.rotatorSourceSelection.playerUsername().isBlank()
                    ? this.rotatorSourceSelection.displayName()
                    : this.rotatorSourceSelection.playerUsername();
        }
        return "";
    }

    /**
     * For a rotated head the lookup uses the rotator source's id, because the rotated selection
     * itself is not a page entry. Player-based selections never map to a catalog entry.
     */
    private HeadEntry activeCatalogEntry() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null || this.activeSelectionUsesPlayerDetails()) {
            return null;
        }
        HeadSelectionData effectiveSelection = this.hasActiveRotatedSelection() && this.rotatorSourceSelection != null
                ? this.rotatorSourceSelection
                : selection;
        // The selected entry is checked first. The current page is searched only when the ids
        // differ, so an entry on another page yields null.
        if (this.selectedEntry != null && this.selectedEntry.internalId().equals(effectiveSelection.internalId())) {
            return this.selectedEntry;
        }
        for (HeadEntry entry : this.currentPage.entries()) {
            if (entry.internalId().equals(effectiveSelection.internalId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A rotated head stays active after the rotator closes only when its source is a player
     * username or the currently selected catalog entry. Picking a different entry makes the
     * rotation inactive without clearing rotatedSelection.
     */
    private boolean hasActiveRotatedSelection() {
        if (this.rotatedSelection == null) {
            return false;
        }
        if (this.rotatorOpen) {
            return true;
        }
        if (this.rotatorSourceUsesPlayerUsername()) {
            return true;
        }
        return this.rotatorSourceMatchesEntry(this.selectedEntry);
    }

    private void syncMainPreviewToActiveSelection() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null || !selection.isValid()) {
            this.previewStack = ItemStack.EMPTY;
            return;
        }
        // The preview stays empty instead of being built from a texture whose skin has not been
        // downloaded yet.
        if (selection.usesTextureValue() && this.needsPreviewSkinDownload(selection)) {
            this.previewStack = ItemStack.EMPTY;
            return;
        }
        this.previewStack = this.createPreviewStack(selection);
    }

    private HeadSelectionData selectionForEntry(HeadEntry entry) {
        // A null entry yields a null selection, which activeSelection passes through as "nothing
        // selected".
        if (entry == null) {
            return null;
        }
        return this.previewReadySelection(new HeadSelectionData(
                entry.internalId(),
                entry.displayName(),
                entry.visibleCode(),
                entry.textureValue(),
                entry.category() == null ? "" : entry.category().id(),
                "",
                "",
                entry.sourceUrl(),
                this.selectionTagSummary(entry)
        ));
    }

    /**
     * Only texture-value heads from the catalog need a downloaded skin. Player-username heads and
     * heads that already carry a rotated skin are exempt.
     */
    private boolean needsPreviewSkinDownload(HeadSelectionData selection) {
        return selection != null
                && selection.usesTextureValue()
                && !selection.usesPlayerUsername()
                && !selection.hasRotatedSkin();
    }

    private boolean selectionCanRenderNow(HeadSelectionData selection) {
        return selection != null
                && selection.usesTextureValue()
                && !this.needsPreviewSkinDownload(selection);
    }

    /**
     * This is the same download check that blanks the preview, so a head that cannot be previewed
     * also cannot be requested.
     */
    private boolean activeSelectionReadyForAction() {
        HeadSelectionData selection = this.activeSelection();
        return selection != null && selection.isValid() && !this.needsPreviewSkinDownload(selection);
    }

    private boolean canRequestSelection() {
        return ClientPlayNetworking.canSend(RequestSelectedHeadPayload.TYPE)
                || IntegratedServerSelectionBridge.canSubmitSelectionRequest();
    }

    /**
     * With no player present, for example while no world is joined, the non-creative (selector
     * book) route is assumed.
     */
    private boolean usingCreativeRoute() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.isCreative();
    }

    private boolean canScrollList() {
        return this.resultEntries().size() > this.visibleRowCount();
    }

    private boolean isWithinResultsList(double mouseX, double mouseY) {
        ResultListArea listArea = this.resultListArea();
        return mouseX >= listArea.x()
                && mouseX <= listArea.x() + listArea.width()
                && mouseY >= listArea.y()
                && mouseY <= listArea.y() + listArea.height();
    }

    /**
     * The index returned is into visibleEntries(), not the full result list. Each row's hit area
     * spans rowTop to rowTop + 16 inclusive, so adjacent rows never both match.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        ResultListArea listArea = this.resultListArea();
        if (mouseX < listArea.x() || mouseX > listArea.x() + listArea.rowWidth()) {
            return -1;
        }

        List<HeadEntry> visibleEntries = this.visibleEntries();
        for (int rowIndex = 0; rowIndex < visibleEntries.size(); rowIndex++) {
            int rowTop = listArea.rowY(rowIndex);
            if (mouseY >= rowTop && mouseY <= rowTop + 16) {
                return rowIndex;
            }
        }
        return -1;
    }

    private String categoryLabel() {
        if (this.activeCategory == null) {
            return "All categories";
        }
        return this.activeCategory.displayName();
    }

    private void renderHeader(GuiGraphicsExtractor graphics, Layout layout) {
        int topY = layout.previewY();
        int bottomY = layout.resultsY();
        this.drawPanel(graphics, layout.resultsX() - 3, topY, layout.resultsWidth() + 6, bottomY - topY);
    }

    private ScrollBarMetrics scrollBarMetrics() {
        return this.scrollBarMetrics(this.layout());
    }

    private ScrollBarMetrics scrollBarMetrics(Layout layout) {
        if (!this.canScrollList()) {
            return null;
        }
        int trackX = layout.resultsX() + layout.resultsWidth() - 10;
        int trackY = layout.resultsY() + 24;
        // The track leaves 24 pixels above it and the footer plus 8 pixels below it. It never
        // shrinks under 18 pixels, even in a very short results panel.
        int trackHeight = Math.max(18,
                layout.resultsHeight() - 24 - this.resultsFooterHeight() - 8);
        int visibleRows = this.visibleRowCount();
        int totalRows = this.resultEntries().size();
        // Thumb height is proportional to the visible share of the list, with a minimum of 16
        // pixels. The max with visibleRows keeps the ratio at or below one.
        int thumbHeight = Math.max(16, trackHeight * visibleRows / Math.max(visibleRows, totalRows));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        // This only runs when the list can scroll, so totalRows exceeds visibleRows. The floor of
        // 1 still keeps the division below from being by zero.
        int maxOffset = Math.max(1, totalRows - visibleRows);
        // The thumb offset scales the list offset onto the thumb's travel. For example, with
        // trackHeight 100, 10 visible rows and 40 total rows, thumbHeight is 25, thumbTravel 75
        // and maxOffset 30, so listOffset 15 puts the thumb at trackY + 37.
        int thumbY = trackY + (thumbTravel * this.listOffset) / maxOffset;
        return new ScrollBarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maxOffset, thumbTravel);
    }

    private void updateListOffsetFromThumbTop(double mouseY, ScrollBarMetrics metrics) {
        // No metrics, nothing to scroll, or a thumb that fills the track all reset the list to the
        // top. This also avoids dividing by a zero thumbTravel.
        if (metrics == null || metrics.maxOffset() <= 0 || metrics.thumbTravel() <= 0) {
            this.listOffset = 0;
            return;
        }
        // Map the clamped thumb position back onto a list offset.
        double clampedThumbY = Math.max(metrics.trackY(), Math.min(mouseY, metrics.trackY() + metrics.thumbTravel()));
        double topOffset = clampedThumbY - metrics.trackY();
        // This inverts the mapping in scrollBarMetrics. With thumbTravel 75 and maxOffset 30, a
        // thumb 37.5 pixels below trackY rounds to offset 15.
        int newOffset = (int) Math.round(topOffset * metrics.maxOffset() / metrics.thumbTravel());
        this.listOffset = Math.max(0, Math.min(newOffset, metrics.maxOffset()));
    }

    private void syncActionRowLayout() {
        Layout layout = this.layout();
        PreviewPaneMetrics metrics = this.previewPaneMetrics(layout);

        if (this.searchBox != null) {
            this.searchBox.setX(this.searchFieldX(layout));
            this.searchBox.setY(layout.searchRowY() + 2);
            this.searchBox.setWidth(this.searchFieldWidth(layout));
            this.searchBox.setHeight(16);
        }
        if (this.searchScopeButton != null) {
            this.searchScopeButton.setX(this.searchScopeButtonX(layout));
            this.searchScopeButton.setY(layout.searchRowY());
            this.searchScopeButton.setWidth(20);
            this.searchScopeButton.setHeight(20);
        }
        int socialButtonY = layout.previewY() + 4;
        int previewRight = layout.previewX() + layout.previewWidth() - 10;
        boolean manualRefreshVisible = this.canShowManualRefreshButton();
        // With the manual refresh button visible, the source button moves one 20-pixel button plus
        // a 4-pixel gap further left.
        int socialButtonX = manualRefreshVisible ? previewRight - 20 - 4 - 20 : previewRight - 20;
        if (this.animationSettingsButton != null) {
            this.animationSettingsButton.setX(previewRight - 20);
            this.animationSettingsButton.setY(socialButtonY);
            this.animationSettingsButton.setWidth(20);
            this.animationSettingsButton.setHeight(20);
        }

        if (this.sourceButton != null) {
            this.sourceButton.setX(socialButtonX);
            this.sourceButton.setY(socialButtonY);
            this.sourceButton.setWidth(20);
            this.sourceButton.setHeight(20);
        }
        if (this.categoryButton != null || this.sortButton != null) {
            FilterRowLayout filterLayout = this.filterRowLayout(layout);
            if (this.categoryButton != null) {
                this.categoryButton.setX(filterLayout.categoryX());
                this.categoryButton.setY(filterLayout.y());
                this.categoryButton.setWidth(filterLayout.categoryWidth());
                this.categoryButton.setHeight(20);
            }
            if (this.sortButton != null) {
                this.sortButton.setX(filterLayout.sortX());
                this.sortButton.setY(filterLayout.y());
                this.sortButton.setWidth(filterLayout.sortWidth());
                this.sortButton.setHeight(20);
            }
        }
        if (this.openSourceLinkButton != null) {
            this.openSourceLinkButton.setWidth(this.sourceOpenButtonWidth());
            this.openSourceLinkButton.setHeight(20);
        }
        if (this.usernameBox != null && this.useUsernameButton != null) {
            this.usernameBox.setX(metrics.usernameInputX());
            this.usernameBox.setY(metrics.usernameInputY());
            this.usernameBox.setWidth(metrics.usernameInputWidth());
            this.usernameBox.setHeight(20);
            this.useUsernameButton.setX(metrics.usernameButtonX());
            this.useUsernameButton.setY(metrics.usernameButtonY());
            this.useUsernameButton.setWidth(metrics.usernameButtonWidth());
            this.useUsernameButton.setHeight(20);
        }
        if (this.actionButton != null) {
            // The action button is at least 136 pixels wide and centred in the results column,
            // with a left margin of at least 12 pixels.
            int actionButtonWidth = Math.max(136, layout.resultsWidth() - 32);
            int actionX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - actionButtonWidth) / 2);
            int actionY = this.primaryActionButtonY(layout);
            this.actionButton.setX(actionX);
            this.actionButton.setY(actionY);
            this.actionButton.setWidth(actionButtonWidth);
            this.actionButton.setHeight(20);
        }
        if (this.previousPageButton != null && this.nextPageButton != null) {
            int navRowY = this.resultsNavRowY(layout);
            // Nav content width is clamped to 112–146 pixels. At resultsWidth 200 it is 128,
            // centred 36 pixels in, with the arrows at x + 9 and x + 171.
            int navButtonWidth = Math.max(112, Math.min(146, layout.resultsWidth() - 72));
            int navContentX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - navButtonWidth) / 2);
            this.previousPageButton.setX(navContentX - 20 - 7);
            this.previousPageButton.setY(navRowY);
            this.previousPageButton.setWidth(20);
            this.previousPageButton.setHeight(20);
            this.nextPageButton.setX(navContentX + navButtonWidth + 7);
            this.nextPageButton.setY(navRowY);
            this.nextPageButton.setWidth(20);
            this.nextPageButton.setHeight(20);
        }
        // The open and close rotator buttons take the same slot between the page arrows. Only the
        // one matching rotatorOpen is repositioned.
        if (this.openRotatorButton != null && !this.rotatorOpen) {
            int navButtonWidth = Math.max(112, Math.min(146, layout.resultsWidth() - 72));
            int navContentX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - navButtonWidth) / 2);
            this.openRotatorButton.setX(navContentX);
            this.openRotatorButton.setY(this.resultsNavRowY(layout));
            this.openRotatorButton.setWidth(navButtonWidth);
            this.openRotatorButton.setHeight(20);
        }

        if (this.closeRotatorButton != null && this.rotatorOpen) {
            int navButtonWidth = Math.max(112, Math.min(146, layout.resultsWidth() - 72));
            int navContentX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - navButtonWidth) / 2);
            this.closeRotatorButton.setX(navContentX);
            this.closeRotatorButton.setY(this.resultsNavRowY(layout));
            this.closeRotatorButton.setWidth(navButtonWidth);
            this.closeRotatorButton.setHeight(20);
        }
    }

    private int primaryActionButtonY(Layout layout) {
        return this.resultsActionRowY(layout);
    }

    private int sourceOpenButtonWidth() {
        // The width follows the arrow glyph's width times 2.2, plus 4 pixels. An 8-pixel glyph
        // gives ceil(17.6) + 4 = 22, and the result never drops below 16.
        return Math.max(16, Mth.ceil(this.font.width("\u2197") * 2.2F) + 4);
    }

    private int searchScopeButtonX(Layout layout) {
        return this.searchRowLeft(layout);
    }

    private int searchFieldX(Layout layout) {
        return this.searchScopeButtonX(layout) + 20 + 4;
    }

    private int searchFieldWidth(Layout layout) {
        // The search field keeps at least 72 pixels even if that overruns the right edge of the
        // row.
        return Math.max(72, this.searchRowRight(layout) - this.searchFieldX(layout));
    }

    private int searchRowLeft(Layout layout) {
        return layout.resultsX() + 8;
    }

    private int searchRowRight(Layout layout) {
        return layout.resultsX() + layout.resultsWidth() - 8;
    }

    private void openAnimationSettings() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.setScreen(new HeadBrowserSettingsScreen(this));
        }
    }

    /**
     * Settings are reloaded before updateControls so the refreshed controls see the saved values.
     */
    void handleAnimationSettingsSaved() {
        ReheadedAnimationSettings.reload();
        this.updateControls();
    }

    private FilterRowLayout filterRowLayout(Layout layout) {
        int x = this.searchRowLeft(layout);
        int y = layout.buttonRowY();
        int fullWidth = Math.max(96, Math.max(96, this.searchRowRight(layout) - x) - 4);
        // Full width is forced even so both filter buttons get the same width. A remaining width
        // of 201 gives fullWidth 196, two 98-pixel buttons, and sortX = x + 102.
        if ((fullWidth & 1) != 0) {
            fullWidth--;
        }
        // Each half is at least 96 pixels, so on a narrow panel the row may extend past
        // searchRowRight.
        int halfWidth = Math.max(96, fullWidth / 2);
        int sortX = x + halfWidth + 4;
        return new FilterRowLayout(x, y, halfWidth, sortX, halfWidth);
    }

    private int resultsFooterHeight() {
        return 57;
    }

    /**
     * The nav row sits 6 pixels below the top of the 57-pixel footer. With resultsY 40 and
     * resultsHeight 200 it is at 189, and the action row is 25 pixels lower at 214.
     */
    private int resultsNavRowY(Layout layout) {
        return layout.resultsY() + layout.resultsHeight() - this.resultsFooterHeight() + 6;
    }

    private int resultsActionRowY(Layout layout) {
        return this.resultsNavRowY(layout) + 20 + 5;
    }

    private Button softButton(Component label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new SoftUiButton(x, y, width, height, label, onPress);
    }

    private Button headerIconButton(Component label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new HeaderIconButton(x, y, width, height, label, onPress);
    }

    private Button dropdownIconButton(Component label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new DropdownIconButton(x, y, width, height, label, onPress);
    }

    private Button emphasisButton(Component label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new EmphasisUiButton(x, y, width, height, label, onPress);
    }

    private Button sourceIconButton(Component label, Button.OnPress onPress, int x, int y, int width, int height) {
        return new SourceIconButton(x, y, width, height, label, onPress);
    }
}
