package com.talvolin.reheaded.client.gui;

import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.catalog.CatalogHeadSource;
import com.talvolin.reheaded.client.rotator.HeadOrientationSummary;
import com.talvolin.reheaded.client.rotator.HeadRotationState;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {
    private String customUsernameText = "";
    private String statusText = "Loading Minecraft-Heads API...";
    private String rotatorStatusText = "";
    private CatalogHeadSource activeCatalogSource = CatalogHeadSource.CUSTOM_HEADS;
    private Button sourceButton;
    private int pageIndex;
    private boolean loadingPage;
    private boolean loadingSelection;
    private boolean rotatorOpen;
    private boolean rotatingHead;
    private Button closeRotatorButton;
    private Button rotateHeadButton;
    private Button facingDirectionButton;
    private Button turnDirectionButton;
    private Button tiltDirectionButton;
    private boolean showingFallback;
    private boolean selectedEntryExplicit;
    private HeadEntry selectedEntry;
    private HeadSelectionData customUsernameSelection;
    private boolean playerLookupSelected;
    private HeadSelectionData rotatorSourceSelection =
            ReheadedClient.lastRotatorSourceSelection();
    private HeadRotationState rotatorState = HeadRotationState.DEFAULT;
    private ItemStack previewStack = ItemStack.EMPTY;
    private ItemStack rotatedPreviewStack = ItemStack.EMPTY;
    private ItemStack rotatorSourcePreviewStack = ItemStack.EMPTY;
    private ItemStack queuedRotatorPreviewStack = ItemStack.EMPTY;
    private String rotatorSourceEntryId = "";
    /**
     * This initializer reads rotatorSourceSelection, so it must stay below that field's
     * declaration to see the remembered selection and not null.
     */
    private String rotatorSourceName = rotatorSourceSelection == null
            ? ""
            : rotatorSourceSelection.displayName();
    private boolean rotatorSourceLoading;
    private int rotatorRequestToken;
    private int usernameLookupRequestToken;
    private RotatorPreviewMotion pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;

    /**
     * Each motion gives a direction on the x and y axes for the preview animation. SPIN moves on
     * both axes with 0.75 each, and NONE does not move.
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

    /**
     * Zero or a negative timestamp means no snapshot was loaded and counts as age 0. A clock set
     * back is clamped to 0, and toDays truncates, so 36 hours gives 1.
     */
    private long snapshotAgeDays(long snapshotLoadedAt) {
        if (snapshotLoadedAt <= 0L) {
            return 0L;
        }

        long elapsedMillis = Math.max(0L, System.currentTimeMillis() - snapshotLoadedAt);
        return Math.max(0L, Duration.ofMillis(elapsedMillis).toDays());
    }

    private long estimatedRefreshSeconds() {
        // Clamped to at least one second, so the formatted estimate never shows zero or a negative
        // time.
        return Math.max(1L, ReheadedClient.HEAD_CATALOG.estimatedSnapshotRefreshSeconds());
    }

    private long estimatedRefreshSecondsRemaining() {
        return Math.max(1L, ReheadedClient.HEAD_CATALOG.estimatedSnapshotRefreshSecondsRemaining());
    }

    private String manualRefreshStatusText() {
        if (ReheadedClient.HEAD_CATALOG.usingRemoteServerCatalog()) {
            return ReheadedClient.serverCatalogRefreshInProgress()
                    ? "Refreshing server catalog..."
                    : "Waiting for server catalog refresh...";
        }

        if (!ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady()) {
            return "Refreshing catalog... Estimating refresh time...";
        }

        return "Refreshing catalog... Estimated "
                + ReheadedClient.formatEstimatedDuration(estimatedRefreshSecondsRemaining())
                + " remaining.";
    }

    private String manualRefreshCooldownStatusText() {
        return "Refresh available again in "
                + ReheadedClient.formatEstimatedDuration(ReheadedClient.manualCatalogRefreshCooldownRemainingSeconds())
                + ".";
    }

    private void renderRefreshAttentionBadge(GuiGraphicsExtractor guiGraphics, Button button) {
        if (button != this.sourceButton || !this.shouldShowRefreshAttentionBadge()) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        String badgeText = "!";
        float scale = 1.18F;
        int badgeWidth = font.width(badgeText);
        float scaledWidth = badgeWidth * scale;
        // The badge's right edge sits 3px inside the button. With a glyph 6px wide, the scaled
        // width is 7.08 and the badge starts 10.08px left of the right edge.
        float badgeX = button.getX() + button.getWidth() - scaledWidth - 3.0F;
        float badgeY = button.getY() + 0.5F;
        int outline = 0xFF4B0F0D;
        int fill = 0xFFFF4C43;

        var pose = guiGraphics.pose();
        pose.pushMatrix();
        pose.translate(badgeX, badgeY);
        pose.scale(scale, scale);
        // The dark copy offset by one pixel is drawn first, so the bright copy on top reads as
        // outlined.
        guiGraphics.text(font, badgeText, 1, 1, outline, false);
        guiGraphics.text(font, badgeText, 0, 0, fill, false);
        pose.popMatrix();
    }

    private void renderManualRefreshOverlay(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (!this.isManualRefreshInteractionLocked()) {
            return;
        }

        int scrimColor = 0xB8141B22;
        int centerColor = 0xE6253340;
        int borderColor = 0xFF6EA5CF;
        int titleColor = 0xFFF4E2B7;
        int subtitleColor = 0xFFB8C3CC;

        // The scrim covers the whole panel so the locked controls beneath look disabled while the
        // refresh runs.
        guiGraphics.fill(
                layout.panelX(),
                layout.panelY(),
                layout.panelX() + layout.panelWidth(),
                layout.panelY() + layout.panelHeight(),
                scrimColor
        );

        // Width is the panel width minus 80, clamped to 220..320: a 300-wide panel gives 220, 380
        // gives 300 and 500 gives 320.
        int overlayWidth = Math.min(320, Math.max(220, layout.panelWidth() - 80));
        int overlayHeight = 58;
        int overlayX = layout.panelX() + (layout.panelWidth() - overlayWidth) / 2;
        int overlayY = layout.panelY() + (layout.panelHeight() - overlayHeight) / 2;

        guiGraphics.fill(
                overlayX,
                overlayY,
                overlayX + overlayWidth,
                overlayY + overlayHeight,
                centerColor
        );
        // Four one-pixel fills along the top, bottom, left and right edges draw the border inside
        // the centered box.
        guiGraphics.fill(
                overlayX,
                overlayY,
                overlayX + overlayWidth,
                overlayY + 1,
                borderColor
        );
        guiGraphics.fill(
                overlayX,
                overlayY + overlayHeight - 1,
                overlayX + overlayWidth,
                overlayY + overlayHeight,
                borderColor
        );
        guiGraphics.fill(
                overlayX,
                overlayY,
                overlayX + 1,
                overlayY + overlayHeight,
                borderColor
        );
        guiGraphics.fill(
                overlayX + overlayWidth - 1,
                overlayY,
                overlayX + overlayWidth,
                overlayY + overlayHeight,
                borderColor
        );

        String title = "Refreshing Local Catalog";
        String subtitle = ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady()
                ? "Estimated " + ReheadedClient.formatEstimatedDuration(this.estimatedRefreshSecondsRemaining()) + " remaining"
                : "Estimating refresh time...";
        int titleX = overlayX + (overlayWidth - this.font.width(title)) / 2;
        int subtitleX = overlayX + (overlayWidth - this.font.width(subtitle)) / 2;
        this.drawSnappedString(guiGraphics, title, titleX, overlayY + 15, titleColor);
        this.drawSnappedString(guiGraphics, subtitle, subtitleX, overlayY + 31, subtitleColor);
    }

    /**
     * Checks run in priority order: a manual refresh lock wins, then the initial snapshot wait,
     * then warmup progress, and only then are transient messages cleared.
     */
    private void updateBackgroundCatalogStatus() {
        if (this.isManualRefreshInteractionLocked()) {
            this.clearRefreshLockInteractionState();
            this.statusText = this.manualRefreshStatusText();
            return;
        }

        if (this.isWaitingForInitialCustomHeadSnapshot()) {
            this.statusText = this.initialSnapshotStatusText();
            return;
        }

        String warmupStatusText = ReheadedClient.HEAD_CATALOG.snapshotWarmupStatusText();
        if (!warmupStatusText.isBlank()) {
            // Warmup text replaces only a blank status or an earlier background-sync message, so
            // errors and selection messages stay visible.
            if (this.statusText.isBlank()
                    || this.statusText.startsWith("Syncing custom-head API in background")
                    || this.statusText.equals("Refreshing custom-head API in background...")) {
                this.statusText = warmupStatusText;
            }
            return;
        }

        this.clearTransientStatusIfReady();
    }

    private void clearTransientStatusIfReady() {
        // Transient text is kept while a page, a selection or a snapshot warmup is still loading.
        if (this.loadingPage || this.loadingSelection || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
            return;
        }

        if (this.isTransientStatusText(this.statusText)) {
            this.statusText = "";
        }
    }

    private boolean isTransientStatusText(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        // These must match the status strings set elsewhere letter for letter; a reworded message
        // would never be cleared. Null or blank is never transient.
        String apiLabelLoading = "Loading " + this.activeCatalogSource.label().toLowerCase(Locale.ROOT) + "...";
        return value.equals("Loading Minecraft-Heads API...")
                || value.equals(apiLabelLoading)
                || value.startsWith("Syncing custom-head API in background")
                || value.equals("Refreshing custom-head API in background...")
                || value.equals("Custom-head API sync is already running in background...")
                || value.startsWith("Refreshing catalog...")
                || value.equals("Catalog refresh complete.")
                || value.equals("Preparing ReHeaded catalog... First sync usually takes 30 seconds to 2 minutes.")
                || value.equals("ReHeaded catalog is not ready yet. Ask an operator to refresh the server snapshot or wait for a local cache refresh.");
    }

    private void changePage(int delta) {
        // The page index never goes below 0; no upper bound is applied here.
        this.pageIndex = Math.max(0, this.pageIndex + delta);
        this.requestPage();
    }

    private void selectEntry(HeadEntry entry, boolean explicitSelection) {
        if (entry == null) {
            return;
        }

        // Selecting the already selected entry again restarts the rotator source only when the
        // selection is explicit; an implicit reselect changes nothing.
        if (sameEntry(entry, this.selectedEntry)) {
            if (explicitSelection) {
                this.selectedEntryExplicit = true;
                this.playerLookupSelected = false;
                HeadEntry rotateTarget = entry;
                this.clearRotatedSelection(true);
                this.beginRotatorSource(entry);
                HeadSelectionData selection = this.selectionForEntry(rotateTarget);
                // If the selection can be drawn now, the rotator completes at once. Otherwise the
                // details are fetched again, or, while the fallback is shown, the rotator reports
                // the head as unavailable.
                if (this.selectionCanRenderNow(selection)) {
                    this.completeRotatorSource(rotateTarget, selection);
                } else if (!this.showingFallback) {
                    this.requestSelectedEntryDetails();
                } else if (this.showingFallback) {
                    this.failRotatorSource(rotateTarget, "This head is unavailable for the rotator right now.");
                }
                this.updateControls();
            }
            return;
        }

        this.playerLookupSelected = false;
        this.clearRotatedSelection(false);
        this.selectedEntryExplicit = explicitSelection;
        // The rotator source follows a new entry only on explicit selection, so implicit
        // selections leave the rotator on its last head.
        if (explicitSelection) {
            this.beginRotatorSource(entry);
        }
        this.selectedEntry = entry;
        this.requestSelectedEntryDetails();
    }

    private void activateCustomUsernameSelection() {
        String username = this.customUsernameText.trim();
        if (!HeadSelectionData.isValidPlayerUsername(username)) {
            this.statusText = "Enter a valid Minecraft username";
            if (this.rotatorOpen) {
                this.rotatorStatusText = "Enter a valid Minecraft username.";
            }
            this.updateControls();
            return;
        }

        int requestToken = ++this.usernameLookupRequestToken;
        // The rotator source is recorded before it is cleared, so a failed lookup can put the
        // rotator back on the head it showed before.
        HeadSelectionData previousRotatorSelection = this.rotatorSourceSelection;
        // The preview is copied, so the restored stack stays as it was whatever later happens to
        // rotatorSourcePreviewStack.
        ItemStack previousRotatorPreview = this.rotatorSourcePreviewStack.isEmpty()
                ? ItemStack.EMPTY
                : this.rotatorSourcePreviewStack.copy();
        String previousRotatorSourceEntryId = this.rotatorSourceEntryId;
        String previousRotatorSourceName = this.rotatorSourceName;
        this.clearRotatedSelection(false);
        this.cancelPendingRotatorRequest();
        this.loadingSelection = true;
        this.statusText = "Looking up player head: " + username;
        if (this.rotatorOpen) {
            // While the lookup runs, the rotator source is keyed by the lowercased username, so
            // "Steve" and "steve" give the same pending id.
            this.rotatorSourceEntryId = "player_username:" + username.toLowerCase(Locale.ROOT);
            this.rotatorSourceName = username;
            this.rotatorSourceSelection = null;
            this.rotatorSourcePreviewStack = ItemStack.EMPTY;
            this.rotatorSourceLoading = true;
            this.rotatorStatusText = "Looking up player head: " + username + "...";
        } else {
            this.previewStack = ItemStack.EMPTY;
        }
        this.updateControls();

        // The lookup finishes off the client thread, so the result is handed to Minecraft.execute
        // and all screen state is touched only on the main thread.
        ReheadedClient.PLAYER_HEAD_LOOKUP.resolve(username).whenComplete((selection, throwable) -> Minecraft.getInstance().execute(() -> {
            // A newer lookup bumps usernameLookupRequestToken, so replies from older lookups are
            // dropped here instead of overwriting the newer result.
            if (requestToken != this.usernameLookupRequestToken) {
                return;
            }

            this.loadingSelection = false;
            this.rotatorSourceLoading = false;
            // A reply without a texture value is treated like an error, because
            // canRotateCurrentSource needs usesTextureValue.
            if (throwable != null || selection == null || !selection.usesTextureValue()) {
                String errorMessage = this.friendlyPlayerLookupError(throwable);
                this.statusText = errorMessage;
                if (this.rotatorOpen) {
                    this.rotatorSourceSelection = previousRotatorSelection;
                    this.rotatorSourcePreviewStack = previousRotatorPreview;
                    // The entry id and name are restored only with a prior selection; otherwise
                    // they return to blank, so a stale id cannot match a later
                    // completeRotatorSource.
                    this.rotatorSourceEntryId = previousRotatorSelection == null ? "" : previousRotatorSourceEntryId;
                    this.rotatorSourceName = previousRotatorSelection == null ? "" : previousRotatorSourceName;
                    this.rotatorStatusText = errorMessage;
                }
                this.updateControls();
                return;
            }

            this.customUsernameSelection = previewReadySelection(selection);
            this.invalidateEntryCaches();
            this.playerLookupSelected = true;
            this.selectedEntryExplicit = false;
            this.previewStack = this.createPreviewStack(this.customUsernameSelection);
            this.statusText = "Selected player head: " + this.customUsernameSelection.displayName();
            this.rotatorSourceEntryId = this.customUsernameSelection.internalId();
            this.rotatorSourceName = this.customUsernameSelection.displayName();
            this.rotatorSourceSelection = this.customUsernameSelection;
            this.rotatorSourcePreviewStack = this.createPreviewStack(this.customUsernameSelection);
            this.rotatorStatusText = "";
            ReheadedClient.rememberRotatorSourceSelection(this.customUsernameSelection);
            ReheadedClient.HEAD_ROTATOR.warm(this.customUsernameSelection);
            this.updateControls();
            if (this.rotatorOpen) {
                this.refreshRotatorPreview(true);
            }
        }));
    }

    private void syncRotatorControls() {
        boolean open = this.rotatorOpen;
        boolean manualLocked = this.isManualRefreshInteractionLocked();
        this.syncRotatorWidgetLabels();
        if (this.closeRotatorButton != null) {
            this.closeRotatorButton.visible = open;
            // While a manual catalog refresh is in progress, every rotator control stays visible
            // but cannot be pressed.
            this.closeRotatorButton.active = open && !manualLocked;
        }
        if (this.facingDirectionButton != null) {
            this.facingDirectionButton.visible = open;
            this.facingDirectionButton.active = open
                    && !manualLocked
                    && this.canRotateCurrentSource();
        }
        if (this.turnDirectionButton != null) {
            this.turnDirectionButton.visible = open;
            this.turnDirectionButton.active = open
                    && !manualLocked
                    && this.canRotateCurrentSource();
        }
        if (this.tiltDirectionButton != null) {
            this.tiltDirectionButton.visible = open;
            this.tiltDirectionButton.active = open
                    && !manualLocked
                    && this.canRotateCurrentSource();
        }
        if (this.rotateHeadButton != null) {
            // The rotate button is kept but is always hidden and inactive; only the Tip, Turn and
            // Spin buttons act.
            this.rotateHeadButton.visible = false;
            this.rotateHeadButton.active = false;
        }
    }

    private void openRotator() {
        this.rotatorOpen = true;
        // selectEntry then runs updateControls and the preview refresh itself, so this path
        // returns early instead of doing them twice.
        if (this.shouldSyncRotatorToSelectedEntryOnOpen()) {
            HeadEntry entryToTrack = this.selectedEntry;
            this.selectEntry(entryToTrack, true);
            return;
        }
        if (this.rotatorSourceSelection != null) {
            ReheadedClient.HEAD_ROTATOR.warm(this.rotatorSourceSelection);
        }
        this.updateControls();
        this.refreshRotatorPreview(true);
    }

    private void closeRotator() {
        this.rotatorOpen = false;
        this.resetRotatorPreviewAnimation();
        this.syncMainPreviewToActiveSelection();
        this.updateControls();
    }

    private void updateRotatorState(HeadRotationState nextState) {
        HeadRotationState resolvedState = nextState == null ? HeadRotationState.DEFAULT : nextState;
        // A null state counts as DEFAULT, and an equal state does nothing, so repeated presses
        // that resolve to the same preset do not restart the preview.
        if (resolvedState.equals(this.rotatorState)) {
            return;
        }

        // The rotated preview is copied before the state changes and before clearRotatedSelection
        // runs, so the previous image can be queued while the new one is built.
        this.queuedRotatorPreviewStack = this.rotatedPreviewStack.copy();
        this.rotatorState = resolvedState;
        this.clearRotatedSelection(false);
        if (this.rotatorOpen) {
            this.refreshRotatorPreview(true);
            return;
        }
        if (this.canRotateCurrentSource()) {
            this.rotatorStatusText = this.rotatorState.isIdentity()
                    ? "Preview matches the selected head. " + HeadOrientationSummary.describe(this.rotatorState)
                    : "Ready to update the rotated preview. " + HeadOrientationSummary.describe(this.rotatorState);
        }
        this.updateControls();
    }

    private void syncRotatorWidgetLabels() {
        if (this.facingDirectionButton != null) {
            this.facingDirectionButton.setMessage(Component.literal("Tip"));
        }
        if (this.turnDirectionButton != null) {
            this.turnDirectionButton.setMessage(Component.literal("Turn"));
        }
        if (this.tiltDirectionButton != null) {
            this.tiltDirectionButton.setMessage(Component.literal("Spin"));
        }
    }

    private void tipHeadUp() {
        // The motion is set before the preset lookup, so it stays pending even when no preset
        // applies.
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.TIP;
        HeadOrientationSummary.tipUp(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    private void turnHeadRight() {
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.TURN;
        HeadOrientationSummary.turnRight(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    private void spinHead() {
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.SPIN;
        HeadOrientationSummary.spinAroundCurrentFront(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    private void beginRotatorSource(HeadEntry entry) {
        if (entry == null) {
            return;
        }

        this.cancelPendingRotatorRequest();
        this.clearRotatedSelection(false);
        this.resetRotatorPreviewAnimation();
        this.rotatorSourceEntryId = entry.internalId();
        this.rotatorSourceName = entry.displayName();
        this.rotatorSourceSelection = null;
        this.rotatorSourcePreviewStack = ItemStack.EMPTY;
        this.queuedRotatorPreviewStack = ItemStack.EMPTY;
        this.rotatorSourceLoading = true;
        this.rotatorStatusText = "";
    }

    private void completeRotatorSource(HeadEntry entry, HeadSelectionData selection) {
        if (entry == null || !this.selectionCanRenderNow(selection)) {
            return;
        }

        // Only the entry the rotator is still waiting on may complete it; a blank id means nothing
        // is pending, so late results for other entries are ignored.
        if (this.rotatorSourceEntryId.isBlank() || !this.rotatorSourceEntryId.equals(entry.internalId())) {
            return;
        }

        this.rotatorSourceSelection = selection;
        this.rotatorSourceName = selection.displayName();
        this.rotatorSourcePreviewStack = this.createPreviewStack(selection);
        this.queuedRotatorPreviewStack = ItemStack.EMPTY;
        this.rotatorSourceLoading = false;
        this.rotatorStatusText = "";
        this.clearRotatorPreviewTransition();
        ReheadedClient.rememberRotatorSourceSelection(selection);
        ReheadedClient.HEAD_ROTATOR.warm(selection);
        if (this.rotatorOpen) {
            this.refreshRotatorPreview(true);
        }
    }

    private void failRotatorSource(HeadEntry entry, String message) {
        if (entry == null) {
            return;
        }

        // Same guard as completeRotatorSource: a failure for an entry the rotator has moved away
        // from leaves the current source alone.
        if (this.rotatorSourceEntryId.isBlank() || !this.rotatorSourceEntryId.equals(entry.internalId())) {
            return;
        }

        this.clearRotatedSelection(false);
        this.rotatorSourceSelection = null;
        this.rotatorSourcePreviewStack = ItemStack.EMPTY;
        this.queuedRotatorPreviewStack = ItemStack.EMPTY;
        this.rotatorSourceLoading = false;
        this.rotatorStatusText = message == null ? "" : message;
        this.resetRotatorPreviewAnimation();
    }

    private String friendlyPlayerLookupError(Throwable throwable) {
        if (throwable == null) {
            return "That player head could not be loaded.";
        }

        // CompletableFuture failures usually arrive wrapped in CompletionException, so the inner
        // cause is used for the message when there is one.
        Throwable cause = throwable instanceof CompletionException completionException && completionException.getCause() != null
                ? completionException.getCause()
                : throwable;
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return "That player head could not be loaded.";
        }

        String lowerMessage = message.trim().toLowerCase(Locale.ROOT);
        // A "not found" message becomes an empty status rather than being shown as text; a null or
        // blank message gets the generic line instead.
        if (lowerMessage.contains("could not be found") || lowerMessage.contains("not found")) {
            return "";
        }

        return message;
    }

    private boolean canRotateCurrentSource() {
        return this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesTextureValue();
    }

    private HeadSelectionData currentRotatorSource() {
        return this.rotatorSourceSelection;
    }

    private boolean shouldSyncRotatorToSelectedEntryOnOpen() {
        if (this.selectedEntry == null || this.playerLookupSelected) {
            return false;
        }

        if (this.rotatorSourceUsesPlayerUsername()) {
            return false;
        }

        if (this.rotatorSourceLoading) {
            return !this.rotatorSourceMatchesEntry(this.selectedEntry);
        }

        // Both paths return true only when the rotator source does not already match the selected
        // entry.
        return !this.rotatorSourceMatchesEntry(this.selectedEntry);
    }

    private boolean rotatorSourceUsesPlayerUsername() {
        return this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesPlayerUsername();
    }

    private boolean rotatorSourceMatchesEntry(HeadEntry entry) {
        if (entry == null) {
            return false;
        }

        // A resolved catalog selection is compared by its own id; before one exists, or while it
        // is a username head, the pending entry id is used.
        if (this.rotatorSourceSelection != null && !this.rotatorSourceSelection.usesPlayerUsername()) {
            return entry.internalId().equals(this.rotatorSourceSelection.internalId());
        }

        return !this.rotatorSourceEntryId.isBlank() && entry.internalId().equals(this.rotatorSourceEntryId);
    }

    /**
     * Only an explicitly chosen entry that is still the selected one drives the rotator source.
     */
    private boolean shouldTrackRotatorSource(HeadEntry entry) {
        return this.selectedEntryExplicit && sameEntry(entry, this.selectedEntry);
    }

    private void cancelPendingRotatorRequest() {
        // Bumping the token makes any rotator reply that still carries the old value stale, and
        // the queued preview and pending motion are dropped with it.
        this.rotatorRequestToken++;
        this.rotatingHead = false;
        this.queuedRotatorPreviewStack = ItemStack.EMPTY;
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
    }

    /**
     * Screen geometry computed once per layout pass; the two flags switch the preview details into
     * a stacked layout and show the result codes.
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
}
