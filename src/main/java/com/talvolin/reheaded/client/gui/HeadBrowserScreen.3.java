package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.catalog.CatalogHeadSource;
import com.talvolin.reheaded.gameplay.HeadSelectionData;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Head catalog browser with search, a category, search-scope and sort dropdown each, paging, a
 * preview panel and manual catalog refresh. Each dropdown's option order is set in
 * dropdownMetrics, and the select*Option methods index by that same order.
 */
public final class HeadBrowserScreen extends Screen {
    private EditBox searchBox;
    private EditBox usernameBox;
    private Button openSourceLinkButton;
    private Button animationSettingsButton;
    private Button sourceButton;
    private Button categoryButton;
    private Button searchScopeButton;
    private Button sortButton;

    private String searchText = "";
    private String pendingSearchText = "";
    private String statusText = "Loading Minecraft-Heads API...";
    private CatalogHeadSource activeCatalogSource = CatalogHeadSource.CUSTOM_HEADS;
    private HeadCategory activeCategory;
    private HeadSearchScope searchScope = HeadSearchScope.NAMES_FIRST;
    private SortMode sortMode = SortMode.ID_DESCENDING;
    private int pageIndex;
    private int listOffset;
    private boolean draggingResultsScrollBar;
    private double resultsScrollDragOffsetY;
    private int detailRequestToken;
    /**
     * A value of -1 means no debounced search is waiting. Otherwise it holds the wall-clock time
     * in milliseconds at which pendingSearchText gets applied.
     */
    private long pendingSearchApplyAtMillis = -1L;
    private boolean backgroundRefreshPending;
    private boolean loadingSelection;
    private boolean manualRefreshInteractionLock;
    private boolean showingFallback;

    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadEntry selectedEntry;
    private ItemStack previewStack = ItemStack.EMPTY;
    private ActiveDropdown activeDropdown = ActiveDropdown.NONE;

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

    private record DropdownMetrics(
            ActiveDropdown dropdown,
            int x,
            int y,
            int width,
            int optionHeight,
            List<String> labels,
            int selectedIndex
    ) {
        private int height() {
            return labels.size() * optionHeight;
        }

        private boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive here, so a point exactly on the right or bottom border
            // still counts as inside. tooltipForButton excludes those edges.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height();
        }

        private int optionIndex(double mouseY) {
            if (mouseY < y || mouseY > y + height()) {
                return -1;
            }
            // The cast truncates, which is never negative because mouseY >= y. The clamp handles
            // the inclusive bottom edge. With y=100, optionHeight=18 and 3 labels, mouseY=154
            // gives 54/18 = 3, which is clamped to 2.
            return Math.max(0, Math.min(labels.size() - 1, ((int) mouseY - y) / optionHeight));
        }

        private int optionY(int index) {
            return y + index * optionHeight;
        }
    }

    private enum ActiveDropdown {
        NONE,
        CATEGORY,
        SEARCH_SCOPE,
        SORT
    }

    private enum SortMode {
        ID_DESCENDING("ID (descending)"),
        ID_ASCENDING("ID (ascending)"),
        NAME_DESCENDING("Name (descending)"),
        NAME_ASCENDING("Name (ascending)");

        private final String buttonLabel;

        SortMode(String buttonLabel) {
            this.buttonLabel = buttonLabel;
        }

        private String buttonLabel() {
            return buttonLabel;
        }
    }

    /**
     * The first button under the cursor wins, so when buttons overlap this order decides which
     * tooltip shows.
     */
    private @Nullable Component hoveredTooltip(int mouseX, int mouseY) {
        Component scopeTooltip = tooltipForButton(searchScopeButton, mouseX, mouseY, "Search Matches: " + searchScope.buttonLabel());
        if (scopeTooltip != null) {
            return scopeTooltip;
        }
        Component animationTooltip = tooltipForButton(animationSettingsButton, mouseX, mouseY, "Animation Settings");
        if (animationTooltip != null) {
            return animationTooltip;
        }
        Component linkTooltip = tooltipForButton(openSourceLinkButton, mouseX, mouseY, "Open Link");
        if (linkTooltip != null) {
            return linkTooltip;
        }
        return tooltipForButton(sourceButton, mouseX, mouseY, refreshButtonTooltipText());
    }

    private @Nullable Component tooltipForButton(@Nullable Button button, int mouseX, int mouseY, String text) {
        if (button == null || !button.visible) {
            return null;
        }
        // Bounds are half-open: a button at x=10 with width 20 covers 10 through 29.
        if (mouseX < button.getX() || mouseX >= button.getX() + button.getWidth()) {
            return null;
        }
        if (mouseY < button.getY() || mouseY >= button.getY() + button.getHeight()) {
            return null;
        }
        return Component.literal(text);
    }

    private void requestSelectedEntryDetails() {
        if (selectedEntry == null) {
            // An active rotated selection keeps its preview even when nothing is selected.
            if (!hasActiveRotatedSelection()) {
                previewStack = ItemStack.EMPTY;
            }
            loadingSelection = false;
            updateControls();
            return;
        }
        HeadSelectionData selection = selectionForEntry(selectedEntry);
        // Texture-value selections build their preview directly and skip the details request.
        if (selection.usesTextureValue()) {
            loadWebsiteHeadPreview(selectedEntry, selection, true);
            return;
        }
        // In fallback mode details are never requested. A tracked rotator source is failed at once
        // instead.
        if (showingFallback) {
            if (!hasActiveRotatedSelection()) {
                previewStack = ItemStack.EMPTY;
            }
            loadingSelection = false;
            if (shouldTrackRotatorSource(selectedEntry)) {
                failRotatorSource(selectedEntry, "This head is unavailable for the rotator right now.");
            }
            updateControls();
            return;
        }
        loadingSelection = true;
        previewStack = ItemStack.EMPTY;
        String requestedId = selectedEntry.internalId();
        // Every request takes a new token, so only the most recent request's callback can apply
        // its result.
        int requestToken = ++detailRequestToken;
        updateControls();
        // The completion may run off the client thread. All screen state is changed only inside
        // Minecraft.execute.
        ReheadedClient.HEAD_CATALOG.loadDetails(selectedEntry)
                .whenComplete((detailedEntry, error) -> Minecraft.getInstance().execute(() -> {
                    // Ignore responses for requests that were superseded or for a different selection.
                    if (requestToken != detailRequestToken || this.selectedEntry == null
                            || !this.selectedEntry.internalId().equals(requestedId)) {
                        return;
                    }
                    loadingSelection = false;
                    if (error == null && detailedEntry != null) {
                        this.selectedEntry = detailedEntry;
                        // The page row is swapped for the detailed entry so the list and the
                        // selection agree. The caches built from the old entry are then dropped.
                        currentPage = replaceEntry(currentPage, detailedEntry);
                        invalidateEntryCaches();
                        loadWebsiteHeadPreview(detailedEntry, selectionForEntry(detailedEntry), true);
                        return;
                    }
                    // Reached on an error or on a null result.
                    statusText = "Loaded page, but the selected preview failed";
                    if (shouldTrackRotatorSource(this.selectedEntry)) {
                        failRotatorSource(this.selectedEntry, "Couldn't load that head for the rotator.");
                    }
                    updateControls();
                }));
    }

    private void toggleDropdown(ActiveDropdown dropdown) {
        // Clicking the button of the open dropdown closes it. Clicking another button switches to
        // that dropdown.
        activeDropdown = activeDropdown == dropdown ? ActiveDropdown.NONE : dropdown;
    }

    private void openCurrentSourceLink() {
        String url = currentSourcePageUrl();
        if (url.isBlank()) {
            return;
        }
        ConfirmLinkScreen.confirmLinkNow(this, url);
    }

    private String currentSourcePageUrl() {
        HeadEntry entry = activeCatalogEntry();
        // A missing entry or a null URL yields "", which openCurrentSourceLink treats as nothing
        // to open.
        if (entry == null || entry.sourceUrl() == null) {
            return "";
        }
        return entry.sourceUrl().trim();
    }

    private void scheduleSearchUpdate(String text) {
        pendingSearchText = text == null ? "" : text;
        // Returning to the already-applied text cancels any pending apply.
        if (pendingSearchText.equals(searchText)) {
            pendingSearchApplyAtMillis = -1L;
            return;
        }
        // Debounce typing before the search is applied.
        pendingSearchApplyAtMillis = System.currentTimeMillis() + 300L;
    }

    private void applyPendingSearch() {
        // The deadline is cleared first so a pending search is applied only once.
        pendingSearchApplyAtMillis = -1L;
        if (pendingSearchText.equals(searchText)) {
            return;
        }
        searchText = pendingSearchText;
        // A new query starts again from the first page at the top of the list.
        pageIndex = 0;
        listOffset = 0;
        requestPage();
    }

    private boolean handleDropdownClick(double mouseX, double mouseY) {
        DropdownMetrics metrics = dropdownMetrics();
        if (metrics == null) {
            return false;
        }
        // A click outside the open dropdown only closes it.
        if (!metrics.contains(mouseX, mouseY)) {
            activeDropdown = ActiveDropdown.NONE;
            return true;
        }
        int optionIndex = metrics.optionIndex(mouseY);
        if (optionIndex < 0 || optionIndex >= metrics.labels().size()) {
            return true;
        }
        if (metrics.dropdown() == ActiveDropdown.CATEGORY) {
            selectCategoryOption(optionIndex);
        } else if (metrics.dropdown() == ActiveDropdown.SEARCH_SCOPE) {
            selectSearchScopeOption(optionIndex);
        } else if (metrics.dropdown() == ActiveDropdown.SORT) {
            selectSortOption(optionIndex);
        }
        activeDropdown = ActiveDropdown.NONE;
        return true;
    }

    private void selectCategoryOption(int index) {
        // Option 0 is "All categories".
        HeadCategory category = index == 0 ? null : HeadCategory.values()[index - 1];
        if (activeCategory == category) {
            return;
        }
        activeCategory = category;
        pageIndex = 0;
        requestPage();
    }

    private void selectSortOption(int index) {
        SortMode[] modes = SortMode.values();
        if (index < 0 || index >= modes.length) {
            return;
        }
        // The page is re-requested even when the same mode is picked again.
        sortMode = modes[index];
        pageIndex = 0;
        listOffset = 0;
        requestPage(true);
    }

    private void selectSearchScopeOption(int index) {
        HeadSearchScope[] scopes = HeadSearchScope.values();
        if (index < 0 || index >= scopes.length) {
            return;
        }
        HeadSearchScope scope = scopes[index];
        if (searchScope == scope) {
            return;
        }
        searchScope = scope;
        pageIndex = 0;
        listOffset = 0;
        requestPage();
    }

    private void renderDropdown(GuiGraphicsExtractor extractor, int mouseX, int mouseY) {
        DropdownMetrics metrics = dropdownMetrics();
        if (metrics == null) {
            return;
        }
        Layout layout = layout();
        // Covers the panel inside its 1 px border before the dropdown card is drawn on top.
        extractor.fill(layout.panelX() + 1, layout.panelY() + 1, layout.panelX() + layout.panelWidth() - 1,
                layout.panelY() + layout.panelHeight() - 1, 637534208);
        drawCard(extractor, metrics.x(), metrics.y(), metrics.width(), metrics.height(), -14734796, -15261912);
        for (int index = 0; index < metrics.labels().size(); index++) {
            int optionY = metrics.optionY(index);
            // optionIndex ignores x, so the contains check is needed to stop hovering beside the
            // list from highlighting a row.
            boolean hovered = metrics.optionIndex(mouseY) == index && metrics.contains(mouseX, mouseY);
            boolean selected = index == metrics.selectedIndex();
            // Selected takes precedence over hovered. A color of 0 means the row gets no highlight
            // fill.
            int highlightColor = selected ? -11835270 : hovered ? -12759717 : 0;
            if (highlightColor != 0) {
                extractor.fill(metrics.x() + 1, optionY, metrics.x() + metrics.width() - 1,
                        optionY + metrics.optionHeight(), highlightColor);
            }
            if (selected) {
                extractor.fill(metrics.x() + 1, optionY, metrics.x() + 3, optionY + metrics.optionHeight(), -8868650);
            }
            drawSnappedString(extractor, metrics.labels().get(index), metrics.x() + 8, optionY + 5, -3023643);
        }
    }

    private DropdownMetrics dropdownMetrics() {
        if (activeDropdown == ActiveDropdown.CATEGORY && categoryButton != null) {
            List<String> labels = new ArrayList<>();
            labels.add("All categories");
            for (HeadCategory category : HeadCategory.values()) {
                labels.add(category.displayName());
            }
            // Must stay in step with the "All categories" entry at label index 0.
            int selectedIndex = activeCategory == null ? 0 : activeCategory.ordinal() + 1;
            // Each dropdown opens 2 px below its button, is at least a fixed minimum width, and
            // has 18 px rows.
            return new DropdownMetrics(activeDropdown, categoryButton.getX(),
                    categoryButton.getY() + categoryButton.getHeight() + 2, Math.max(categoryButton.getWidth(), 168),
                    18, labels, selectedIndex);
        }
        if (activeDropdown == ActiveDropdown.SEARCH_SCOPE && searchScopeButton != null) {
            List<String> labels = new ArrayList<>();
            for (HeadSearchScope scope : HeadSearchScope.values()) {
                labels.add(scope.buttonLabel());
            }
            return new DropdownMetrics(activeDropdown, searchScopeButton.getX(),
                    searchScopeButton.getY() + searchScopeButton.getHeight() + 2,
                    Math.max(searchScopeButton.getWidth(), 150), 18, labels, searchScope.ordinal());
        }
        if (activeDropdown == ActiveDropdown.SORT && sortButton != null) {
            List<String> labels = new ArrayList<>();
            for (SortMode mode : SortMode.values()) {
                labels.add(mode.buttonLabel());
            }
            return new DropdownMetrics(activeDropdown, sortButton.getX(),
                    sortButton.getY() + sortButton.getHeight() + 2, Math.max(sortButton.getWidth(), 148), 18, labels,
                    sortMode.ordinal());
        }
        // Null means no dropdown is open or its button hasn't been created yet. Callers treat this
        // as nothing to draw or hit-test.
        return null;
    }

    private void toggleCatalogSource() {
        if (!canShowManualRefreshButton()) {
            return;
        }
        // Cooldown is checked here and again on Accept, because time passes while the dialog is
        // open.
        if (ReheadedClient.manualCatalogRefreshOnCooldown()) {
            statusText = manualRefreshCooldownStatusText();
            updateControls();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean usingRemoteServerCatalog = ReheadedClient.HEAD_CATALOG.usingRemoteServerCatalog();
        boolean syncInProgress = ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()
                || ReheadedClient.serverCatalogRefreshInProgress();
        // A running sync shows the time remaining. Otherwise the dialog shows the full estimated
        // duration.
        long estimatedSeconds = syncInProgress ? estimatedRefreshSecondsRemaining() : estimatedRefreshSeconds();
        MutableComponent title = Component.literal(syncInProgress
                ? usingRemoteServerCatalog ? "Server Catalog Sync In Progress" : "Local Catalog Sync In Progress"
                : usingRemoteServerCatalog ? "Refresh Server Catalog?" : "Refresh Local Catalog?");
        MutableComponent message = Component.literal(syncInProgress
                ? (usingRemoteServerCatalog
                ? "A server-backed custom-head catalog sync is already running in the background. "
                : "A local custom-head catalog sync is already running in the background. ")
                + (ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady()
                ? "Estimated " + ReheadedClient.formatEstimatedDuration(estimatedSeconds) + " remaining. "
                : "Time remaining is still being estimated. ")
                + "Accept to keep it running, or Deny to close this message."
                : usingRemoteServerCatalog
                ? "This will ask the server to refresh its shared custom-head catalog from the API so connected clients can browse the same synced data. Accept to proceed, or Deny to close this message."
                : "This will refresh this instance's local custom-head catalog from the API and merge in newly published heads. Estimated "
                + ReheadedClient.formatEstimatedDuration(estimatedSeconds)
                + " to finish. Accept to proceed, or Deny to close this message.");
        minecraft.setScreen(new ConfirmScreen(accepted -> {
            // This screen is restored before any state changes, so status text and controls update
            // on the visible screen.
            minecraft.setScreen(this);
            if (!accepted) {
                updateControls();
                return;
            }
            if (ReheadedClient.manualCatalogRefreshOnCooldown()) {
                statusText = manualRefreshCooldownStatusText();
                updateControls();
                return;
            }
            beginManualRefreshInteractionLock();
            // If a warmup is already running, the screen only locks and reports status without
            // starting another refresh.
            if (ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
                statusText = manualRefreshStatusText();
            } else {
                statusText = manualRefreshStatusText();
                // A false result releases the lock and shows the cooldown text instead.
                if (!ReheadedClient.refreshCatalogInBackground()) {
                    manualRefreshInteractionLock = false;
                    statusText = manualRefreshCooldownStatusText();
                }
            }
            updateControls();
        }, title, message, Component.literal("Accept"), Component.literal("Deny")));
    }

    private boolean canShowManualRefreshButton() {
        return ReheadedClient.canManuallyRefreshCatalog();
    }

    private boolean isWaitingForInitialCustomHeadSnapshot() {
        return activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS
                && ReheadedClient.HEAD_CATALOG.liveCatalogConfigured()
                && !ReheadedClient.HEAD_CATALOG.hasSnapshotEntries();
    }

    private String initialSnapshotStatusText() {
        if (ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() || ReheadedClient.serverCatalogRefreshInProgress()) {
            return "Preparing ReHeaded catalog... First sync usually takes 30 seconds to 2 minutes.";
        }
        return "ReHeaded catalog is not ready yet. Ask an operator to refresh the server snapshot or wait for a local cache refresh.";
    }

    private boolean isManualRefreshInteractionLocked() {
        // Interaction stays locked while any refresh or warmup runs, even one this screen didn't
        // start.
        return manualRefreshInteractionLock || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()
                || ReheadedClient.clientCatalogRefreshInProgress() || ReheadedClient.serverCatalogRefreshInProgress();
    }

    private void beginManualRefreshInteractionLock() {
        manualRefreshInteractionLock = true;
        ReheadedClient.markClientCatalogRefreshInProgress();
        // Drops pending searches, open dropdowns, scrollbar drags and text focus, so nothing
        // half-done carries across the lock.
        clearRefreshLockInteractionState();
    }

    private void clearRefreshLockInteractionState() {
        pendingSearchApplyAtMillis = -1L;
        activeDropdown = ActiveDropdown.NONE;
        draggingResultsScrollBar = false;
        resultsScrollDragOffsetY = 0.0;
        if (searchBox != null) {
            searchBox.setFocused(false);
        }
        if (usernameBox != null) {
            usernameBox.setFocused(false);
        }
    }

    private void syncManualRefreshInteractionLock() {
        // Refresh state is synced first so the checks below read the current value.
        ReheadedClient.syncClientCatalogRefreshInProgress();
        if (!manualRefreshInteractionLock && !ReheadedClient.clientCatalogRefreshInProgress()) {
            return;
        }
        // The refresh is still running, possibly started elsewhere. The lock is reasserted and
        // interaction cleared on every call.
        if (ReheadedClient.clientCatalogRefreshInProgress()) {
            manualRefreshInteractionLock = true;
            clearRefreshLockInteractionState();
            statusText = manualRefreshStatusText();
            return;
        }
        // The refresh this screen was waiting on has finished.
        manualRefreshInteractionLock = false;
        statusText = "Catalog refresh complete.";
        if (activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()) {
            // A background refresh is queued only when custom heads are showing and the snapshot
            // has entries to show.
            backgroundRefreshPending = true;
        }
        updateControls();
    }

    private boolean shouldShowRefreshAttentionBadge() {
        if (!canShowManualRefreshButton() || isManualRefreshInteractionLocked()
                || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
            return false;
        }
        long syncedAtEpochMillis = refreshReminderSyncedAtEpochMillis();
        // A sync time of 0 or less means no sync has been recorded, so no badge is shown.
        return syncedAtEpochMillis > 0L && shouldRecommendRefreshThisThursday(syncedAtEpochMillis);
    }

    private String refreshButtonTooltipText() {
        if (ReheadedClient.HEAD_CATALOG.usingRemoteServerCatalog()) {
            if (ReheadedClient.serverCatalogRefreshInProgress()) {
                return "Syncing server catalog";
            }
            if (ReheadedClient.manualCatalogRefreshOnCooldown()) {
                return "Refresh available again in "
                        + ReheadedClient.formatEstimatedDuration(ReheadedClient.manualCatalogRefreshCooldownRemainingSeconds());
            }
            if (!shouldShowRefreshAttentionBadge()) {
                return "Refresh server catalog";
            }
            return "Server refresh recommended (" + snapshotAgeDays(refreshReminderSyncedAtEpochMillis())
                    + " days since last sync)";
        }
        // Cooldown and reminder text apply only when no local warmup or refresh is running.
        if (!ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() && !ReheadedClient.clientCatalogRefreshInProgress()) {
            if (ReheadedClient.manualCatalogRefreshOnCooldown()) {
                return "Refresh available again in "
                        + ReheadedClient.formatEstimatedDuration(ReheadedClient.manualCatalogRefreshCooldownRemainingSeconds());
            }
            if (!shouldShowRefreshAttentionBadge()) {
                return "Refresh local catalog";
            }
            return "Local refresh recommended (" + snapshotAgeDays(refreshReminderSyncedAtEpochMillis())
                    + " days since last sync)";
        }
        if (!ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady()) {
            return "Syncing catalog (estimating time...)";
        }
        return "Syncing catalog (" + ReheadedClient.formatEstimatedDuration(estimatedRefreshSecondsRemaining())
                + " remaining)";
    }

    private long refreshReminderSyncedAtEpochMillis() {
        Minecraft minecraft = this.minecraft;
        long serverSyncedAtEpochMillis = ReheadedClient.serverCatalogSnapshotSyncedAtEpochMillis();
        // On a remote server only the server snapshot matters.
        if (minecraft != null && minecraft.level != null && !minecraft.isLocalServer()) {
            return serverSyncedAtEpochMillis;
        }
        // In singleplayer or with no world loaded, the newer of the server and local snapshot
        // times is used.
        return Math.max(serverSyncedAtEpochMillis, ReheadedClient.HEAD_CATALOG.snapshotSyncedAtEpochMillis());
    }

    private boolean shouldRecommendRefreshThisThursday(long syncedAtEpochMillis) {
        // Both conditions must hold. A snapshot 8 days old triggers the reminder on a Thursday but
        // not on a Wednesday.
        return snapshotAgeDays(syncedAtEpochMillis) >= 7L && LocalDate.now().getDayOfWeek() == DayOfWeek.THURSDAY;
    }
}
