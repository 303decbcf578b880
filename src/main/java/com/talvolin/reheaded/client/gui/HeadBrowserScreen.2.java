package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.catalog.CatalogHeadSource;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {

    private enum ActiveDropdown {
        NONE,
        CATEGORY,
        SEARCH_SCOPE,
        SORT
    }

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
    private String searchText = "";
    private String pendingSearchText = "";
    private String customUsernameText = "";
    private String statusText = "Loading Minecraft-Heads API...";
    private CatalogHeadSource activeCatalogSource = CatalogHeadSource.CUSTOM_HEADS;
    private HeadCategory activeCategory;
    private HeadSearchScope searchScope = HeadSearchScope.NAMES_FIRST;
    private SortMode sortMode = SortMode.ID_DESCENDING;
    private int pageIndex;
    private int listOffset;
    private boolean draggingResultsScrollBar;
    private double resultsScrollDragOffsetY;
    private int pageRequestToken;
    /**
     * The -1 start values differ from any non-negative reading, so the first tick always records
     * the current state.
     */
    private int lastObservedCatalogLoadedPages = -1;
    private long lastObservedManualRefreshCooldownSeconds = -1L;
    private long lastObservedRefreshEstimateSecondsRemaining = -1L;
    private boolean lastObservedRefreshEstimateReady;
    private boolean lastObservedRefreshSyncInProgress;
    private long pendingSearchApplyAtMillis = -1L;
    private long lastBackgroundRefreshRequestAtMillis;
    private boolean backgroundRefreshPending;
    private boolean loadingPage;
    private boolean loadingSelection;
    private boolean rotatorOpen;
    private boolean showingFallback;
    private boolean selectedEntryExplicit;
    /**
     * An empty placeholder page until the first load result arrives.
     */
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadEntry selectedEntry;
    private HeadSelectionData customUsernameSelection;
    private boolean playerLookupSelected;
    private HeadSelectionData rotatedSelection;
    private ItemStack previewStack = ItemStack.EMPTY;
    private ActiveDropdown activeDropdown = ActiveDropdown.NONE;
    @Override
    public void removed() {
        // Preview renderers are closed before the superclass teardown runs.
        closePreviewRenderers();
        super.removed();
    }



    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While a manual refresh locks the screen, every key except Escape (GLFW 256) is
        // swallowed, so the screen can still be closed.
        if (isManualRefreshInteractionLocked() && event.key() != 256) {
            return true;
        }
        if (this.activeDropdown != ActiveDropdown.NONE && event.key() == 256) {
            this.activeDropdown = ActiveDropdown.NONE;
            return true;
        }
        // GLFW 257 is Enter and 335 is keypad Enter; either one in the search box applies the
        // search at once instead of waiting for the delay.
        if ((event.key() == 257 || event.key() == 335) && this.searchBox != null && this.searchBox.isFocused()) {
            applyPendingSearch();
            return true;
        }
        if ((event.key() == 257 || event.key() == 335) && this.usernameBox != null && this.usernameBox.isFocused()) {
            activateCustomUsernameSelection();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        CanvasTransform transform = canvasTransform();
        MouseButtonEvent transformed = transformMouseEvent(event, transform);
        if (isManualRefreshInteractionLocked()) {
            return true;
        }
        if (this.activeDropdown != ActiveDropdown.NONE) {
            // With a dropdown open, a left click goes to the dropdown. Any other button just
            // closes it, and the click is consumed either way.
            if (transformed.button() == 0) {
                return handleDropdownClick(transformed.x(), transformed.y());
            }
            this.activeDropdown = ActiveDropdown.NONE;
            return true;
        }
        // Widgets receive the canvas-space event, so their hit tests match the scaled layout they
        // were drawn in.
        if (super.mouseClicked(transformed, doubleClick)) {
            return true;
        }
        if (transformed.button() != 0) {
            return false;
        }
        ScrollBarMetrics scrollBar = scrollBarMetrics();
        if (scrollBar != null && scrollBar.containsTrack(transformed.x(), transformed.y())) {
            this.draggingResultsScrollBar = true;
            // A press on the thumb keeps the grab point under the cursor. A press elsewhere on the
            // track centres the thumb on the cursor; for a 20 px thumb the offset is 10.
            this.resultsScrollDragOffsetY = scrollBar.containsThumb(transformed.x(), transformed.y())
                    ? transformed.y() - scrollBar.thumbY()
                    : scrollBar.thumbHeight() / 2.0D;
            updateListOffsetFromThumbTop(transformed.y() - this.resultsScrollDragOffsetY, scrollBar);
            return true;
        }
        int clickedIndex = rowIndexAt(transformed.x(), transformed.y());
        if (clickedIndex >= 0) {
            List<HeadEntry> entries = visibleEntries();
            if (clickedIndex < entries.size()) {
                HeadEntry clickedEntry = entries.get(clickedIndex);
                if (isPlayerLookupEntry(clickedEntry)) {
                    selectPlayerLookupResult(true);
                } else {
                    selectEntry(clickedEntry, true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        CanvasTransform transform = canvasTransform();
        MouseButtonEvent transformed = transformMouseEvent(event, transform);
        if (isManualRefreshInteractionLocked()) {
            return true;
        }
        if (this.activeDropdown != ActiveDropdown.NONE) {
            return true;
        }
        // Releasing the left button ends a scroll-bar drag and resets the grab offset.
        if (transformed.button() == 0 && this.draggingResultsScrollBar) {
            this.draggingResultsScrollBar = false;
            this.resultsScrollDragOffsetY = 0.0D;
            return true;
        }
        return super.mouseReleased(transformed);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        CanvasTransform transform = canvasTransform();
        MouseButtonEvent transformed = transformMouseEvent(event, transform);
        if (isManualRefreshInteractionLocked()) {
            return true;
        }
        if (this.activeDropdown != ActiveDropdown.NONE) {
            return true;
        }
        if (transformed.button() == 0 && this.draggingResultsScrollBar) {
            ScrollBarMetrics scrollBar = scrollBarMetrics();
            // The scroll bar can vanish during a drag when the results shrink, so the drag ends
            // instead of using stale metrics.
            if (scrollBar == null) {
                this.draggingResultsScrollBar = false;
                this.resultsScrollDragOffsetY = 0.0D;
                return false;
            }
            updateListOffsetFromThumbTop(transformed.y() - this.resultsScrollDragOffsetY, scrollBar);
            return true;
        }
        // Drag deltas are scaled into canvas units to match the transformed position.
        return super.mouseDragged(transformed, transform.screenDeltaToCanvas(deltaX), transform.screenDeltaToCanvas(deltaY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        CanvasTransform transform = canvasTransform();
        double scaledMouseX = transform.screenToCanvasX(mouseX);
        double scaledMouseY = transform.screenToCanvasY(mouseY);
        if (isManualRefreshInteractionLocked()) {
            return true;
        }
        if (this.activeDropdown != ActiveDropdown.NONE) {
            return true;
        }
        if (canScrollList() && isWithinResultsList(scaledMouseX, scaledMouseY)) {
            // Scrolling moves one row per wheel step and stays within 0..maxOffset. For example,
            // 50 results with 12 visible rows gives a maxOffset of 38.
            int maxOffset = Math.max(0, resultEntries().size() - visibleRowCount());
            int nextOffset = this.listOffset;
            if (scrollY < 0.0D) {
                nextOffset = Math.min(maxOffset, this.listOffset + 1);
            } else if (scrollY > 0.0D) {
                nextOffset = Math.max(0, this.listOffset - 1);
            }

            // If the offset could not move (already at an end), the event falls through to the
            // widgets.
            if (nextOffset != this.listOffset) {
                this.listOffset = nextOffset;
                return true;
            }
        }
        return super.mouseScrolled(scaledMouseX, scaledMouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CanvasTransform transform = canvasTransform();
        int canvasMouseX = transform.screenToCanvasX(mouseX);
        int canvasMouseY = transform.screenToCanvasY(mouseY);
        Layout layout = layout();
        // The result count may have shrunk since the last frame, so the offset is clamped before
        // anything is drawn.
        clampListOffset();

        // This gradient is drawn before the canvas transform so it fills the whole window.
        // Everything after pushMatrix is in scaled canvas space.
        graphics.fillGradient(0, 0, this.width, this.height, -485880043, -300935135);

        graphics.pose().pushMatrix();
        graphics.pose().translate(transform.translateX(), transform.translateY());
        graphics.pose().scale(transform.scale(), transform.scale());

        graphics.fillGradient(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), -300539604, -384821730);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 2, -663837233);
        // A 1 px highlight line is drawn over the 2 px top band.
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 1, 681038079);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + 1, layout.panelY() + layout.panelHeight(), 1045127023);
        graphics.fill(layout.panelX() + layout.panelWidth() - 1, layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), 1045127023);
        graphics.fill(layout.panelX(), layout.panelY() + layout.panelHeight() - 1, layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), 1045127023);

        drawPanel(graphics, layout.resultsX(), layout.resultsY(), layout.resultsWidth(), layout.resultsHeight());
        drawPanel(graphics, layout.previewX(), layout.previewY(), layout.previewWidth(), layout.previewHeight());

        renderHeader(graphics, layout);
        renderResults(graphics, layout, canvasMouseX, canvasMouseY);
        if (this.rotatorOpen) {
            renderRotatorPanel(graphics, layout);
        } else {
            renderPreview(graphics, layout);
        }
        renderFooter(graphics, layout);
        // While a dropdown is open, widgets get a far off-canvas cursor position, so nothing under
        // the dropdown draws a hover state.
        super.extractRenderState(graphics,
                this.activeDropdown == ActiveDropdown.NONE ? canvasMouseX : -0x20000000,
                this.activeDropdown == ActiveDropdown.NONE ? canvasMouseY : -0x20000000,
                partialTick);
        renderDropdown(graphics, canvasMouseX, canvasMouseY);
        renderManualRefreshOverlay(graphics, layout);
        graphics.pose().popMatrix();

        // The tooltip is placed after popMatrix, using the raw screen mouse position offset by
        // 10/8 px, so it is not scaled with the canvas.
        Component tooltip = hoveredTooltip(canvasMouseX, canvasMouseY);
        if (tooltip != null) {
            graphics.setTooltipForNextFrame(this.font, tooltip, mouseX + 10, mouseY + 8);
        }
    }

    @Override
    public void tick() {
        super.tick();
        syncManualRefreshInteractionLock();
        updateBackgroundCatalogStatus();
        syncDynamicRefreshUi();
        long now = System.currentTimeMillis();
        // A delayed search runs only once its deadline has passed, the text really differs and the
        // screen is not locked. A deadline of -1 means nothing is scheduled.
        if (this.pendingSearchApplyAtMillis > 0L
                && now >= this.pendingSearchApplyAtMillis
                && !this.pendingSearchText.equals(this.searchText)
                && !isManualRefreshInteractionLocked()) {
            applyPendingSearch();
        }
        int loadedPages = ReheadedClient.HEAD_CATALOG.snapshotLoadedPages();
        // Any change in the snapshot's loaded page count marks the custom-heads list for a
        // refresh. The -1 start value makes the first tick record the count.
        if (loadedPages != this.lastObservedCatalogLoadedPages) {
            this.lastObservedCatalogLoadedPages = loadedPages;
            if (this.activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()) {
                this.backgroundRefreshPending = true;
            }
        }
        // Background reloads are limited to one per 650 ms and are skipped while a page load is
        // running. The pending flag stays set until a request actually fires.
        if (this.backgroundRefreshPending
                && !this.loadingPage
                && !isManualRefreshInteractionLocked()
                && this.activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS
                && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()
                && now - this.lastBackgroundRefreshRequestAtMillis >= 650L) {
            this.backgroundRefreshPending = false;
            this.lastBackgroundRefreshRequestAtMillis = now;
            // Passing true keeps the current scroll position and selection while new snapshot
            // pages stream in.
            requestPage(true);
        }
    }

    private void syncDynamicRefreshUi() {
        boolean refreshing = ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() || ReheadedClient.clientCatalogRefreshInProgress();
        boolean refreshEstimateReady = refreshing && ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady();
        long refreshEstimateSeconds = refreshEstimateReady ? estimatedRefreshSecondsRemaining() : -1L;
        long manualRefreshCooldownSeconds = ReheadedClient.manualCatalogRefreshCooldownRemainingSeconds();
        // Labels and controls are touched only when one of the observed refresh values changes,
        // not on every tick.
        if (refreshing == this.lastObservedRefreshSyncInProgress
                && refreshEstimateReady == this.lastObservedRefreshEstimateReady
                && refreshEstimateSeconds == this.lastObservedRefreshEstimateSecondsRemaining
                && manualRefreshCooldownSeconds == this.lastObservedManualRefreshCooldownSeconds) {
            return;
        }
        this.lastObservedRefreshSyncInProgress = refreshing;
        this.lastObservedRefreshEstimateReady = refreshEstimateReady;
        this.lastObservedRefreshEstimateSecondsRemaining = refreshEstimateSeconds;
        this.lastObservedManualRefreshCooldownSeconds = manualRefreshCooldownSeconds;
        // Only status messages that the refresh itself wrote (matched by prefix) are rewritten
        // here, so unrelated messages survive.
        if (refreshing && this.statusText.startsWith("Refreshing catalog...")) {
            this.statusText = manualRefreshStatusText();
        } else if (this.statusText.startsWith("Refresh available again in ")) {
            // Once the cooldown reaches zero, the cooldown message is cleared to an empty string.
            this.statusText = manualRefreshCooldownSeconds > 0L ? manualRefreshCooldownStatusText() : "";
        }
        updateControls();
    }
    private void requestPage() {
        requestPage(false);
    }

    private void requestPage(boolean preserveSelection) {
        // Until the first custom-heads snapshot exists, no load is started and an empty page with
        // a waiting message is shown.
        if (isWaitingForInitialCustomHeadSnapshot()) {
            this.loadingPage = false;
            this.loadingSelection = false;
            this.showingFallback = false;
            this.currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
            // A player lookup or a rotated selection does not depend on the page, so its preview
            // is kept.
            if (!this.playerLookupSelected && !hasActiveRotatedSelection()) {
                this.previewStack = ItemStack.EMPTY;
            }
            this.statusText = initialSnapshotStatusText();
            updateControls();
            return;
        }
        // The token is bumped before the immediate snapshot check, so even a page served
        // synchronously still voids any asynchronous load already in flight.
        int requestToken = ++this.pageRequestToken;
        HeadCatalogPage snapshotPage = ReheadedClient.HEAD_CATALOG.tryLoadPageImmediately(
                this.searchText,
                this.activeCategory,
                this.activeCatalogSource,
                this.searchScope,
                catalogSort(),
                this.pageIndex
        );
        // A snapshot hit is applied synchronously with no loading state.
        if (snapshotPage != null) {
            this.loadingPage = false;
            this.loadingSelection = false;
            this.showingFallback = false;
            updateBackgroundCatalogStatus();
            applyPage(snapshotPage, preserveSelection);
            return;
        }

        this.loadingPage = true;
        this.loadingSelection = false;
        this.showingFallback = false;
        this.statusText = "Loading " + this.activeCatalogSource.label().toLowerCase(Locale.ROOT) + "...";
        if (!this.playerLookupSelected && !hasActiveRotatedSelection()) {
            this.previewStack = ItemStack.EMPTY;
        }
        updateControls();

        ReheadedClient.HEAD_CATALOG.loadPage(this.searchText, this.activeCategory, this.activeCatalogSource, this.searchScope, catalogSort(), this.pageIndex)
                .whenComplete((loadedPage, throwable) -> Minecraft.getInstance().execute(() -> {
                    // Each request bumps pageRequestToken, so an older load that finishes after a
                    // newer request sees a different token and is dropped instead of overwriting
                    // the newer page.
                    if (requestToken != this.pageRequestToken) {
                        return;
                    }
                    if (throwable != null) {
                        applyFallbackPage(throwable);
                        return;
                    }
                    this.loadingPage = false;
                    this.showingFallback = false;
                    updateBackgroundCatalogStatus();
                    applyPage(loadedPage, preserveSelection);
                }));
    }

    private void applyFallbackPage(Throwable throwable) {
        this.loadingPage = false;
        this.showingFallback = true;
        this.statusText = "API unavailable, showing bundled sample heads";
        ReheadedMod.LOGGER.warn("Catalog API load failed for {}", this.activeCatalogSource.cacheKey(), throwable);
        // The fallback reads the bundled catalog at 24 entries per page and always resets the
        // selection.
        applyPage(ReheadedMod.HEAD_CATALOG.page(this.searchText, this.activeCategory, this.pageIndex, 24, false, this.searchScope, catalogSort()), false);
    }

    private void applyPage(HeadCatalogPage page, boolean preserveSelection) {
        this.currentPage = page;
        invalidateEntryCaches();
        // The page number reported by the returned page replaces the requested index.
        this.pageIndex = this.currentPage.pageNumber();
        if (!preserveSelection) {
            // A fresh result set scrolls back to the top, while background refreshes keep the
            // user's position.
            this.listOffset = 0;
        }
        syncSelection(preserveSelection);
        clearTransientStatusIfReady();
    }

    private void syncSelection(boolean preserveSelection) {
        List<HeadEntry> entries = filteredCurrentPageEntries();
        clampListOffset();
        if (entries.isEmpty()) {
            // An empty page does not clear a player-lookup selection, because it does not come
            // from the page.
            if (!this.playerLookupSelected) {
                this.selectedEntry = null;
                this.selectedEntryExplicit = false;
            }
        } else {
            // A selection that is still present on the page is kept. Otherwise the first visible
            // non-lookup row is chosen, or the first entry if no such row is visible.
            boolean selectedStillExists = this.selectedEntry != null && entries.stream().anyMatch(entry -> sameEntry(entry, this.selectedEntry));
            List<HeadEntry> visibleSelectable = visibleEntries().stream()
                    .filter(entry -> !isPlayerLookupEntry(entry))
                    .toList();
            if (!selectedStillExists) {
                this.selectedEntry = visibleSelectable.isEmpty() ? entries.get(0) : visibleSelectable.get(0);
                this.selectedEntryExplicit = false;
            } else if (!preserveSelection && !visibleSelectable.isEmpty()) {
                this.selectedEntry = visibleSelectable.get(0);
                this.selectedEntryExplicit = false;
            }
        }

        // Preview priority is player lookup first, then rotated selection, then the catalog entry.
        // Only the last one needs a details request.
        if (this.playerLookupSelected && this.customUsernameSelection != null) {
            this.previewStack = createPreviewStack(this.customUsernameSelection);
            this.loadingSelection = false;
            clearTransientStatusIfReady();
            updateControls();
            return;
        }

        if (hasActiveRotatedSelection()) {
            this.previewStack = createPreviewStack(this.rotatedSelection);
            this.loadingSelection = false;
            clearTransientStatusIfReady();
            updateControls();
            return;
        }

        if (entries.isEmpty()) {
            this.previewStack = ItemStack.EMPTY;
            this.loadingSelection = false;
            clearTransientStatusIfReady();
            updateControls();
            return;
        }

        updateControls();
        requestSelectedEntryDetails();
    }

    private void updateControls() {
        syncActionRowLayout();
        boolean refreshLocked = isManualRefreshInteractionLocked();
        boolean refreshOnCooldown = ReheadedClient.manualCatalogRefreshOnCooldown();
        // The source link appears only outside the rotator and only when the current entry has a
        // non-blank page URL.
        boolean sourceLinkVisible = !this.rotatorOpen && !currentSourcePageUrl().isBlank();
        if (this.openSourceLinkButton != null) {
            this.openSourceLinkButton.visible = sourceLinkVisible;
            this.openSourceLinkButton.active = sourceLinkVisible && !refreshLocked;
        }
        if (this.sourceButton != null) {
            boolean refreshButtonVisible = canShowManualRefreshButton();
            this.sourceButton.visible = refreshButtonVisible;
            this.sourceButton.active = refreshButtonVisible && !this.loadingPage && !refreshLocked && !refreshOnCooldown;
            this.sourceButton.setMessage(Component.literal("\u27F3"));
        }
        if (this.categoryButton != null) {
            this.categoryButton.active = !this.loadingPage && !refreshLocked;
            this.categoryButton.setMessage(Component.literal(categoryLabel()));
        }
        if (this.searchScopeButton != null) {
            this.searchScopeButton.active = !refreshLocked;
            this.searchScopeButton.setMessage(Component.literal("\u25BC"));
        }
        if (this.animationSettingsButton != null) {
            this.animationSettingsButton.visible = true;
            this.animationSettingsButton.active = !refreshLocked;
        }
        if (this.sortButton != null) {
            this.sortButton.active = !refreshLocked;
            this.sortButton.setMessage(Component.literal(this.sortMode.buttonLabel()));
        }
        if (this.previousPageButton != null) {
            this.previousPageButton.active = !this.loadingPage && !refreshLocked && this.pageIndex > 0;
        }
        if (this.nextPageButton != null) {
            // Next is enabled only while another page exists. With 3 total pages, index 2 disables
            // it.
            this.nextPageButton.active = !this.loadingPage && !refreshLocked && this.pageIndex + 1 < this.currentPage.totalPages();
        }

        if (this.openRotatorButton != null) {
            this.openRotatorButton.visible = !this.rotatorOpen;
            this.openRotatorButton.active = !this.rotatorOpen && !refreshLocked;
        }
        if (this.actionButton != null) {
            this.actionButton.visible = true;
            // The action button needs no load in progress, no lock, and a selection that is both
            // ready and requestable.
            this.actionButton.active = !this.loadingPage && !this.loadingSelection && !refreshLocked && activeSelectionReadyForAction() && canRequestSelection();
            this.actionButton.setMessage(Component.literal(primaryActionLabel()));
        }
        if (this.usernameBox != null) {
            this.usernameBox.visible = true;
            this.usernameBox.active = !refreshLocked;
        }
        if (this.useUsernameButton != null) {
            this.useUsernameButton.visible = true;
            this.useUsernameButton.active = !refreshLocked && HeadSelectionData.isValidPlayerUsername(this.customUsernameText);
        }
        syncRotatorControls();
    }

    /**
     * Computed positions and sizes for one frame, all in canvas coordinates.
     */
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

    /**
     * thumbTravel is the track height left over after the thumb, which maps onto offsets
     * 0..maxOffset.
     */
    private record ScrollBarMetrics(
            int trackX,
            int trackY,
            int trackHeight,
            int thumbY,
            int thumbHeight,
            int maxOffset,
            int thumbTravel
    ) {
        private boolean containsTrack(double x, double y) {
            // The hit area runs 2 px left to 6 px right of trackX, inclusive on every edge, so it
            // is wider than the drawn track.
            return x >= this.trackX - 2 && x <= this.trackX + 6
                    && y >= this.trackY && y <= this.trackY + this.trackHeight;
        }

        private boolean containsThumb(double x, double y) {
            return x >= this.trackX - 2 && x <= this.trackX + 6
                    && y >= this.thumbY && y <= this.thumbY + this.thumbHeight;
        }
    }
}
