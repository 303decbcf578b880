/*
 * Presents a client-side browser for a head catalog: the player searches, filters, sorts and pages
 * through catalog rows, previews the chosen head, looks up player heads by username, reorients a
 * head in a rotator panel, and asks the server or the integrated server for the result. Everything
 * is laid out once in a fixed 820 by 450 design space and drawn through a CanvasTransform that
 * scales and centres it in the window, while mouse input is mapped back into that space. Page
 * loads, detail loads, skin prefetches, username lookups and rotations finish asynchronously and
 * hop to the client thread through Minecraft.execute; each is dropped when the request token it
 * captured no longer matches. tick applies debounced searches, tracks catalog refresh progress and
 * triggers throttled background page reloads, and nearly every state change ends in
 * updateControls, which repositions widgets and sets their visible and active flags.
 */
package com.talvolin.reheaded.client.gui;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.IntegratedServerSelectionBridge;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.catalog.CatalogHeadSource;
import com.talvolin.reheaded.client.mixin.EditBoxAccessor;
import com.talvolin.reheaded.client.render.HeadItemPreviewRenderer;
import com.talvolin.reheaded.client.rotator.HeadOrientationSummary;
import com.talvolin.reheaded.client.rotator.HeadRotationState;
import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.gameplay.HeadFactory;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.HeadTransformationSettings;
import com.talvolin.reheaded.network.RequestSelectedHeadPayload;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Head catalog browser with search, a category, search-scope and sort dropdown each, paging, a
 * preview panel and manual catalog refresh. Each dropdown's option order is set in
 * dropdownMetrics, and the select*Option methods index by that same order.
 * <p>
 * Head browser screen. Wrapped detail and URL text is cached per text, wrap width and scale, so
 * repeated frames reuse the same line lists.
 */
public final class HeadBrowserScreen extends Screen {
    /**
     * Internal ids starting with this prefix mark the synthetic player-lookup row that
     * playerLookupEntry builds. isPlayerLookupEntry tests only this prefix, so any entry whose id
     * begins with it is handled as the lookup row rather than as a catalog head.
     */
    private static final String PLAYER_RESULT_ENTRY_PREFIX = "player_lookup:";

    /**
     * Margin kept around the scaled canvas. canvasTransform switches to COMPACT_FRAME_MARGIN when
     * the window is narrower than 832 or shorter than 462, which are the design width and height
     * plus twice this margin (820 + 12, 450 + 12).
     */
    private static final int FRAME_MARGIN = 6;
    private static final int COMPACT_FRAME_MARGIN = 4;
    private static final int PANEL_PADDING = 10;
    /**
     * Fixed design size of the canvas. layout() places every panel and widget in this 820 by 450
     * space, and canvasTransform scales the whole space to fit the window, so layout numbers never
     * depend on the window size.
     */
    private static final int DESIGN_PANEL_BASE_WIDTH = 820;
    private static final int DESIGN_PANEL_BASE_HEIGHT = 450;
    private static final int TITLE_BAR_HEIGHT = 8;
    private static final int SEARCH_ROW_HEIGHT = 20;
    private static final int BUTTON_ROW_HEIGHT = 20;
    private static final int SECTION_GAP = 14;
    private static final int FOOTER_HEIGHT = 16;
    private static final int RESULT_HEADER_HEIGHT = 24;
    /**
     * Rows are 16 pixels tall with a 1-pixel gap, giving the 17-pixel pitch used by
     * ResultListArea.rowY, visibleRowCount and the scroll bar; for example, row 3 starts 51 pixels
     * below the list top.
     */
    private static final int RESULT_ROW_HEIGHT = 16;
    private static final int RESULT_ROW_GAP = 1;
    private static final int PREVIEW_MIN_BOX = 32;
    /**
     * Share of the two-column width that the results column prefers before clamping. layout()
     * turns the 786-pixel column width into round(786 * 0.32) = 252, which the 264 to 336 clamp
     * and the 560-pixel preview minimum then reduce to 226.
     */
    private static final float RESULTS_PANEL_RATIO = 0.32F;
    private static final int ACTION_HEIGHT = 20;
    private static final int USERNAME_ROW_HEIGHT = 20;
    private static final int ACTION_CARD_SIDE_PADDING = 14;
    private static final int ACTION_LABEL_TOP_PADDING = 9;
    private static final int ACTION_LABEL_TO_INPUT_GAP = 8;
    private static final int ACTION_CARD_BOTTOM_INSET = 8;
    private static final int UTILITY_BUTTON_GAP = 4;
    private static final int SEARCH_FILTER_ROW_SIDE_PADDING = 8;
    private static final int SEARCH_SCOPE_BUTTON_WIDTH = 20;
    private static final int SEARCH_SCOPE_BUTTON_GAP = 4;
    private static final int SEARCH_SCOPE_DROPDOWN_WIDTH = 150;
    private static final int SEARCH_SCOPE_DROPDOWN_OPTION_HEIGHT = 18;
    private static final float SEARCH_SCOPE_BUTTON_ICON_SCALE = 1.3F;
    private static final int HEADER_ICON_BUTTON_SIZE = 20;
    private static final int SEARCH_SETTINGS_BUTTON_WIDTH = 20;
    private static final int SEARCH_SETTINGS_BUTTON_GAP = 4;
    private static final int REFRESH_BUTTON_WIDTH = 20;
    private static final int RESULTS_FOOTER_TOP_PADDING = 6;
    private static final int RESULTS_FOOTER_ROW_GAP = 5;
    private static final int RESULTS_FOOTER_BOTTOM_PADDING = 6;
    private static final int NAV_BUTTON_WIDTH = 20;
    private static final int FALLBACK_PAGE_SIZE = 24;
    private static final int ROTATOR_BUTTON_WIDTH = 102;
    private static final int ROTATOR_CLOSE_WIDTH = 54;
    private static final int ROTATOR_PREVIEW_BOX = 204;
    private static final int ROTATOR_DUAL_PREVIEW_BOX = 220;
    private static final int ROTATOR_MODAL_MAX_WIDTH = 760;
    private static final int ROTATOR_MODAL_MAX_HEIGHT = 540;
    /**
     * The rotator modal takes 96% of the preview pane's width up to 760 px, e.g. 640 * 0.96 =
     * 614 px for a 640 px pane.
     */
    private static final float ROTATOR_MODAL_WIDTH_RATIO = 0.96F;
    private static final int ROTATOR_CONTROL_MAX_WIDTH = 154;
    private static final int ROTATOR_CONTROL_CARD_TOP_PADDING = 8;
    private static final int ROTATOR_CONTROL_CARD_BOTTOM_PADDING = 6;
    private static final int ROTATOR_CONTROL_SECTION_DOWN_SHIFT = 16;
    private static final int ROTATOR_ACTION_LABEL_GAP = 8;
    private static final int ROTATOR_PREVIEW_LABEL_GAP = 13;
    private static final float ROTATOR_PREVIEW_LABEL_SCALE = 1.00F;
    private static final int ROTATOR_SECTION_V_GAP = 8;
    /**
     * Length of the Result-box swap animation. rotatorPreviewTransitionProgress divides elapsed
     * wall-clock time by it, so after 120 ms the progress is 0.5, and after 240 ms the transition
     * expires.
     */
    private static final long ROTATOR_PREVIEW_TRANSITION_MS = 240L;
    /**
     * Fill ratio handed to both rotator preview renderers when they are created lazily; the main
     * preview renderer is built without it.
     */
    private static final float ROTATOR_PREVIEW_FILL_RATIO = 0.66F;
    private static final int SCREEN_BG_TOP = 0xE30A0F15;
    private static final int SCREEN_BG_BOTTOM = 0xEE101821;
    private static final int FRAME_BG_TOP = 0xEE16212C;
    private static final int FRAME_BG_BOTTOM = 0xE910161E;
    private static final int PANEL_BG_TOP = 0xCF192531;
    private static final int PANEL_BG_BOTTOM = 0xC5101720;
    private static final int PANEL_BORDER = 0x3E4B5F6F;
    private static final int PANEL_INSET = 0x10202B34;
    private static final int CARD_BG_TOP = 0xE41D2A35;
    private static final int CARD_BG_BOTTOM = 0xD3151D26;
    private static final int CARD_ALT_TOP = 0xD417222C;
    private static final int CARD_ALT_BOTTOM = 0xC5101820;
    private static final int ACCENT_STEEL_BLUE = 0xFF78ACD6;
    private static final int ACCENT_BLUE = 0xFF8FC5F5;
    private static final int TEXT_PRIMARY = 0xFFF4E2B7;
    private static final int TEXT_SECONDARY = 0xFFD1DCE5;
    private static final int TEXT_MUTED = 0xFFB8C3CC;
    private static final int TEXT_DIM = 0xFF91A0AA;
    private static final float DETAIL_TEXT_SCALE = 1.0F;
    private static final float DETAIL_NAME_SCALE = 1.0F;

    // Debounce typing before a search is applied.
    private static final long SEARCH_DEBOUNCE_MS = 300L;
    /**
     * Minimum gap between background page reloads started from tick. A catalog snapshot that grows
     * several times in quick succession therefore causes at most one requestPage(true) per 650 ms.
     */
    private static final long BACKGROUND_REFRESH_THROTTLE_MS = 650L;
    private static final int SEARCH_FIELD_VERTICAL_INSET = 2;
    private static final int SOURCE_OPEN_BUTTON_MIN_WIDTH = 16;
    private static final int SOURCE_OPEN_BUTTON_HEIGHT = 20;
    private static final float SOURCE_OPEN_BUTTON_SCALE = 2.2F;
    private static final float HEADER_ICON_BUTTON_SCALE = 1.65F;
    private static final int DETAIL_CARD_MIN_WIDTH = 228;
    private static final int PREVIEW_CARD_MIN_WIDTH = 232;
    /**
     * The refresh badge is only shown when the newest known sync is at least this many whole days
     * old and the local day is Thursday, as checked in shouldRecommendRefreshThisThursday.
     */
    private static final long SNAPSHOT_REFRESH_ATTENTION_MIN_AGE_DAYS = 7L;
    /**
     * Prefix shared by the local-catalog texts of manualRefreshStatusText. syncDynamicRefreshUi
     * and isTransientStatusText match on it, so the server-catalog texts, which start differently,
     * are not recognised by those checks.
     */
    private static final String MANUAL_REFRESH_STATUS_PREFIX = "Refreshing catalog...";
    private static final String MANUAL_REFRESH_COMPLETE_STATUS_TEXT = "Catalog refresh complete.";
    /**
     * Both initial-snapshot texts are listed in isTransientStatusText. clearTransientStatusIfReady
     * therefore blanks them once nothing is loading, and the footer falls back to the result
     * count.
     */
    private static final String INITIAL_SNAPSHOT_LOADING_STATUS_TEXT = "Preparing ReHeaded catalog... First sync usually takes 30 seconds to 2 minutes.";
    private static final String INITIAL_SNAPSHOT_UNAVAILABLE_STATUS_TEXT = "ReHeaded catalog is not ready yet. Ask an operator to refresh the server snapshot or wait for a local cache refresh.";
    private static final float REFRESH_BADGE_SCALE = 1.18F;
    private static final int REFRESH_BADGE_TEXT = 0xFFFF4C43;
    private static final int REFRESH_BADGE_SHADOW = 0xFF4B0F0D;
    /**
     * Colours of the refresh lock overlay: a translucent scrim over the whole panel plus a centred
     * card with a 1-pixel border. The overlay is drawn last inside the canvas, so it covers every
     * widget.
     */
    private static final int REFRESH_LOCK_OVERLAY = 0xB8141B22;
    private static final int REFRESH_LOCK_PANEL = 0xE6253340;
    private static final int REFRESH_LOCK_PANEL_BORDER = 0xFF6EA5CF;

    /**
     * Widgets are created in init and replaced on every re-init. Methods that touch them check for
     * null first.
     */
    private EditBox searchBox;
    private EditBox usernameBox;
    private Button openSourceLinkButton;
    private Button animationSettingsButton;
    private Button refreshButton;
    private Button categoryButton;
    private Button searchScopeButton;
    private Button sortButton;

    private Button previousPageButton;
    private Button nextPageButton;
    private Button actionButton;
    private Button useUsernameButton;
    private Button openRotatorButton;
    private Button closeRotatorButton;
    private Button rotateHeadButton;
    private Button facingDirectionButton;
    private Button turnDirectionButton;
    private Button tiltDirectionButton;
    /**
     * The query last sent to the catalog. pendingSearchText holds what is typed;
     * applyPendingSearch copies it here, either after the debounce in tick or directly from
     * keyPressed.
     */
    private String searchText = "";
    private String pendingSearchText = "";
    /**
     * Mirror of the username box text, kept so it survives re-init. The Search button's enabled
     * state checks it as typed, and activateCustomUsernameSelection trims it.
     */
    private String customUsernameText = "";
    /**
     * Footer message. When it is blank, renderFooter shows the formatted result count instead. The
     * initial value is one of the transient texts, so it is cleared once the first page finishes
     * loading.
     */
    private String statusText = "Loading Minecraft-Heads API...";
    private String rotatorStatusText = "";
    /**
     * Not reassigned anywhere in this class, so every page load, loading label and
     * background-refresh check uses CUSTOM_HEADS.
     */
    private CatalogHeadSource activeCatalogSource = CatalogHeadSource.CUSTOM_HEADS;
    /**
     * Null means every category. selectCategoryOption maps dropdown option 0 to null and option n
     * to HeadCategory.values()[n - 1].
     */
    private HeadCategory activeCategory;
    private HeadSearchScope searchScope = HeadSearchScope.NAMES_FIRST;
    private SortMode sortMode = SortMode.ID_DESCENDING;
    /**
     * Zero-based page number. applyPage overwrites it with the number of the page actually
     * returned, so the Page N of M header always reflects the page that was served.
     */
    private int pageIndex;
    /**
     * Index of the first shown row within resultEntries(), which includes the player-lookup row
     * when there is one. clampListOffset keeps it between 0 and the row count minus
     * visibleRowCount.
     */
    private int listOffset;
    /**
     * Set while the left button drags the scroll bar. mouseReleased and the refresh lock clear it.
     */
    private boolean draggingResultsScrollBar;
    /**
     * Distance from the thumb top to the pointer, captured at press time so dragging keeps the
     * same grab point. updateListOffsetFromThumbTop receives the pointer y minus this offset.
     */
    private double resultsScrollDragOffsetY;

    // Track response ordering for page loads separately from preview loads
    private int pageRequestToken;
    /**
     * Like pageRequestToken, each counter is incremented when its kind of request starts and is
     * captured by the completion callback, which returns early if the field has since moved on.
     * Incrementing a counter without starting a request, as cancelPendingRotatorRequest does,
     * voids whatever is in flight.
     */
    private int detailRequestToken;
    private int rotatorRequestToken;
    private int usernameLookupRequestToken;
    /**
     * Starts at -1 so the first tick always records the loaded page count. Later changes queue a
     * background reload when snapshot entries exist.
     */
    private int lastObservedCatalogLoadedPages = -1;
    /**
     * Last values seen by syncDynamicRefreshUi. The -1 and false start values are sentinels, so
     * the first tick always counts as a change and rewrites the refresh-related status.
     */
    private long lastObservedManualRefreshCooldownSeconds = -1L;
    private long lastObservedRefreshEstimateSecondsRemaining = -1L;
    private boolean lastObservedRefreshEstimateReady;
    private boolean lastObservedRefreshSyncInProgress;
    /**
     * Wall-clock deadline for the debounced search, or -1 when nothing is pending.
     * scheduleSearchUpdate sets it to now plus 300 ms, and applyPendingSearch resets it.
     */
    private long pendingSearchApplyAtMillis = -1L;
    /**
     * Time of the last background reload, checked against BACKGROUND_REFRESH_THROTTLE_MS. It
     * starts at 0, so the first pending reload is never held back.
     */
    private long lastBackgroundRefreshRequestAtMillis;
    /**
     * Set when the catalog snapshot gains pages or a manual refresh finishes. tick clears it when
     * it issues the throttled reload.
     */
    private boolean backgroundRefreshPending;

    /**
     * True while an asynchronous page load is in flight. It disables paging, the category button
     * and the primary action, and it suppresses the empty-list message.
     */
    private boolean loadingPage;
    /**
     * True while details or a preview skin for the current selection are loading. renderPreview
     * then shows a loading message instead of the head.
     */
    private boolean loadingSelection;
    /**
     * Set when this screen starts or adopts a manual catalog refresh.
     * isManualRefreshInteractionLocked also consults global refresh flags, so input can be locked
     * even while this flag is false.
     */
    private boolean manualRefreshInteractionLock;
    /**
     * When true, the rotator panel replaces the preview pane and the rotator buttons are shown.
     */
    private boolean rotatorOpen;
    /**
     * True between the start of an asynchronous rotation and its completion. During that time the
     * Result box shows the source stack and no empty-state text.
     */
    private boolean rotatingHead;
    /**
     * True after a failed page load switched to the bundled sample catalog. In that mode detail
     * loading is skipped and live previews report as unavailable.
     */
    private boolean showingFallback;
    /**
     * True only when the current entry was chosen by a click, or re-selected when the rotator
     * opens. shouldTrackRotatorSource requires it, so automatic selections never replace the
     * rotator source.
     */
    private boolean selectedEntryExplicit;
    /**
     * Placeholder empty page with one total page, so the header reads Page 1 of 1 and the next
     * button stays disabled before the first load.
     */
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadEntry selectedEntry;
    private HeadSelectionData customUsernameSelection;
    /**
     * True when the looked-up player head, not a catalog entry, is the active selection. In
     * activeSelection it wins over selectedEntry but loses to an active rotated selection.
     */
    private boolean playerLookupSelected;
    /**
     * Result of the last successful rotation. hasActiveRotatedSelection decides whether it still
     * counts as the active selection.
     */
    private HeadSelectionData rotatedSelection;
    /**
     * Seeded from the selection ReheadedClient remembered, so a new screen instance starts the
     * rotator with the last source head. onClose forgets it both here and in ReheadedClient.
     */
    private HeadSelectionData rotatorSourceSelection = ReheadedClient.lastRotatorSourceSelection();
    private HeadRotationState rotatorState = HeadRotationState.DEFAULT;
    /**
     * Head shown in the main preview. It is also set to the rotated stack when a rotation
     * succeeds.
     */
    private ItemStack previewStack = ItemStack.EMPTY;
    /**
     * Stack shown in the rotator's Result box. The queued stack holds the previous result while a
     * new one is computed, so the swap animation can start from it and the box is not blank in the
     * meantime.
     */
    private ItemStack rotatedPreviewStack = ItemStack.EMPTY;
    private ItemStack rotatorSourcePreviewStack = ItemStack.EMPTY;
    private ItemStack queuedRotatorPreviewStack = ItemStack.EMPTY;
    /**
     * Created on first use by the getter methods and closed in removed(). The getters recreate
     * them if the screen is shown again.
     */
    private HeadItemPreviewRenderer mainItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorSourceItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorResultItemPreviewRenderer;
    /**
     * Id of the head the rotator is loading or showing. completeRotatorSource and
     * failRotatorSource ignore any result whose entry id differs from it.
     */
    private String rotatorSourceEntryId = "";
    /**
     * Field initializers run in declaration order, so rotatorSourceSelection is already assigned
     * when this reads it.
     */
    private String rotatorSourceName = rotatorSourceSelection == null
            ? ""
            : rotatorSourceSelection.displayName();
    /**
     * True between beginRotatorSource and the matching completion or failure; the Original box
     * shows Loading... during that time.
     */
    private boolean rotatorSourceLoading;
    /**
     * Motion requested by the last Tip, Turn or Spin. startRotatorPreviewTransition consumes it
     * and resets it to NONE.
     */
    private RotatorPreviewMotion pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
    /**
     * Running swap animation for the Result box, or null. activeRotatorPreviewTransition clears it
     * once 240 ms have passed.
     */
    private RotatorPreviewTransition rotatorPreviewTransition;
    /**
     * At most one dropdown is open at a time. While one is open, mouse clicks, drags, scrolls and
     * widget hover highlights are intercepted.
     */
    private ActiveDropdown activeDropdown = ActiveDropdown.NONE;
    /**
     * Computed once by layout() and cleared by invalidateLayoutCache on resize.
     */
    private Layout cachedLayout;
    /**
     * Wrapped lines keyed by text, wrap width and scale. Both maps are emptied on resize and
     * whenever the page entries change.
     */
    private final Map<WrappedTextKey, List<FormattedCharSequence>> detailWrapCache = new HashMap<>();
    private final Map<WrappedTextKey, List<String>> urlWrapCache = new HashMap<>();
    /**
     * Memo for resultEntries(). It stays valid while currentPage is the same object (compared with
     * ==) and the player-lookup id is unchanged.
     */
    private HeadCatalogPage cachedResultPage;
    private String cachedResultPlayerLookupId = "";
    private List<HeadEntry> cachedResultEntries = List.of();

    // Seed the rotator preview from the last rotator source selection.
    public HeadBrowserScreen() {
        super(Component.translatable("screen.reheaded.browser"));
        // Builds the Original preview right away, so the rotator has a source stack as soon as it
        // opens. The Result box stays empty until refreshRotatorPreview runs.
        if (rotatorSourceSelection != null) {
            rotatorSourceEntryId = rotatorSourceSelection.internalId();
            rotatorSourcePreviewStack = createPreviewStack(rotatorSourceSelection);
            rotatedPreviewStack = ItemStack.EMPTY;
        }
    }

    @Override
    protected void init() {
        // Runs on first display and again each time the screen is re-initialised, for example
        // after a resize or when a confirm or settings screen hands control back. Widgets are
        // rebuilt each time, while all state fields persist.
        super.init();
        Layout layout = layout();

        // These preview pane metrics supply the username row position; syncActionRowLayout
        // recomputes the same numbers later.
        PreviewPaneMetrics previewMetrics = previewPaneMetrics(layout);
        searchBox = addRenderableWidget(new EnhancedTextEditBox(
            font,
            searchFieldX(layout),
            layout.searchRowY() + SEARCH_FIELD_VERTICAL_INSET,
            searchFieldWidth(layout),
            SEARCH_ROW_HEIGHT - (SEARCH_FIELD_VERTICAL_INSET * 2),
            Component.literal("Search")
        ));

        // Clear a lone "-" search value before it is shown in the input.
        if ("-".equals(searchText.trim())) {
            searchText = "";
        }

        // Any unapplied typed text is dropped here, because the pending value is reset to the
        // applied query before it is shown.
        pendingSearchText = searchText;
        // The responder is attached only after setValue, so restoring the text does not schedule a
        // search update.
        searchBox.setValue(pendingSearchText);
        searchBox.setHint(Component.literal("Search heads, tags, or id: 126419"));
        // Each edit only records the text and a deadline; tick or keyPressed applies it later.
        searchBox.setResponder(this::scheduleSearchUpdate);
        searchBox.setBordered(true);
        searchBox.setTextColor(TEXT_SECONDARY);
        searchBox.setTextColorUneditable(TEXT_DIM);
        // The scope dropdown opens from a 20-pixel arrow button at the left end of the search row;
        // the search field starts 4 pixels to its right.
        searchScopeButton = addRenderableWidget(dropdownIconButton(
            Component.literal("\u25BC"),
            button -> toggleDropdown(ActiveDropdown.SEARCH_SCOPE),
            searchScopeButtonX(layout),
            layout.searchRowY(),
            SEARCH_SCOPE_BUTTON_WIDTH,
            20
        ));

        // These positions for the settings and source-link buttons are provisional.
        // syncActionRowLayout moves the settings button to the header's right edge, and
        // renderPreview places the link button next to the Source Page label on each frame.
        animationSettingsButton = addRenderableWidget(headerIconButton(
            Component.literal("\u2699"),
            button -> openAnimationSettings(),
            layout.previewX(),
            layout.previewY() + 4,
            HEADER_ICON_BUTTON_SIZE,
            HEADER_ICON_BUTTON_SIZE
        ));
        openSourceLinkButton = addRenderableWidget(sourceIconButton(
            Component.literal("\u2197"),
            button -> openCurrentSourceLink(),
            layout.previewX(),
            layout.previewY(),
            sourceOpenButtonWidth(),
            SOURCE_OPEN_BUTTON_HEIGHT
        ));

        // The category and sort buttons split the filter row into two equal halves with a 4-pixel
        // gap, as computed by filterRowLayout.
        FilterRowLayout filtersRow = filterRowLayout(layout);
        categoryButton = addRenderableWidget(softButton(Component.empty(), button -> toggleDropdown(ActiveDropdown.CATEGORY),
            filtersRow.categoryX(),
            filtersRow.y(),
            filtersRow.categoryWidth(),
            20
        ));
        sortButton = addRenderableWidget(softButton(Component.empty(), button -> toggleDropdown(ActiveDropdown.SORT),
            filtersRow.sortX(),
            filtersRow.y(),
            filtersRow.sortWidth(),
            20
        ));

        // Provisional position; syncActionRowLayout places the refresh button in the preview
        // header, to the left of the settings button.
        refreshButton = addRenderableWidget(headerIconButton(
            Component.literal("\u27F3"),
            button -> confirmManualCatalogRefresh(),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - HEADER_ICON_BUTTON_SIZE - 8,
            HEADER_ICON_BUTTON_SIZE,
            HEADER_ICON_BUTTON_SIZE
        ));
        // Both page buttons start at the same spot; syncActionRowLayout places them on either side
        // of the rotator button in the results footer.
        previousPageButton = addRenderableWidget(softButton(Component.literal("<"), button -> changePage(-1),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - 20 - 8,
            NAV_BUTTON_WIDTH,
            20
        ));
        nextPageButton = addRenderableWidget(softButton(Component.literal(">"), button -> changePage(1),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - 20 - 8,
            NAV_BUTTON_WIDTH,
            20
        ));

        usernameBox = addRenderableWidget(new EnhancedTextEditBox(
            font,
            previewMetrics.usernameInputX(),
            previewMetrics.usernameInputY(),
            previewMetrics.usernameInputWidth(),
            USERNAME_ROW_HEIGHT,
            Component.literal("Username Look-Up")
        ));
        usernameBox.setValue(customUsernameText);
        usernameBox.setHint(Component.literal("Minecraft Username"));
        usernameBox.setBordered(true);
        usernameBox.setTextColor(TEXT_SECONDARY);
        usernameBox.setTextColorUneditable(TEXT_DIM);
        // Recomputing the controls on each keystroke keeps the Search button enabled only while
        // the text is a valid username.
        usernameBox.setResponder(value -> {
            this.customUsernameText = value;
            updateControls();
        });

        // This button and a confirming key press in the username box (see keyPressed) both start
        // the lookup through activateCustomUsernameSelection.
        useUsernameButton = addRenderableWidget(emphasisButton(Component.literal("Search"), button -> activateCustomUsernameSelection(),
            previewMetrics.usernameButtonX(),
            previewMetrics.usernameButtonY(),
            previewMetrics.usernameButtonWidth(),
            20
        ));
        // Provisional position; while the rotator is closed, syncActionRowLayout moves the
        // open-rotator button into the nav row of the results footer.
        int rotatorButtonX = layout.previewX() + layout.previewWidth() - PANEL_PADDING - ROTATOR_BUTTON_WIDTH;
        openRotatorButton = addRenderableWidget(softButton(Component.literal("Head Rotator"), button -> openRotator(),
            rotatorButtonX,
            layout.previewY() + 4,
            ROTATOR_BUTTON_WIDTH,
            20
        ));

        // Initial action size only; updateControls, called below, resizes the button to max(136,
        // results width - 32) and recentres it.
        int actionWidth = Math.max(128, layout.resultsWidth() - 44);
        int actionButtonX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - actionWidth) / 2);
        actionButton = addRenderableWidget(softButton(Component.empty(), button -> handlePrimaryAction(),
            actionButtonX,
            primaryActionButtonY(layout),
            actionWidth,
            20
        ));

        // The rotator layout is taken only once, here. The Tip, Turn and Spin buttons keep these
        // positions, while syncActionRowLayout moves the Close button into the nav row when the
        // rotator is open.
        RotatorLayout rotatorLayout = rotatorLayout(layout);
        closeRotatorButton = addRenderableWidget(softButton(Component.literal("Close"), button -> closeRotator(),
            rotatorLayout.closeButtonX(),
            rotatorLayout.closeButtonY(),
            ROTATOR_CLOSE_WIDTH,
            20
        ));
        facingDirectionButton = addRenderableWidget(createFacingDirectionButton(rotatorLayout));
        turnDirectionButton = addRenderableWidget(createTurnDirectionButton(rotatorLayout));
        tiltDirectionButton = addRenderableWidget(createTiltDirectionButton(rotatorLayout));
        // syncRotatorControls keeps this button hidden and inactive; rotations are started by the
        // Tip, Turn and Spin buttons through updateRotatorState.
        rotateHeadButton = addRenderableWidget(softButton(Component.literal("Rotate the head"), button -> rotateCurrentHead(),
            rotatorLayout.rotateActionX(),
            rotatorLayout.rotateActionY(),
            rotatorLayout.rotateActionWidth(),
            20
        ));

        // updateControls runs before any page request, so every widget has its final position and
        // state even if the request completes synchronously.
        updateControls();
        // Only the first init fetches a page. Once a request has been issued, or while one is
        // loading, later inits just re-check the selection against currentPage. A requestPage that
        // found no snapshot leaves the token at 0, so the next init tries again.
        if (pageRequestToken == 0 && !loadingPage) {
            requestPage();
        } else {
            syncSelection(true);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        invalidateLayoutCache();
    }

    @Override
    public void onClose() {
        cancelPendingRotatorRequest();
        rotatorOpen = false;
        rotatorState = HeadRotationState.DEFAULT;
        rotatorStatusText = "";
        clearRotatedSelection(false);
        resetRotatorPreviewAnimation();

        // Forget the last rotator source head when the browser closes.
        rotatorSourceSelection = null;
        rotatorSourcePreviewStack = ItemStack.EMPTY;
        rotatorSourceEntryId = "";
        rotatorSourceName = "";
        rotatorSourceLoading = false;
        ReheadedClient.clearLastRotatorSourceSelection();
        super.onClose();
    }

    /**
     * Which filter dropdown is open. For NONE, dropdownMetrics returns null and renderDropdown
     * draws nothing.
     */
    private enum ActiveDropdown {
        NONE,
        CATEGORY,
        SEARCH_SCOPE,
        SORT
    }

    /**
     * Cache key for wrapped text. Record equality compares the float scale exactly, so the same
     * text at another width or scale is wrapped again.
     */
    private record WrappedTextKey(String text, int wrapWidth, float scale) {
    }

    /**
     * X positions and widths of the category and sort buttons, which share one y.
     */
    private record FilterRowLayout(
        int categoryX,
        int y,
        int categoryWidth,
        int sortX,
        int sortWidth
    ) {
    }

    /**
     * Canvas-space geometry from layout(); all coordinates are in the 820 by 450 design space.
     * usernameRowY and actionRowY receive the same value.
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
     * Rotator panel geometry from rotatorLayout, in canvas space. The Tip, Turn and Spin buttons
     * use the rotate, tilt and sideTilt fields respectively.
     */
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
     * Preview pane geometry from previewPaneMetrics: the preview card, head box, detail card,
     * username card, and the username input and button, all in canvas space.
     */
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
     * One Result-box swap animation. Both stacks are copies, and the progress is derived from
     * startedAtMillis on each frame.
     */
    private record RotatorPreviewTransition(
            RotatorPreviewMotion motion,
            ItemStack previousStack,
            ItemStack nextStack,
            long startedAtMillis
    ) {
    }

    /**
     * Declaration order is the option order of the sort dropdown, because dropdownMetrics lists
     * values() and selectSortOption indexes into values().
     */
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
            return this.buttonLabel;
        }
    }

    /**
     * Direction multipliers for the Result-box swap animation. TIP moves vertically (negative y is
     * upward on screen), TURN moves horizontally, and SPIN moves diagonally at 0.75 of the travel
     * on each axis.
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
    @Override
    public void removed() {
        closePreviewRenderers();
        super.removed();
    }



    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While a refresh lock holds, every key except code 256 is swallowed; code 256 still
        // reaches the dropdown check and the base class.
        if (isManualRefreshInteractionLocked() && event.key() != 256) {
            return true;
        }
        // With a dropdown open, key code 256 only closes it and does not reach the base class.
        if (this.activeDropdown != ActiveDropdown.NONE && event.key() == 256) {
            this.activeDropdown = ActiveDropdown.NONE;
            return true;
        }
        // Key codes 257 and 335 in the search box apply the pending search at once, skipping the
        // debounce.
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
            // With a dropdown open, a left click is resolved against the dropdown; any other
            // button just closes it, and the click is consumed.
            if (transformed.button() == 0) {
                return handleDropdownClick(transformed.x(), transformed.y());
            }
            this.activeDropdown = ActiveDropdown.NONE;
            return true;
        }
        if (super.mouseClicked(transformed, doubleClick)) {
            return true;
        }
        if (transformed.button() != 0) {
            return false;
        }
        ScrollBarMetrics scrollBar = scrollBarMetrics();
        if (scrollBar != null && scrollBar.containsTrack(transformed.x(), transformed.y())) {
            this.draggingResultsScrollBar = true;
            // Pressing on the thumb keeps the grab point. Pressing elsewhere on the track centres
            // the thumb on the pointer (an offset of 69 for a 138-pixel thumb), so the list jumps
            // there immediately.
            this.resultsScrollDragOffsetY = scrollBar.containsThumb(transformed.x(), transformed.y())
                    ? transformed.y() - scrollBar.thumbY()
                    : scrollBar.thumbHeight() / 2.0D;
            updateListOffsetFromThumbTop(transformed.y() - this.resultsScrollDragOffsetY, scrollBar);
            return true;
        }
        // A click on the lookup row selects the player head and loads it into the rotator; clicks
        // on other rows go through selectEntry as explicit selections.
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
        // If the list stopped being scrollable mid-drag, the drag is dropped and the event is
        // reported as unhandled.
        if (transformed.button() == 0 && this.draggingResultsScrollBar) {
            ScrollBarMetrics scrollBar = scrollBarMetrics();
            if (scrollBar == null) {
                this.draggingResultsScrollBar = false;
                this.resultsScrollDragOffsetY = 0.0D;
                return false;
            }
            updateListOffsetFromThumbTop(transformed.y() - this.resultsScrollDragOffsetY, scrollBar);
            return true;
        }
        // Drag deltas are divided by the canvas scale, so widgets receive canvas-space movement.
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
            int maxOffset = Math.max(0, resultEntries().size() - visibleRowCount());
            int nextOffset = this.listOffset;
            if (scrollY < 0.0D) {
                nextOffset = Math.min(maxOffset, this.listOffset + 1);
            } else if (scrollY > 0.0D) {
                nextOffset = Math.max(0, this.listOffset - 1);
            }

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
        // The offset is clamped before drawing because the row count can shrink between frames,
        // for example after a page reload that kept the scroll position.
        clampListOffset();

        graphics.fillGradient(0, 0, this.width, this.height, SCREEN_BG_TOP, SCREEN_BG_BOTTOM);

        graphics.pose().pushMatrix();
        graphics.pose().translate(transform.translateX(), transform.translateY());
        graphics.pose().scale(transform.scale(), transform.scale());

        graphics.fillGradient(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), FRAME_BG_TOP, FRAME_BG_BOTTOM);
        // Two highlight lines along the top edge of the frame; the second overdraws the first
        // pixel row of the first.
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 2, -663837233);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 1, 681038079);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + 1, layout.panelY() + layout.panelHeight(), PANEL_BORDER);
        graphics.fill(layout.panelX() + layout.panelWidth() - 1, layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), PANEL_BORDER);
        graphics.fill(layout.panelX(), layout.panelY() + layout.panelHeight() - 1, layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), PANEL_BORDER);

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
        // While a dropdown is open, widgets receive a mouse position far outside the canvas, so
        // none of them draws a hover state under the open list.
        super.extractRenderState(graphics,
                this.activeDropdown == ActiveDropdown.NONE ? canvasMouseX : -0x20000000,
                this.activeDropdown == ActiveDropdown.NONE ? canvasMouseY : -0x20000000,
                partialTick);
        renderDropdown(graphics, canvasMouseX, canvasMouseY);
        renderManualRefreshOverlay(graphics, layout);
        graphics.pose().popMatrix();

        // The tooltip is looked up in canvas coordinates but placed at the raw screen mouse
        // position plus a small offset, because the canvas matrix has already been popped.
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
        // The debounced search fires once the deadline has passed, provided the typed text still
        // differs from the applied query and no refresh lock holds; otherwise the deadline is kept
        // for a later tick.
        if (this.pendingSearchApplyAtMillis > 0L
                && now >= this.pendingSearchApplyAtMillis
                && !this.pendingSearchText.equals(this.searchText)
                && !isManualRefreshInteractionLocked()) {
            applyPendingSearch();
        }
        int loadedPages = ReheadedClient.HEAD_CATALOG.snapshotLoadedPages();
        // A change in the number of loaded snapshot pages means new catalog data. A background
        // reload is queued rather than issued directly, so the throttle below applies to it.
        if (loadedPages != this.lastObservedCatalogLoadedPages) {
            this.lastObservedCatalogLoadedPages = loadedPages;
            if (this.activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()) {
                this.backgroundRefreshPending = true;
            }
        }
        // The background reload keeps the selection and scroll position. It waits until no page
        // load or refresh lock is active and at least 650 ms have passed since the previous one.
        if (this.backgroundRefreshPending
                && !this.loadingPage
                && !isManualRefreshInteractionLocked()
                && this.activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS
                && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()
                && now - this.lastBackgroundRefreshRequestAtMillis >= BACKGROUND_REFRESH_THROTTLE_MS) {
            this.backgroundRefreshPending = false;
            this.lastBackgroundRefreshRequestAtMillis = now;
            requestPage(true);
        }
    }

    /**
     * Runs every tick but acts only when one of four observed values changes: refresh in progress,
     * estimate ready, seconds remaining (-1 when there is no estimate), and manual-refresh
     * cooldown seconds. On a change it rewrites a refresh or cooldown status and re-runs
     * updateControls.
     */
    private void syncDynamicRefreshUi() {
        boolean refreshing = ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() || ReheadedClient.clientCatalogRefreshInProgress();
        boolean refreshEstimateReady = refreshing && ReheadedClient.HEAD_CATALOG.snapshotRefreshEstimateReady();
        long refreshEstimateSeconds = refreshEstimateReady ? estimatedRefreshSecondsRemaining() : -1L;
        long manualRefreshCooldownSeconds = ReheadedClient.manualCatalogRefreshCooldownRemainingSeconds();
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
        // Only texts set by the refresh flow are rewritten. A cooldown text is replaced by a fresh
        // countdown, or cleared once the cooldown reaches zero.
        if (refreshing && this.statusText.startsWith(MANUAL_REFRESH_STATUS_PREFIX)) {
            this.statusText = manualRefreshStatusText();
        } else if (this.statusText.startsWith("Refresh available again in ")) {
            this.statusText = manualRefreshCooldownSeconds > 0L ? manualRefreshCooldownStatusText() : "";
        }
        updateControls();
    }
    private void requestPage() {
        requestPage(false);
    }

    /**
     * Loads pageIndex for the current query, category, scope and sort. preserveSelection keeps the
     * scroll offset, and also the selected entry while it is still on the page.
     */
    private void requestPage(boolean preserveSelection) {
        // Before the first custom-head snapshot exists, no request is made: the page is emptied
        // and the status explains the wait. This path does not increment the page token.
        if (isWaitingForInitialCustomHeadSnapshot()) {
            this.loadingPage = false;
            this.loadingSelection = false;
            this.showingFallback = false;
            this.currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
            if (!this.playerLookupSelected && !hasActiveRotatedSelection()) {
                this.previewStack = ItemStack.EMPTY;
            }
            this.statusText = initialSnapshotStatusText();
            updateControls();
            return;
        }
        // The token is incremented before either path, so an older asynchronous load that
        // completes later is ignored.
        int requestToken = ++this.pageRequestToken;
        // A non-null result from the catalog is applied at once, with no loading state; null falls
        // through to the asynchronous load.
        HeadCatalogPage snapshotPage = ReheadedClient.HEAD_CATALOG.tryLoadPageImmediately(
                this.searchText,
                this.activeCategory,
                this.activeCatalogSource,
                this.searchScope,
                catalogSort(),
                this.pageIndex
        );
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
        // The main preview is cleared unless it shows a player lookup or a rotated head, since
        // neither depends on the page.
        if (!this.playerLookupSelected && !hasActiveRotatedSelection()) {
            this.previewStack = ItemStack.EMPTY;
        }
        updateControls();

        ReheadedClient.HEAD_CATALOG.loadPage(this.searchText, this.activeCategory, this.activeCatalogSource, this.searchScope, catalogSort(), this.pageIndex)
                .whenComplete((loadedPage, throwable) -> Minecraft.getInstance().execute(() -> {
                    if (requestToken != this.pageRequestToken) {
                        return;
                    }
                    if (throwable != null) {
                        // Any failure switches to the bundled sample catalog instead of leaving
                        // the list empty.
                        applyFallbackPage(throwable);
                        return;
                    }
                    this.loadingPage = false;
                    this.showingFallback = false;
                    updateBackgroundCatalogStatus();
                    applyPage(loadedPage, preserveSelection);
                }));
    }

    /**
     * Uses the sample catalog from ReheadedMod with a page size of 24 and the same query,
     * category, page, scope and sort. preserveSelection is false, so the list scrolls to the top
     * and the first visible row is selected.
     */
    private void applyFallbackPage(Throwable throwable) {
        this.loadingPage = false;
        this.showingFallback = true;
        this.statusText = "API unavailable, showing bundled sample heads";
        ReheadedMod.LOGGER.warn("Catalog API load failed for {}", this.activeCatalogSource.cacheKey(), throwable);
        applyPage(ReheadedMod.HEAD_CATALOG.page(this.searchText, this.activeCategory, this.pageIndex, FALLBACK_PAGE_SIZE, false, this.searchScope, catalogSort()), false);
    }

    /**
     * The entry caches must be dropped because resultEntries keys its memo on the page object.
     * pageIndex then follows the page number the catalog actually returned.
     */
    private void applyPage(HeadCatalogPage page, boolean preserveSelection) {
        this.currentPage = page;
        invalidateEntryCaches();
        this.pageIndex = this.currentPage.pageNumber();
        // Without preserveSelection, the list scrolls back to the top.
        if (!preserveSelection) {
            this.listOffset = 0;
        }
        syncSelection(preserveSelection);
        clearTransientStatusIfReady();
    }

    /**
     * Decides which catalog entry is selected after a page change, then which preview to show. An
     * entry still on the page is kept unless preserveSelection is false, in which case the first
     * visible non-lookup row wins. A missing entry is replaced by that row, or by the page's first
     * entry when no such row is visible.
     */
    private void syncSelection(boolean preserveSelection) {
        List<HeadEntry> entries = filteredCurrentPageEntries();
        clampListOffset();
        // An empty page clears the catalog selection but leaves a player-lookup selection in
        // place.
        if (entries.isEmpty()) {
            if (!this.playerLookupSelected) {
                this.selectedEntry = null;
                this.selectedEntryExplicit = false;
            }
        } else {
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

        // The preview follows the same priority as activeSelection: a selected player lookup, then
        // an active rotated head, then an empty preview for an empty page. Only otherwise are
        // details requested for the catalog entry.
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

    /**
     * Central refresh of widget geometry and state, called after nearly every state change.
     * Positions are synced first, then each widget's visible and active flags and labels, and
     * finally the rotator controls.
     */
    private void updateControls() {
        syncActionRowLayout();
        boolean refreshLocked = isManualRefreshInteractionLocked();
        boolean refreshOnCooldown = ReheadedClient.manualCatalogRefreshOnCooldown();
        // The source link is hidden while the rotator is open or when the active catalog entry has
        // no URL; renderPreview still hides and shows it on each frame.
        boolean sourceLinkVisible = !this.rotatorOpen && !currentSourcePageUrl().isBlank();
        if (this.openSourceLinkButton != null) {
            this.openSourceLinkButton.visible = sourceLinkVisible;
            this.openSourceLinkButton.active = sourceLinkVisible && !refreshLocked;
        }
        if (this.refreshButton != null) {
            boolean refreshButtonVisible = canShowManualRefreshButton();
            this.refreshButton.visible = refreshButtonVisible;
            // During a cooldown the refresh button stays visible but inactive; it is also inactive
            // during page loads and refresh locks.
            this.refreshButton.active = refreshButtonVisible && !this.loadingPage && !refreshLocked && !refreshOnCooldown;
            this.refreshButton.setMessage(Component.literal("\u27F3"));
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
            // Next is enabled only if another page exists; on page index 0 of a 1-page result, 0 +
            // 1 < 1 is false.
            this.nextPageButton.active = !this.loadingPage && !refreshLocked && this.pageIndex + 1 < this.currentPage.totalPages();
        }

        if (this.openRotatorButton != null) {
            this.openRotatorButton.visible = !this.rotatorOpen;
            this.openRotatorButton.active = !this.rotatorOpen && !refreshLocked;
        }
        if (this.actionButton != null) {
            this.actionButton.visible = true;
            // The primary action needs no page or selection load in flight, no lock, a selection
            // that is ready for action, and a route for sending the request.
            this.actionButton.active = !this.loadingPage && !this.loadingSelection && !refreshLocked && activeSelectionReadyForAction() && canRequestSelection();
            this.actionButton.setMessage(Component.literal(primaryActionLabel()));
        }
        if (this.usernameBox != null) {
            this.usernameBox.visible = true;
            this.usernameBox.active = !refreshLocked;
        }
        if (this.useUsernameButton != null) {
            this.useUsernameButton.visible = true;
            // Enabled only while HeadSelectionData accepts the typed text as a player username.
            this.useUsernameButton.active = !refreshLocked && HeadSelectionData.isValidPlayerUsername(this.customUsernameText);
        }
        // The rotator buttons depend on the same lock plus the rotator source, so they are synced
        // last.
        syncRotatorControls();
    }

    /**
     * Scroll bar geometry in canvas space. maxOffset is at least 1, so the thumb-position division
     * in scrollBarMetrics never divides by zero.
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
        /**
         * The hit area spans from 2 pixels left of the track to 6 pixels right of its left edge,
         * wider than the 4-pixel bar that renderScrollBar draws; the top and bottom edges are
         * inclusive.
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

    /**
     * Geometry of the open dropdown list. Its height is the option count times the option height,
     * and selectedIndex marks the current choice.
     */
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
            return this.labels.size() * this.optionHeight;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width
                    && mouseY >= this.y && mouseY <= this.y + this.height();
        }

        /**
         * Returns -1 above or below the list. The bottom edge is inclusive, so y exactly at y +
         * height gives labels.size(), which the clamp turns into the last index.
         */
        private int optionIndex(double mouseY) {
            if (mouseY < this.y || mouseY > this.y + this.height()) {
                return -1;
            }
            return Math.max(0, Math.min(this.labels.size() - 1, ((int) mouseY - this.y) / this.optionHeight));
        }

        private int optionY(int index) {
            return this.y + index * this.optionHeight;
        }
    }

    /**
     * Buttons are tested in a fixed order, and the first one under the pointer supplies the
     * tooltip; hidden buttons never match.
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
        return tooltipForButton(refreshButton, mouseX, mouseY, refreshButtonTooltipText());
    }

    /**
     * Hit test in canvas coordinates, with inclusive left and top edges and exclusive right and
     * bottom edges.
     */
    private @Nullable Component tooltipForButton(@Nullable Button button, int mouseX, int mouseY, String text) {
        if (button == null || !button.visible) {
            return null;
        }
        if (mouseX < button.getX() || mouseX >= button.getX() + button.getWidth()) {
            return null;
        }
        if (mouseY < button.getY() || mouseY >= button.getY() + button.getHeight()) {
            return null;
        }
        return Component.literal(text);
    }

    /**
     * Shows the selected catalog entry. Entries that already carry a texture value go straight to
     * the skin preview; in sample mode no details are fetched; otherwise details load
     * asynchronously and, on success, replace the entry on the page before continuing to the skin
     * preview.
     */
    private void requestSelectedEntryDetails() {
        if (selectedEntry == null) {
            if (!hasActiveRotatedSelection()) {
                previewStack = ItemStack.EMPTY;
            }
            loadingSelection = false;
            updateControls();
            return;
        }
        // Never null here, because selectedEntry was checked above.
        HeadSelectionData selection = selectionForEntry(selectedEntry);
        if (selection.usesTextureValue()) {
            loadWebsiteHeadPreview(selectedEntry, selection, true);
            return;
        }
        // Sample entries without a texture value cannot be previewed, and an explicitly chosen one
        // also fails as rotator source.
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
        // The preview is cleared while details load, so the old head is not shown for the new
        // entry.
        loadingSelection = true;
        previewStack = ItemStack.EMPTY;
        // The entry id is captured so the callback can check that the same entry is still
        // selected.
        String requestedId = selectedEntry.internalId();
        int requestToken = ++detailRequestToken;
        updateControls();
        ReheadedClient.HEAD_CATALOG.loadDetails(selectedEntry)
                .whenComplete((detailedEntry, error) -> Minecraft.getInstance().execute(() -> {
                    // Ignore responses for requests that were superseded or for a different selection.
                    if (requestToken != detailRequestToken || this.selectedEntry == null
                            || !this.selectedEntry.internalId().equals(requestedId)) {
                        return;
                    }
                    loadingSelection = false;
                    if (error == null && detailedEntry != null) {
                        // The detailed entry replaces both the selection and its row on the page.
                        // replaceEntry returns a new page object, so the caches keyed on the old
                        // one are cleared.
                        this.selectedEntry = detailedEntry;
                        currentPage = replaceEntry(currentPage, detailedEntry);
                        invalidateEntryCaches();
                        loadWebsiteHeadPreview(detailedEntry, selectionForEntry(detailedEntry), true);
                        return;
                    }
                    // On failure the page is kept but the preview failure is reported, and the
                    // preview stays empty.
                    statusText = "Loaded page, but the selected preview failed";
                    if (shouldTrackRotatorSource(this.selectedEntry)) {
                        failRotatorSource(this.selectedEntry, "Couldn't load that head for the rotator.");
                    }
                    updateControls();
                }));
    }

    /**
     * Pressing the button of the open dropdown closes it; pressing another dropdown's button
     * switches to that dropdown.
     */
    private void toggleDropdown(ActiveDropdown dropdown) {
        activeDropdown = activeDropdown == dropdown ? ActiveDropdown.NONE : dropdown;
    }

    /**
     * ConfirmLinkScreen asks the player before the URL is opened.
     */
    private void openCurrentSourceLink() {
        String url = currentSourcePageUrl();
        if (url.isBlank()) {
            return;
        }
        ConfirmLinkScreen.confirmLinkNow(this, url);
    }

    /**
     * Returns the trimmed source URL of the active catalog entry, or an empty string for player
     * heads and for entries without a URL.
     */
    private String currentSourcePageUrl() {
        HeadEntry entry = activeCatalogEntry();
        if (entry == null || entry.sourceUrl() == null) {
            return "";
        }
        return entry.sourceUrl().trim();
    }

    /**
     * Responder for the search box. Typing back to the applied query cancels any pending search;
     * any other edit pushes the deadline 300 ms past the latest keystroke. Four letters typed 100
     * ms apart therefore apply once, 300 ms after the last.
     */
    private void scheduleSearchUpdate(String text) {
        pendingSearchText = text == null ? "" : text;
        if (pendingSearchText.equals(searchText)) {
            pendingSearchApplyAtMillis = -1L;
            return;
        }
        // Debounce typing before the search is applied.
        pendingSearchApplyAtMillis = System.currentTimeMillis() + SEARCH_DEBOUNCE_MS;
    }

    /**
     * Applies the typed query and returns to page 0 and the top of the list; an unchanged query
     * only clears the deadline.
     */
    private void applyPendingSearch() {
        pendingSearchApplyAtMillis = -1L;
        if (pendingSearchText.equals(searchText)) {
            return;
        }
        searchText = pendingSearchText;
        pageIndex = 0;
        listOffset = 0;
        requestPage();
    }

    /**
     * Returns false only when no dropdown geometry exists. Otherwise every click, on or off the
     * open dropdown, is consumed and the dropdown is closed.
     */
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
        // optionIndex already clamps, so this guard only rejects a result of -1.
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

    /**
     * Choosing the current category does nothing. Otherwise the list restarts at page 0, and the
     * first visible row becomes the selection.
     */
    private void selectCategoryOption(int index) {
        // Option 0 is "All categories".
        HeadCategory category = index == 0 ? null : HeadCategory.values()[index - 1];
        if (activeCategory == category) {
            return;
        }
        activeCategory = category;
        pageIndex = 0;
        listOffset = 0;
        requestPage();
    }

    /**
     * Unlike the other dropdowns, choosing the current sort mode still reloads. The reload keeps
     * the selected entry while it is still on the new first page, but the list restarts at the
     * top.
     */
    private void selectSortOption(int index) {
        SortMode[] modes = SortMode.values();
        if (index < 0 || index >= modes.length) {
            return;
        }
        sortMode = modes[index];
        pageIndex = 0;
        listOffset = 0;
        requestPage(true);
    }

    /**
     * Maps the option index onto HeadSearchScope.values(); out-of-range or unchanged choices do
     * nothing.
     */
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

    /**
     * Dims the whole panel, then draws the option card. The selected option's highlight takes
     * precedence over the hover highlight, and a 2-pixel accent bar marks the selection.
     */
    private void renderDropdown(GuiGraphicsExtractor extractor, int mouseX, int mouseY) {
        DropdownMetrics metrics = dropdownMetrics();
        if (metrics == null) {
            return;
        }
        Layout layout = layout();
        extractor.fill(layout.panelX() + 1, layout.panelY() + 1, layout.panelX() + layout.panelWidth() - 1,
                layout.panelY() + layout.panelHeight() - 1, 637534208);
        drawCard(extractor, metrics.x(), metrics.y(), metrics.width(), metrics.height(), -14734796, -15261912);
        for (int index = 0; index < metrics.labels().size(); index++) {
            int optionY = metrics.optionY(index);
            // Hover also requires the pointer to be inside the list, because optionIndex on its
            // own clamps positions at the bottom edge.
            boolean hovered = metrics.optionIndex(mouseY) == index && metrics.contains(mouseX, mouseY);
            boolean selected = index == metrics.selectedIndex();
            int highlightColor = selected ? -11835270 : hovered ? -12759717 : 0;
            if (highlightColor != 0) {
                extractor.fill(metrics.x() + 1, optionY, metrics.x() + metrics.width() - 1,
                        optionY + metrics.optionHeight(), highlightColor);
            }
            if (selected) {
                extractor.fill(metrics.x() + 1, optionY, metrics.x() + 3, optionY + metrics.optionHeight(), ACCENT_STEEL_BLUE);
            }
            drawSnappedString(extractor, metrics.labels().get(index), metrics.x() + 8, optionY + 5, TEXT_SECONDARY);
        }
    }

    /**
     * Builds the open dropdown's geometry just below its button with a 2-pixel gap, at least 168,
     * 150 or 148 pixels wide for category, scope and sort. The category labels begin with All
     * categories, so the selected index is the ordinal plus 1, or 0 when no category is set.
     */
    private DropdownMetrics dropdownMetrics() {
        if (activeDropdown == ActiveDropdown.CATEGORY && categoryButton != null) {
            List<String> labels = new ArrayList<>();
            labels.add("All categories");
            for (HeadCategory category : HeadCategory.values()) {
                labels.add(category.displayName());
            }
            int selectedIndex = activeCategory == null ? 0 : activeCategory.ordinal() + 1;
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
                    Math.max(searchScopeButton.getWidth(), SEARCH_SCOPE_DROPDOWN_WIDTH), SEARCH_SCOPE_DROPDOWN_OPTION_HEIGHT, labels, searchScope.ordinal());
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
        return null;
    }

    /**
     * Asks for confirmation before a manual refresh. The dialog text depends on whether a remote
     * server's catalog is in use and whether a sync is already running; in the latter case it
     * shows the time remaining instead of the full estimate.
     */
    private void confirmManualCatalogRefresh() {
        if (!canShowManualRefreshButton()) {
            return;
        }
        if (ReheadedClient.manualCatalogRefreshOnCooldown()) {
            statusText = manualRefreshCooldownStatusText();
            updateControls();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean usingRemoteServerCatalog = ReheadedClient.HEAD_CATALOG.usingRemoteServerCatalog();
        boolean syncInProgress = ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()
                || ReheadedClient.serverCatalogRefreshInProgress();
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
        // The confirm callback first returns to this screen, then re-checks the cooldown, because
        // time may have passed while the dialog was open.
        minecraft.setScreen(new ConfirmScreen(accepted -> {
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
            // The lock is taken before the refresh starts. If a warmup is already running, the
            // screen only waits on it; otherwise, a refused background refresh releases the lock
            // and shows the cooldown.
            beginManualRefreshInteractionLock();
            if (ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
                statusText = manualRefreshStatusText();
            } else {
                statusText = manualRefreshStatusText();
                if (!ReheadedClient.refreshCatalogInBackground()) {
                    manualRefreshInteractionLock = false;
                    statusText = manualRefreshCooldownStatusText();
                }
            }
            updateControls();
        }, title, message, Component.literal("Accept"), Component.literal("Deny")));
    }

    /**
     * Whether ReheadedClient currently allows manual catalog refreshes; this controls the refresh
     * button, its badge and the confirmation.
     */
    private boolean canShowManualRefreshButton() {
        return ReheadedClient.canManuallyRefreshCatalog();
    }

    /**
     * True while the live catalog is configured but no snapshot entries exist yet. Page requests
     * are then skipped and the list shows a preparing message.
     */
    private boolean isWaitingForInitialCustomHeadSnapshot() {
        return activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS
                && ReheadedClient.HEAD_CATALOG.liveCatalogConfigured()
                && !ReheadedClient.HEAD_CATALOG.hasSnapshotEntries();
    }

    private String initialSnapshotStatusText() {
        if (ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress() || ReheadedClient.serverCatalogRefreshInProgress()) {
            return INITIAL_SNAPSHOT_LOADING_STATUS_TEXT;
        }
        return INITIAL_SNAPSHOT_UNAVAILABLE_STATUS_TEXT;
    }

    /**
     * Locked when this screen started a refresh, or when any catalog warmup, client refresh or
     * server refresh reports in progress, so a refresh started elsewhere also blocks input.
     */
    private boolean isManualRefreshInteractionLocked() {
        return manualRefreshInteractionLock || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()
                || ReheadedClient.clientCatalogRefreshInProgress() || ReheadedClient.serverCatalogRefreshInProgress();
    }

    /**
     * Marks the client refresh globally, so the tick sync keeps the lock and other code can see
     * it, then drops any drag, open dropdown, pending search deadline and text focus.
     */
    private void beginManualRefreshInteractionLock() {
        manualRefreshInteractionLock = true;
        ReheadedClient.markClientCatalogRefreshInProgress();
        clearRefreshLockInteractionState();
    }

    /**
     * Clears interactions in progress. The pending search text itself is kept, but without a
     * deadline it is applied only by keyPressed or a further edit.
     */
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

    /**
     * Per-tick lock sync. The global flag is refreshed first, and while it is set the lock is
     * adopted and the status kept current. When the flag clears while this screen held the lock,
     * the lock ends, the status reports completion and a background page reload is queued.
     */
    private void syncManualRefreshInteractionLock() {
        ReheadedClient.syncClientCatalogRefreshInProgress();
        if (!manualRefreshInteractionLock && !ReheadedClient.clientCatalogRefreshInProgress()) {
            return;
        }
        if (ReheadedClient.clientCatalogRefreshInProgress()) {
            manualRefreshInteractionLock = true;
            clearRefreshLockInteractionState();
            statusText = manualRefreshStatusText();
            return;
        }
        // The refresh this screen was waiting on has finished.
        manualRefreshInteractionLock = false;
        statusText = MANUAL_REFRESH_COMPLETE_STATUS_TEXT;
        if (activeCatalogSource == CatalogHeadSource.CUSTOM_HEADS && ReheadedClient.HEAD_CATALOG.hasSnapshotEntries()) {
            backgroundRefreshPending = true;
        }
        updateControls();
    }

    /**
     * The badge needs the refresh button, no lock or warmup, a known sync time, and the Thursday
     * rule.
     */
    private boolean shouldShowRefreshAttentionBadge() {
        if (!canShowManualRefreshButton() || isManualRefreshInteractionLocked()
                || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
            return false;
        }
        long syncedAtEpochMillis = refreshReminderSyncedAtEpochMillis();
        return syncedAtEpochMillis > 0L && shouldRecommendRefreshThisThursday(syncedAtEpochMillis);
    }

    /**
     * Tooltip text by state. With a remote server catalog it reports a running server sync, the
     * cooldown, the plain action, or a recommended refresh with its age. A local catalog gets the
     * same cases, except that a running sync shows the time remaining or that it is still being
     * estimated.
     */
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

    /**
     * When connected to a remote server, only the server snapshot's sync time counts; otherwise
     * the newer of the server and local sync times is used, so a server time of 0 and any local
     * time gives the local time.
     */
    private long refreshReminderSyncedAtEpochMillis() {
        Minecraft minecraft = this.minecraft;
        long serverSyncedAtEpochMillis = ReheadedClient.serverCatalogSnapshotSyncedAtEpochMillis();
        // On a remote server only the server snapshot matters.
        if (minecraft != null && minecraft.level != null && !minecraft.isLocalServer()) {
            return serverSyncedAtEpochMillis;
        }
        return Math.max(serverSyncedAtEpochMillis, ReheadedClient.HEAD_CATALOG.snapshotSyncedAtEpochMillis());
    }

    /**
     * LocalDate.now() uses the system default time zone, so the Thursday check follows the
     * player's clock.
     */
    private boolean shouldRecommendRefreshThisThursday(long syncedAtEpochMillis) {
        return snapshotAgeDays(syncedAtEpochMillis) >= SNAPSHOT_REFRESH_ATTENTION_MIN_AGE_DAYS && LocalDate.now().getDayOfWeek() == DayOfWeek.THURSDAY;
    }

    /**
     * Whole days since the given time. Duration.toDays truncates, so 6 days and 23 hours count as
     * 6; a non-positive input, or a clock that is behind the sync time, yields 0.
     */
    private long snapshotAgeDays(long snapshotLoadedAt) {
        if (snapshotLoadedAt <= 0L) {
            return 0L;
        }

        long elapsedMillis = Math.max(0L, System.currentTimeMillis() - snapshotLoadedAt);
        return Math.max(0L, Duration.ofMillis(elapsedMillis).toDays());
    }

    /**
     * Both estimates are raised to at least 1 second before they are formatted.
     */
    private long estimatedRefreshSeconds() {
        return Math.max(1L, ReheadedClient.HEAD_CATALOG.estimatedSnapshotRefreshSeconds());
    }

    private long estimatedRefreshSecondsRemaining() {
        return Math.max(1L, ReheadedClient.HEAD_CATALOG.estimatedSnapshotRefreshSecondsRemaining());
    }

    /**
     * Status text while a manual refresh runs: server wording for a remote catalog, otherwise
     * local wording, with or without the estimated time remaining.
     */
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

    /**
     * Draws a scaled exclamation mark in the top-right corner of the refresh button.
     * HeaderIconButton calls this for every header icon, so the identity check limits it to the
     * refresh button.
     */
    private void renderRefreshAttentionBadge(GuiGraphicsExtractor guiGraphics, Button button) {
        if (button != this.refreshButton || !this.shouldShowRefreshAttentionBadge()) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        String badgeText = "!";
        float scale = REFRESH_BADGE_SCALE;
        int badgeWidth = font.width(badgeText);
        float scaledWidth = badgeWidth * scale;
        float badgeX = button.getX() + button.getWidth() - scaledWidth - 3.0F;
        float badgeY = button.getY() + 0.5F;
        int outline = REFRESH_BADGE_SHADOW;
        int fill = REFRESH_BADGE_TEXT;

        var pose = guiGraphics.pose();
        pose.pushMatrix();
        pose.translate(badgeX, badgeY);
        pose.scale(scale, scale);
        // The darker copy, offset one unit down and right and drawn first, acts as a shadow behind
        // the fill.
        guiGraphics.text(font, badgeText, 1, 1, outline, false);
        guiGraphics.text(font, badgeText, 0, 0, fill, false);
        pose.popMatrix();
    }

    /**
     * Drawn last inside the canvas, so it covers all widgets while the lock holds. The card width
     * is clamped between 220 and 320 (820 - 80 = 740 gives 320), and the card is centred in the
     * panel.
     */
    private void renderManualRefreshOverlay(GuiGraphicsExtractor guiGraphics, Layout layout) {
        if (!this.isManualRefreshInteractionLocked()) {
            return;
        }

        int scrimColor = REFRESH_LOCK_OVERLAY;
        int centerColor = REFRESH_LOCK_PANEL;
        int borderColor = REFRESH_LOCK_PANEL_BORDER;
        int titleColor = TEXT_PRIMARY;
        int subtitleColor = TEXT_MUTED;

        guiGraphics.fill(
                layout.panelX(),
                layout.panelY(),
                layout.panelX() + layout.panelWidth(),
                layout.panelY() + layout.panelHeight(),
                scrimColor
        );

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
     * Updates the status from background catalog activity, in priority order: refresh lock,
     * waiting for the first snapshot, an active warmup message, and otherwise clearing transient
     * texts.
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
            // A warmup message replaces only a blank status or an earlier background-sync text, so
            // messages from player actions are not overwritten.
            if (this.statusText.isBlank()
                    || this.statusText.startsWith("Syncing custom-head API in background")
                    || this.statusText.equals("Refreshing custom-head API in background...")) {
                this.statusText = warmupStatusText;
            }
            return;
        }

        this.clearTransientStatusIfReady();
    }

    /**
     * Transient texts are cleared only when nothing is loading and no warmup runs, which lets the
     * footer show the result count.
     */
    private void clearTransientStatusIfReady() {
        if (this.loadingPage || this.loadingSelection || ReheadedClient.HEAD_CATALOG.snapshotWarmupInProgress()) {
            return;
        }

        if (this.isTransientStatusText(this.statusText)) {
            this.statusText = "";
        }
    }

    /**
     * Recognises the loading and refresh texts that this screen and the warmup set. Anything else,
     * such as errors or selection messages, stays until it is replaced.
     */
    private boolean isTransientStatusText(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String apiLabelLoading = "Loading " + this.activeCatalogSource.label().toLowerCase(Locale.ROOT) + "...";
        return value.equals("Loading Minecraft-Heads API...")
                || value.equals(apiLabelLoading)
                || value.startsWith("Syncing custom-head API in background")
                || value.equals("Refreshing custom-head API in background...")
                || value.equals("Custom-head API sync is already running in background...")
                || value.startsWith(MANUAL_REFRESH_STATUS_PREFIX)
                || value.equals(MANUAL_REFRESH_COMPLETE_STATUS_TEXT)
                || value.equals(INITIAL_SNAPSHOT_LOADING_STATUS_TEXT)
                || value.equals(INITIAL_SNAPSHOT_UNAVAILABLE_STATUS_TEXT);
    }

    /**
     * Stops at page 0 at the low end. At the high end it relies on the next button being disabled
     * on the last page, and on applyPage adopting the page number returned.
     */
    private void changePage(int delta) {
        this.pageIndex = Math.max(0, this.pageIndex + delta);
        this.requestPage();
    }

    /**
     * Selects a catalog entry. Re-clicking the current entry reloads it as rotator source and
     * restores its plain preview; a new entry clears any rotated result and requests its details.
     * Only explicit selections start a new rotator source.
     */
    private void selectEntry(HeadEntry entry, boolean explicitSelection) {
        if (entry == null) {
            return;
        }

        if (sameEntry(entry, this.selectedEntry)) {
            if (explicitSelection) {
                this.selectedEntryExplicit = true;
                this.playerLookupSelected = false;
                this.clearRotatedSelection(true);
                this.beginRotatorSource(entry);
                HeadSelectionData selection = this.selectionForEntry(entry);
                // A head whose skin is already cached completes the rotator source at once.
                // Otherwise details are requested, or, in sample mode, the source fails.
                if (this.selectionCanRenderNow(selection)) {
                    this.completeRotatorSource(entry, selection);
                } else if (!this.showingFallback) {
                    this.requestSelectedEntryDetails();
                } else if (this.showingFallback) {
                    this.failRotatorSource(entry, "This head is unavailable for the rotator right now.");
                }
                this.updateControls();
            }
            return;
        }

        // Choosing a different entry drops the player-lookup selection and the rotated result;
        // requestSelectedEntryDetails rebuilds the preview.
        this.playerLookupSelected = false;
        this.clearRotatedSelection(false);
        this.selectedEntryExplicit = explicitSelection;
        if (explicitSelection) {
            this.beginRotatorSource(entry);
        }
        this.selectedEntry = entry;
        this.requestSelectedEntryDetails();
    }

    /**
     * Looks up a player head by the trimmed username. The current rotator source is saved so it
     * can be restored if the lookup fails, and only the newest lookup's result is applied.
     */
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
        HeadSelectionData previousRotatorSelection = this.rotatorSourceSelection;
        // A copy of the Original stack is kept so it can be restored after a failure.
        ItemStack previousRotatorPreview = this.rotatorSourcePreviewStack.isEmpty()
                ? ItemStack.EMPTY
                : this.rotatorSourcePreviewStack.copy();
        String previousRotatorSourceEntryId = this.rotatorSourceEntryId;
        String previousRotatorSourceName = this.rotatorSourceName;
        this.clearRotatedSelection(false);
        this.cancelPendingRotatorRequest();
        this.loadingSelection = true;
        this.statusText = "Looking up player head: " + username;
        // With the rotator open, the lookup becomes the pending rotator source under a temporary
        // id; with the rotator closed, only the main preview is cleared.
        if (this.rotatorOpen) {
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

        ReheadedClient.PLAYER_HEAD_LOOKUP.resolve(username).whenComplete((selection, throwable) -> Minecraft.getInstance().execute(() -> {
            if (requestToken != this.usernameLookupRequestToken) {
                return;
            }

            this.loadingSelection = false;
            this.rotatorSourceLoading = false;
            // A failure, an empty result, or a selection without a texture value restores the
            // previous rotator source. For not-found errors friendlyPlayerLookupError returns an
            // empty string, so the footer then shows the result count.
            if (throwable != null || selection == null || !selection.usesTextureValue()) {
                String errorMessage = this.friendlyPlayerLookupError(throwable);
                this.statusText = errorMessage;
                if (this.rotatorOpen) {
                    this.rotatorSourceSelection = previousRotatorSelection;
                    this.rotatorSourcePreviewStack = previousRotatorPreview;
                    this.rotatorSourceEntryId = previousRotatorSelection == null ? "" : previousRotatorSourceEntryId;
                    this.rotatorSourceName = previousRotatorSelection == null ? "" : previousRotatorSourceName;
                    this.rotatorStatusText = errorMessage;
                }
                this.updateControls();
                return;
            }

            // The cached preview skin is swapped in when available, and the caches are cleared
            // because the lookup row is part of resultEntries.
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
            // Remembers the player head as rotator source for later screen instances and warms the
            // rotator with it.
            ReheadedClient.rememberRotatorSourceSelection(this.customUsernameSelection);
            ReheadedClient.HEAD_ROTATOR.warm(this.customUsernameSelection);
            this.updateControls();
            if (this.rotatorOpen) {
                this.refreshRotatorPreview(true);
            }
        }));
    }

    /**
     * Shows the Close, Tip, Turn and Spin buttons only while the rotator is open. The three
     * direction buttons also need a texture-based source and no lock.
     */
    private void syncRotatorControls() {
        boolean open = this.rotatorOpen;
        boolean manualLocked = this.isManualRefreshInteractionLocked();
        this.syncRotatorWidgetLabels();
        if (this.closeRotatorButton != null) {
            this.closeRotatorButton.visible = open;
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
            this.rotateHeadButton.visible = false;
            this.rotateHeadButton.active = false;
        }
    }

    /**
     * When the rotator source does not already match the chosen catalog entry, opening the rotator
     * re-selects that entry, which loads it as source. Otherwise the existing source is warmed and
     * its preview refreshed.
     */
    private void openRotator() {
        this.rotatorOpen = true;
        if (this.shouldSyncRotatorToSelectedEntryOnOpen()) {
            this.selectEntry(this.selectedEntry, true);
            return;
        }
        if (this.rotatorSourceSelection != null) {
            ReheadedClient.HEAD_ROTATOR.warm(this.rotatorSourceSelection);
        }
        this.updateControls();
        this.refreshRotatorPreview(true);
    }

    /**
     * On close, the main preview is rebuilt from activeSelection, which may still be the rotated
     * head if its source matches the selected entry.
     */
    private void closeRotator() {
        this.rotatorOpen = false;
        this.resetRotatorPreviewAnimation();
        this.syncMainPreviewToActiveSelection();
        this.updateControls();
    }

    /**
     * Applies a new orientation. The current result is queued so the swap animation can start from
     * it, and the old rotated result is dropped. With the rotator open a new preview is computed;
     * with it closed, only the status text changes.
     */
    private void updateRotatorState(HeadRotationState nextState) {
        HeadRotationState resolvedState = nextState == null ? HeadRotationState.DEFAULT : nextState;
        if (resolvedState.equals(this.rotatorState)) {
            return;
        }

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

    /**
     * The motion is recorded before the state changes, because refreshRotatorPreview, reached
     * through updateRotatorState, starts the animation that reads it. An empty result from
     * HeadOrientationSummary leaves the state unchanged.
     */
    private void tipHeadUp() {
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.TIP;
        HeadOrientationSummary.tipUp(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    /**
     * Same pattern as tipHeadUp, with the horizontal TURN motion.
     */
    private void turnHeadRight() {
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.TURN;
        HeadOrientationSummary.turnRight(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    /**
     * Same pattern as tipHeadUp, with the diagonal SPIN motion.
     */
    private void spinHead() {
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.SPIN;
        HeadOrientationSummary.spinAroundCurrentFront(this.rotatorState)
                .ifPresent(preset -> this.updateRotatorState(preset.state()));
    }

    /**
     * Starts loading a new rotator source. Pending rotations are voided, the result and animation
     * are cleared, and the id and name are recorded so that later completion or failure calls can
     * be matched against them.
     */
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

    /**
     * Completes the rotator source only for a renderable selection whose entry id matches the
     * pending source id, so a late result for another entry is ignored. The source is then
     * remembered, warmed and, with the rotator open, previewed.
     */
    private void completeRotatorSource(HeadEntry entry, HeadSelectionData selection) {
        if (entry == null || !this.selectionCanRenderNow(selection)) {
            return;
        }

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

    /**
     * Fails the rotator source only if the entry is still the pending source; the message becomes
     * the rotator status.
     */
    private void failRotatorSource(HeadEntry entry, String message) {
        if (entry == null) {
            return;
        }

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

    /**
     * Turns a lookup failure into a status message. A CompletionException is unwrapped one level.
     * A missing message gives a generic text, and a message containing not found gives an empty
     * string.
     */
    private String friendlyPlayerLookupError(Throwable throwable) {
        if (throwable == null) {
            return "That player head could not be loaded.";
        }

        Throwable cause = throwable instanceof CompletionException completionException && completionException.getCause() != null
                ? completionException.getCause()
                : throwable;
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return "That player head could not be loaded.";
        }

        String lowerMessage = message.trim().toLowerCase(Locale.ROOT);
        if (lowerMessage.contains("could not be found") || lowerMessage.contains("not found")) {
            return "";
        }

        return message;
    }

    /**
     * Rotation needs a loaded source that uses a texture value.
     */
    private boolean canRotateCurrentSource() {
        return this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesTextureValue();
    }

    private HeadSelectionData currentRotatorSource() {
        return this.rotatorSourceSelection;
    }

    /**
     * True when a catalog entry is selected, no player lookup is active, the rotator source is not
     * a player head, and the source does not already match that entry; openRotator then re-selects
     * the entry.
     */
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

        return !this.rotatorSourceMatchesEntry(this.selectedEntry);
    }

    private boolean rotatorSourceUsesPlayerUsername() {
        return this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesPlayerUsername();
    }

    /**
     * A loaded non-player source is matched by its own id. Otherwise the pending source id is
     * used, and a blank id never matches.
     */
    private boolean rotatorSourceMatchesEntry(HeadEntry entry) {
        if (entry == null) {
            return false;
        }

        if (this.rotatorSourceSelection != null && !this.rotatorSourceSelection.usesPlayerUsername()) {
            return entry.internalId().equals(this.rotatorSourceSelection.internalId());
        }

        return !this.rotatorSourceEntryId.isBlank() && entry.internalId().equals(this.rotatorSourceEntryId);
    }

    /**
     * Only an explicitly chosen entry that is still selected feeds the rotator source.
     */
    private boolean shouldTrackRotatorSource(HeadEntry entry) {
        return this.selectedEntryExplicit && sameEntry(entry, this.selectedEntry);
    }

    /**
     * Incrementing the token voids any rotation in flight. The queued stack and pending motion are
     * cleared too, so no stale animation starts.
     */
    private void cancelPendingRotatorRequest() {
        this.rotatorRequestToken++;
        this.rotatingHead = false;
        this.queuedRotatorPreviewStack = ItemStack.EMPTY;
        this.pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
    }

	/**
	 * Recomputes the rotated head for the current state after invalidating the rotator's cached
	 * result for it; the previous result is queued for the animation.
	 */
	private void rotateCurrentHead() {
		HeadSelectionData selection = currentRotatorSource();
		if (selection == null || !selection.usesTextureValue()) {
			this.rotatorStatusText = this.rotatorSourceMessage();
			this.updateControls();
			return;
		}

		this.queuedRotatorPreviewStack = this.rotatedPreviewStack.copy();
		this.clearRotatedSelection(false);
		ReheadedClient.HEAD_ROTATOR.invalidate(selection, this.rotatorState);
		this.refreshRotatorPreview(false);
	}

	/**
	 * Computes the Result preview for the current source and state. Without a usable source
	 * everything is cleared; the identity state reuses the source stack with no asynchronous work;
	 * any other state starts an asynchronous rotation guarded by the rotator token. resetRotation
	 * only chooses the status wording.
	 */
	private void refreshRotatorPreview(boolean resetRotation) {
		final int token = ++this.rotatorRequestToken;
		this.rotatingHead = false;
		HeadSelectionData selection = currentRotatorSource();
		if (selection == null || !selection.usesTextureValue()) {
			this.rotatedSelection = null;
			this.rotatedPreviewStack = ItemStack.EMPTY;
			this.queuedRotatorPreviewStack = ItemStack.EMPTY;
			this.rotatorStatusText = this.rotatorSourceMessage();
			this.resetRotatorPreviewAnimation();
			this.updateControls();
			return;
		}

		// No rotation is needed, so no rotated selection is stored and the main preview stays on
		// the original.
		if (this.rotatorState.isIdentity()) {
			this.rotatedSelection = null;
			this.rotatedPreviewStack = this.createPreviewStack(selection);
			this.startRotatorPreviewTransition(this.takeQueuedRotatorPreviewStack(), this.rotatedPreviewStack);
			this.rotatorStatusText = (resetRotation ? "Preview matches the selected head. " : "No extra rotation was needed. ")
				+ HeadOrientationSummary.describe(this.rotatorState);
			this.updateControls();
			return;
		}

		this.rotatingHead = true;
		this.rotatorStatusText = (resetRotation ? "Updating rotated preview. " : "Building the rotated version. ")
			+ HeadOrientationSummary.describe(this.rotatorState);
		this.updateControls();

		ReheadedClient.HEAD_ROTATOR.rotate(selection, this.rotatorState).whenComplete((result, throwable) -> Minecraft.getInstance().execute(() -> {
			if (token != this.rotatorRequestToken) {
				return;
			}

			this.rotatingHead = false;
			// A failure, or a result without a rotated selection, clears the result and reports a
			// readable error.
			if (throwable != null || result == null || result.rotatedSelection() == null) {
				this.rotatedSelection = null;
				this.rotatedPreviewStack = ItemStack.EMPTY;
				this.queuedRotatorPreviewStack = ItemStack.EMPTY;
				this.rotatorStatusText = this.friendlyRotatorError(throwable);
				this.resetRotatorPreviewAnimation();
				this.updateControls();
				return;
			}

			// A successful rotation becomes the active selection and the main preview, replacing
			// any player-lookup selection.
			this.playerLookupSelected = false;
			this.rotatedSelection = result.rotatedSelection();
			this.rotatedPreviewStack = this.createPreviewStack(result.rotatedSelection());
			this.startRotatorPreviewTransition(this.takeQueuedRotatorPreviewStack(), this.rotatedPreviewStack);
			this.previewStack = this.rotatedPreviewStack;
			this.statusText = "";
			this.rotatorStatusText = (resetRotation ? "Preview ready. " : "Rotated preview ready. ")
				+ HeadOrientationSummary.describe(this.rotatorState);
			this.updateControls();
		}));
	}

	/**
	 * Drops the rotated result and its animation. With reapplySelectedEntry, the main preview is
	 * rebuilt from the player lookup or the selected entry; a null selection yields an empty
	 * stack.
	 */
	private void clearRotatedSelection(boolean reapplySelectedEntry) {
		this.rotatedSelection = null;
		this.rotatedPreviewStack = ItemStack.EMPTY;
		this.clearRotatorPreviewTransition();
		if (!reapplySelectedEntry) {
			return;
		}

		HeadSelectionData selection = this.playerLookupSelected && this.customUsernameSelection != null
			? this.customUsernameSelection
			: this.selectionForEntry(this.selectedEntry);
		this.previewStack = this.createPreviewStack(selection);
	}

	/**
	 * Rotator status when no rotation can run, in priority order: a loaded source, a source still
	 * loading, an earlier message, a named source that failed, and finally a prompt.
	 */
	private String rotatorSourceMessage() {
		if (this.rotatorSourceSelection != null) {
			return this.rotatorStatusText.isBlank() ? "Ready to rotate the selected head." : this.rotatorStatusText;
		}
		if (this.rotatorSourceLoading) {
			return "Loading the selected head for the rotator...";
		}
		if (!this.rotatorStatusText.isBlank()) {
			return this.rotatorStatusText;
		}
		if (!this.rotatorSourceName.isBlank()) {
			return "Couldn't load that head for the rotator.";
		}
		return "Select a head or player name to start rotating.";
	}

	/**
	 * Walks the cause chain and maps the first message that contains one of the keywords. The
	 * keywords are tested in order, so a message containing both download and decode gets the
	 * download text.
	 */
	private String friendlyRotatorError(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			String message = current.getMessage();
			if (message != null && !message.isBlank()) {
				String trimmed = message.trim();
				if (trimmed.contains("usable skin URL")) {
					return "That head does not have usable skin data yet.";
				}
				if (trimmed.contains("download")) {
					return "Couldn't load the selected head skin right now.";
				}
				if (trimmed.contains("unsupported skin")) {
					return "That head uses a skin format the rotator can't handle yet.";
				}
				if (trimmed.contains("decode")) {
					return "The selected head skin could not be read.";
				}
				if (trimmed.contains("encode")) {
					return "The rotated head preview could not be created.";
				}
			}
			current = current.getCause();
		}
		return "Couldn't rotate that head right now.";
	}

	/**
	 * Draws the result list header, one row per visible entry, the empty-list message, the divider
	 * above the nav row, and the scroll bar.
	 */
	private void renderResults(GuiGraphicsExtractor guiGraphics, Layout layout, int mouseX, int mouseY) {
		java.util.List<HeadEntry> visibleEntries = visibleEntries();
		ResultListArea resultArea = resultListArea(layout);
		int rowX = resultArea.x();
		int firstRowY = resultArea.y();
		int rowWidth = resultArea.rowWidth();
		int hoveredRow = this.rowIndexAt(mouseX, mouseY);
		// The header shows the page number one-based, so page index 0 of 3 reads Page 1 of 3.
		String paginationInfo = "Page " + (this.currentPage.pageNumber() + 1) + " of " + this.currentPage.totalPages();
		drawSnappedString(guiGraphics, "Heads Catalog", layout.resultsX() + 10, layout.resultsY() + 7, TEXT_PRIMARY);
		drawSnappedString(
			guiGraphics,
			paginationInfo,
			layout.resultsX() + layout.resultsWidth() - 10 - this.font.width(paginationInfo),
			layout.resultsY() + 7,
			TEXT_DIM
		);
		guiGraphics.fill(layout.resultsX() + 10, layout.resultsY() + 18, layout.resultsX() + layout.resultsWidth() - 10, layout.resultsY() + 19, 0x243F5361);

		for (int index = 0; index < visibleEntries.size(); index++) {
			HeadEntry entry = visibleEntries.get(index);
			int rowY = resultArea.rowY(index);
			boolean hovered = index == hoveredRow;
			// The lookup row is selected exactly when the player lookup is. A catalog row needs
			// the same id as selectedEntry and no player-lookup selection.
			boolean selected = this.isPlayerLookupEntry(entry) ? this.playerLookupSelected : sameEntry(entry, this.selectedEntry) && !this.playerLookupSelected;
			int rowFill = index % 2 == 0 ? 0x34232F39 : 0x40202A34;
			if (selected && hovered) {
				rowFill = 0xA3567084;
			} else if (selected) {
				rowFill = 0x8C50677B;
			} else if (hovered) {
				rowFill = 0x6642525F;
			}

			guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + RESULT_ROW_HEIGHT, rowFill);
			if (hovered) {
				guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + 1, 0x24EEDAA6);
				guiGraphics.fill(rowX, rowY + 15, rowX + rowWidth, rowY + RESULT_ROW_HEIGHT, 0x1F2A3B48);
			}
			if (selected) {
				guiGraphics.fill(rowX, rowY, rowX + 2, rowY + RESULT_ROW_HEIGHT, ACCENT_STEEL_BLUE);
			}

			// Codes appear only when the results column is wide enough, and they take at most 36
			// pixels. With a scrollable 198-pixel row and a 36-pixel code, the name gets 198 - 14
			// - 38 = 146 pixels.
			String code = layout.showResultCodes() && !entry.visibleCode().isBlank() ? entry.visibleCode() : "";
			int codeWidth = code.isBlank() ? 0 : Math.min(36, this.font.width(code));
			drawSnappedString(
				guiGraphics,
				this.truncateToWidth(this.resultRowLabel(entry), Math.max(36, rowWidth - 14 - (codeWidth == 0 ? 0 : codeWidth + 2))),
				rowX + 8,
				rowY + 4,
				0xFFF4F1E6
			);
			if (!code.isBlank()) {
				// The code is cut to 8 characters and to the column's width, and right-aligned, 7
				// pixels from the row's right edge.
				String shownCode = this.truncateToWidth(truncate(code, 8), codeWidth);
				drawSnappedString(guiGraphics, shownCode, rowX + rowWidth - this.font.width(shownCode) - 7, rowY + 4, TEXT_DIM);
			}
		}

		// The empty message is held back while a page is loading.
		if (visibleEntries.isEmpty() && !this.loadingPage) {
			String emptyMessage = this.isWaitingForInitialCustomHeadSnapshot()
				? "Preparing custom-head catalog..."
				: "No heads for this filter. Try Category: All.";
			drawSnappedString(guiGraphics, emptyMessage, rowX, firstRowY + 4, TEXT_MUTED);
		}

		int navRowY = resultsNavRowY(layout);
		guiGraphics.fill(layout.resultsX() + 10, navRowY - 5, layout.resultsX() + layout.resultsWidth() - 10, navRowY - 4, 0x243F5361);
		this.renderScrollBar(guiGraphics, layout);
	}

	/**
	 * Draws the preview pane: heading; head preview box; a detail card with name, id, category or
	 * username, tags, rotator source and source link; a status card; and the username look-up
	 * card.
	 */
	private void renderPreview(GuiGraphicsExtractor guiGraphics, Layout layout) {
		HeadSelectionData selection = this.activeSelection();
		PreviewPaneMetrics preview = previewPaneMetrics(layout);
		int previewCardX = preview.previewCardX();
		int previewCardY = preview.previewCardY();
		int previewCardWidth = preview.previewCardWidth();
		int previewCardHeight = preview.previewCardHeight();
		int detailCardX = preview.detailCardX();
		int detailCardY = preview.detailCardY();
		int detailCardWidth = preview.detailCardWidth();
		int detailCardHeight = preview.detailCardHeight();
		int headBoxSize = preview.previewBoxSize();
		int headBoxX = preview.previewBoxX();
		int headBoxY = preview.previewBoxY();
		int detailTextWidth = preview.detailTextWidth();
		int detailTextX = preview.detailTextX();
		int detailY = preview.detailTextY();
		int detailBottom = preview.detailContentBottom();

		String previewHeading = this.hasActiveRotatedSelection() ? "Rotated Head" : (this.playerLookupSelected ? "Custom Player" : "Selected Head");
		drawSnappedString(guiGraphics, previewHeading, layout.previewX() + 10, layout.previewY() + 7, TEXT_PRIMARY);
		this.drawSubtleCard(guiGraphics, previewCardX, previewCardY, previewCardWidth, previewCardHeight, CARD_BG_TOP, CARD_BG_BOTTOM);
		drawSnappedString(guiGraphics, "Preview", previewCardX + 10, previewCardY + 7, TEXT_SECONDARY);
		this.drawSubtleCard(guiGraphics, headBoxX, headBoxY, headBoxSize, headBoxSize, CARD_ALT_TOP, CARD_ALT_BOTTOM);
		boolean drewMainItemPreview = false;
		// The preview renderer is tried first. If it draws nothing, the item is drawn with the
		// plain item renderer, and an empty stack shows a fallback text.
		if (!this.loadingSelection && !this.previewStack.isEmpty()) {
			drewMainItemPreview = this.mainItemPreviewRenderer().render(guiGraphics, this.previewStack, headBoxX, headBoxY, headBoxSize);
		}

		if (this.loadingSelection) {
			drawSnappedString(guiGraphics, "Loading display...", headBoxX + 8, headBoxY + Math.max(26, headBoxSize / 2), TEXT_MUTED);
		} else if (!drewMainItemPreview) {
			if (this.previewStack.isEmpty()) {
				drawSnappedString(guiGraphics, this.previewFallbackText(), headBoxX + 8, headBoxY + Math.max(26, headBoxSize / 2), TEXT_MUTED);
			} else {
				this.renderRotatorPreviewStack(guiGraphics, this.previewStack, headBoxX, headBoxY, headBoxSize, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F);
			}
		}

		this.drawSubtleCard(guiGraphics, detailCardX, detailCardY, detailCardWidth, detailCardHeight, CARD_ALT_TOP, CARD_ALT_BOTTOM);

		boolean previewingSelectedPlayer = this.activeSelectionUsesPlayerDetails();
		HeadEntry activeCatalogEntry = this.activeCatalogEntry();
		String detailsHeading = previewingSelectedPlayer ? "Player Details" : "Head Details";

		this.renderUsernameLookupCard(guiGraphics, layout);
		// The link button is hidden on every frame and shown again below only when there is a
		// source URL and room next to its label, so it never lingers from a previous selection.
		if (this.openSourceLinkButton != null) {
			this.openSourceLinkButton.visible = false;
			this.openSourceLinkButton.active = false;
		}

		drawSnappedString(guiGraphics, detailsHeading, detailCardX + 10, detailCardY + 7, TEXT_SECONDARY);

		if (selection == null) {
			drawSnappedString(guiGraphics, Component.translatable("screen.reheaded.no_selection"), detailTextX, detailY, TEXT_MUTED);
			return;
		}

		detailY = this.drawDetailLine(guiGraphics, selection.displayName(), detailTextX, detailY, TEXT_PRIMARY, detailTextWidth, detailBottom, DETAIL_NAME_SCALE);
		detailY += 2;
		// The ID line uses the selection's selector title and is left out for player details or a
		// blank title.
		if (!previewingSelectedPlayer && !selection.selectorTitle().isBlank()) {
			detailY = this.drawDetailPair(guiGraphics, "ID", selection.selectorTitle(), detailTextX, detailY, TEXT_MUTED, TEXT_SECONDARY, detailTextWidth, detailBottom, DETAIL_TEXT_SCALE);
		}

		if (previewingSelectedPlayer) {
			String selectedUsername = this.activePlayerUsernameLabel();
			if (!selectedUsername.isBlank()) {
				detailY = this.drawDetailPair(guiGraphics, "Username", selectedUsername, detailTextX, detailY, TEXT_MUTED, TEXT_SECONDARY, detailTextWidth, detailBottom, DETAIL_TEXT_SCALE);
			}
		} else {
			detailY = this.drawDetailPair(guiGraphics, "Category", selection.categoryLabel(), detailTextX, detailY, TEXT_MUTED, TEXT_SECONDARY, detailTextWidth, detailBottom, DETAIL_TEXT_SCALE);
		}
		if (!previewingSelectedPlayer) {
			String tagsLabel = this.catalogHeadTagsLabel(activeCatalogEntry);
			if (!tagsLabel.isBlank()) {
				detailY = this.drawDetailPair(guiGraphics, "Tags", tagsLabel, detailTextX, detailY, TEXT_MUTED, TEXT_SECONDARY, detailTextWidth, detailBottom, DETAIL_TEXT_SCALE);
			}
		}

		// A separator is drawn only when at least 10 pixels of the card remain.
		if (detailY <= detailBottom - 10) {
			int dividerY = detailY + 3;
			this.drawSectionSeparator(guiGraphics, detailTextX, dividerY, detailTextWidth);
			detailY = dividerY + 7;
		}
		// A rotated head lists the name of the head it was made from.
		if (this.hasActiveRotatedSelection() && !this.rotatorSourceName.isBlank()) {
			detailY = this.drawDetailPair(guiGraphics, "Source", this.rotatorSourceName, detailTextX, detailY, TEXT_MUTED, TEXT_SECONDARY, detailTextWidth, detailBottom, DETAIL_TEXT_SCALE);
		}
		if (!previewingSelectedPlayer && activeCatalogEntry != null && activeCatalogEntry.sourceUrl() != null && !activeCatalogEntry.sourceUrl().isBlank()) {
			int sourceHeaderY = detailY;
			drawSnappedString(guiGraphics, "Source Page", detailTextX, sourceHeaderY, TEXT_MUTED);
			if (this.openSourceLinkButton != null) {
				int labelWidth = this.font.width("Source Page");
				int buttonWidth = this.sourceOpenButtonWidth();
				int inset = this.scaledLayoutValue(layout, 14, 10);
				int buttonMinX = detailTextX + labelWidth + 2;
				int buttonMaxX = detailCardX + detailCardWidth - buttonWidth - inset;
				// The link button sits 2 pixels to the right of the Source Page label, and only if
				// it still fits before the card's right inset.
				if (buttonMaxX >= buttonMinX) {
					// Centres the 20-pixel button on the label line: half the line height, using
					// integer division, minus 10.
					int buttonY = Math.round(sourceHeaderY + this.font.lineHeight / 2 - 10.0F);
					this.openSourceLinkButton.setX(Math.min(buttonMaxX, buttonMinX));
					this.openSourceLinkButton.setY(buttonY);
					this.openSourceLinkButton.setWidth(buttonWidth);
					this.openSourceLinkButton.setHeight(SOURCE_OPEN_BUTTON_HEIGHT);
					this.openSourceLinkButton.visible = true;
					this.openSourceLinkButton.active = true;
				}
			}
			// The URL starts on the line below the label and may wrap over several lines.
			detailY = this.drawWrappedUrlLine(guiGraphics, activeCatalogEntry.sourceUrl(), detailTextX, sourceHeaderY + this.font.lineHeight + 2, ACCENT_BLUE, detailTextWidth, detailBottom, 1.0F);
		}

		if (detailY <= detailBottom - 10) {
			int dividerY = detailY + 3;
			this.drawSectionSeparator(guiGraphics, detailTextX, dividerY, detailTextWidth);
			detailY = dividerY + 7;
		}

		// The status card grows with its wrapped lines but stops at the card bottom; if that
		// leaves under 30 pixels, the status is drawn as plain text instead. One line asks for
		// max(40, line height + 8 + 18 + 6) pixels.
		int statusCardY = detailY;
		int statusInnerX = detailTextX + 8;
		int statusInnerY = detailY + this.font.lineHeight + 8;
		int statusInnerWidth = detailTextWidth - 16;
		float statusScale = 1.0F;
		int lineStep = Math.max(18, Math.round((this.font.lineHeight + 5) * statusScale));
		int wrappedWidth = Math.max(24, Math.round(statusInnerWidth / Math.max(0.6F, statusScale)));
		List<net.minecraft.util.FormattedCharSequence> statusLines = this.cachedWrappedDetailLines(this.selectionStateLabel(), wrappedWidth, statusScale);
		int statusLineCount = Math.max(1, statusLines.size());
		int desiredStatusHeight = Math.max(40, (statusInnerY - statusCardY) + statusLineCount * lineStep + 6);
		int statusCardHeight = Math.min(desiredStatusHeight, detailBottom - statusCardY);
		if (statusCardHeight >= 30) {
			this.drawSubtleCard(guiGraphics, detailTextX, statusCardY, detailTextWidth, statusCardHeight, 0x7E1D2A1D, 0x65202B1E);
			drawSnappedString(guiGraphics, "Status", detailTextX + 8, statusCardY + 5, TEXT_MUTED);
			this.drawDetailLine(guiGraphics, this.selectionStateLabel(), statusInnerX, statusInnerY, this.selectionStateColor(), statusInnerWidth, statusCardY + statusCardHeight - 6, statusScale);
		} else {
			this.drawDetailLine(guiGraphics, this.selectionStateLabel(), detailTextX, detailY, this.selectionStateColor(), detailTextWidth, detailBottom, statusScale);
		}
	}

	/**
	 * Result list geometry. rowWidth leaves 8 pixels for the scroll bar when the list scrolls.
	 */
	private record ResultListArea(int x, int y, int width, int height, int rowWidth) {
		private int rowY(int index) {
			return this.y + index * (RESULT_ROW_HEIGHT + RESULT_ROW_GAP);
		}
	}

    /**
     * Draws the rotator panel: frame, the control card behind the Tip, Turn and Spin buttons, the
     * header, then either an empty-state hint or the Original and Result boxes with an arrow
     * between them, and finally the username card.
     */
    private void renderRotatorPanel(GuiGraphicsExtractor extractor, Layout layout) {
        if (!rotatorOpen) {
            return;
        }

        RotatorLayout rotator = rotatorLayout(layout);
        // Character limit for the hint lines, at about one character per 6 pixels; a 538-pixel
        // panel allows (538 - 28) / 6 = 85.
        int helperTextLimit = Math.max(18, (rotator.panelWidth() - 28) / 6);
        int centerX = rotator.panelX() + rotator.panelWidth() / 2;
        int controlCardX = rotatorControlCardX(rotator);
        int controlCardWidth = rotatorControlCardWidth(rotator);
        int controlCardY = rotator.rotateChoiceY() - ROTATOR_CONTROL_CARD_TOP_PADDING;
        // The control card reaches 6 pixels below the last control row, which is the third row
        // when the controls are stacked.
        int controlCardHeight = Math.max(36, (rotator.stackedControls() ? rotator.sideTiltChoiceY() : rotator.rotateChoiceY()) + 20 + ROTATOR_CONTROL_CARD_BOTTOM_PADDING - controlCardY);
        drawCard(extractor, rotator.panelX(), rotator.panelY(), rotator.panelWidth(), rotator.panelHeight(), 0xF0182632, 0xEB101821);
        extractor.fill(rotator.panelX(), rotator.panelY(), rotator.panelX() + rotator.panelWidth(), rotator.panelY() + 1, 0xD86EA5CF);
        drawSubtleCard(extractor, controlCardX, controlCardY, controlCardWidth, controlCardHeight, CARD_ALT_TOP, CARD_ALT_BOTTOM);

        String headerText = "Head Rotator";
        drawSnappedString(extractor, headerText, centerX - (font.width(headerText) / 2), rotator.headerY(), TEXT_PRIMARY);

        // The empty state applies only when no source is loaded, loading or named.
        boolean showEmptyState = rotatorSourceSelection == null
                && !rotatorSourceLoading
                && rotatorSourceName.isBlank();
        if (showEmptyState) {
            String emptyTop = truncate("Pick a head from the list or use a player name below.", helperTextLimit);
            String emptyBottom = truncate("Original and result previews appear here once a source is ready.", helperTextLimit);
            int emptyY = rotator.leftPreviewY() + Math.max(18, rotator.previewSize() / 2 - 10);
            drawSnappedString(extractor, emptyTop, centerX - (font.width(emptyTop) / 2), emptyY, TEXT_MUTED);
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
            // The arrow is centred in the gap between the two boxes and drawn at nearly twice the
            // normal size.
            int arrowCenterX = rotator.leftPreviewX() + rotator.previewSize() + ((rotator.rightPreviewX() - (rotator.leftPreviewX() + rotator.previewSize())) / 2);
            int arrowCenterY = rotator.leftPreviewY() + (rotator.previewSize() / 2);
            int arrowWidth = Math.round(font.width(arrowText) * arrowScale);
            int arrowHeight = Math.round(font.lineHeight * arrowScale);
            int arrowX = arrowCenterX - (arrowWidth / 2);
            int arrowY = arrowCenterY - (arrowHeight / 2);
            extractor.pose().pushMatrix();
            extractor.pose().translate(arrowX, arrowY);
            extractor.pose().scale(arrowScale, arrowScale);
            extractor.text(font, arrowText, 0, 0, ACCENT_BLUE, false);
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

    /**
     * Draws the username look-up card and a frame around the input that extends 2 pixels past it
     * on each side at full scale.
     */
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
                CARD_BG_TOP,
                CARD_BG_BOTTOM
        );
        drawSnappedString(extractor, "Username Look-Up", cardX, cardY, TEXT_MUTED);
        drawSubtleCard(
                extractor,
                previewPane.usernameInputX() - usernameFieldFramePadding,
                previewPane.usernameInputY() - usernameFieldFramePadding,
                previewPane.usernameInputWidth() + usernameFieldFramePadding * 2,
                20 + usernameFieldFramePadding * 2,
                CARD_ALT_TOP,
                CARD_ALT_BOTTOM
        );
    }

    /**
     * Non-animated variant, used for the Original box.
     */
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

    /**
     * Draws a boxed head with its title 13 pixels above. An animated box with an active transition
     * hands off entirely to the transition. Otherwise the renderer is tried, an empty stack shows
     * the truncated empty text, and a renderer that draws nothing falls back to item rendering.
     */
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
        drawCard(extractor, x, y, size, size, CARD_ALT_TOP, CARD_ALT_BOTTOM);
        float titleScale = ROTATOR_PREVIEW_LABEL_SCALE;
        int titleWidth = Math.round(font.width(title) * titleScale);
        int centeredTitleX = x + Math.max(0, (size - titleWidth) / 2);
        int titleY = y - ROTATOR_PREVIEW_LABEL_GAP;
        int titleColor = TEXT_SECONDARY;
        // At unit scale the title goes through the pixel-snapped text path; other scales push a
        // matrix at the snapped position.
        if (Math.abs(titleScale - 1.0F) < 0.001F) {
            drawSnappedString(extractor, title, centeredTitleX, titleY, titleColor);
        } else {
            extractor.pose().pushMatrix();
            extractor.pose().translate(snapCanvasX(centeredTitleX), snapCanvasY(titleY));
            extractor.pose().scale(titleScale, titleScale);
            extractor.text(font, title, 0, 0, titleColor, false);
            extractor.pose().popMatrix();
        }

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

        if (previewStack.isEmpty()) {
            if (emptyStateText != null && !emptyStateText.isBlank()) {
                // The empty text is cut to about one character per 5 pixels of box size, so a
                // 200-pixel box allows 40 characters.
                String emptyText = truncate(emptyStateText, Math.max(6, size / 5));
                extractor.text(font, emptyText, x + Math.max(4, (size - font.width(emptyText)) / 2), y + Math.max(16, (size / 2) - 4), 0xFFB7C2CC, false);
            }
            return;
        }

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
        // Smoothstep easing, 3p² - 2p³. For example, progress 0.25 gives an eased value of 0.156,
        // which is still in the first half, so the old stack is drawn.
        float progress = rotatorPreviewTransitionProgress(transition);
        float easedProgress = progress * progress * (3.0F - (2.0F * progress));
        // Each half is eased again. The old stack moves out as its intensity rises to 1; the new
        // stack starts at full displacement on the opposite side (direction -1) and settles as its
        // intensity falls to 0, so the swap happens at peak displacement.
        boolean newFrame = easedProgress >= 0.5F;
        float localProgress = newFrame
                ? (easedProgress - 0.5F) / 0.5F
                : easedProgress / 0.5F;
        float localEased = localProgress * localProgress * (3.0F - (2.0F * localProgress));
        float intensity = newFrame
                ? 1.0F - localEased
                : localEased;
        float direction = newFrame ? -1.0F : 1.0F;
        // Travel is 5% of the box size and at least 4 pixels, so 10 pixels for a 200-pixel box. A
        // small upward lift of 18% of the travel and a shrink of up to 5% are added in proportion
        // to the intensity.
        float horizontalTravel = Math.max(4.0F, size * 0.05F);
        float verticalTravel = horizontalTravel;
        float scaleShift = 0.05F;
        net.minecraft.world.item.ItemStack renderedStack = newFrame
                ? transition.nextStack()
                : transition.previousStack();
        float previewOffsetX = horizontalTravel * transition.motion().xDirection() * intensity * direction;
        float previewOffsetY = (verticalTravel * transition.motion().yDirection() * intensity * direction)
                - (verticalTravel * 0.18F * intensity);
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
        // The plain item fallback is used only when the preview renderer draws nothing.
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

    /**
     * Draws the stack through the preview renderer around the box centre with the given offset,
     * rotation and scale, and returns whether the renderer drew anything.
     */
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
        extractor.pose().pushMatrix();
        extractor.pose().translate(centerX, centerY);
        if (rotationRadians != 0.0F) {
            extractor.pose().rotate(rotationRadians);
        }
        extractor.pose().scale(scaleX, scaleY);
        // Moving back by half the size lines the renderer's 0,0 origin up with the box, so scaling
        // and rotation happen about the box centre.
        extractor.pose().translate(-(size / 2.0F), -(size / 2.0F));
        boolean rendered = previewRenderer.render(extractor, previewStack, 0, 0, size);
        extractor.pose().popMatrix();
        return rendered;
    }

    /**
     * Fallback that uses the plain item renderer: after an integer base scale from
     * crispPreviewScale, the 16-pixel item is centred by the -8 translation.
     */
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
        extractor.pose().translate(-8.0F, -8.0F);
        extractor.item(previewStack, 0, 0);
        extractor.pose().popMatrix();
    }

    /**
     * Integer item scale that fits the size minus 20 pixels, between 1 and maxScale; whole-number
     * scales keep item pixels sharp. A 200-pixel box gives 180 / 16 = 11, capped at 6, and a
     * 40-pixel box gives 1.
     */
    private float crispPreviewScale(int size, int maxScale) {
        int availableSize = Math.max(16, size - 20);
        return Math.min(maxScale, Math.max(1, availableSize / 16));
    }

    /**
     * Created on first use and reused afterwards; closePreviewRenderers releases it.
     */
    private HeadItemPreviewRenderer mainItemPreviewRenderer() {
        if (mainItemPreviewRenderer == null) {
            mainItemPreviewRenderer = new HeadItemPreviewRenderer(Minecraft.getInstance().renderBuffers().bufferSource());
        }
        return mainItemPreviewRenderer;
    }

    /**
     * Renderer for the Original box, set up for the primary slot with the rotator fill ratio.
     */
    private HeadItemPreviewRenderer rotatorSourceItemPreviewRenderer() {
        if (rotatorSourceItemPreviewRenderer == null) {
            rotatorSourceItemPreviewRenderer = new HeadItemPreviewRenderer(
                    HeadItemPreviewRenderer.PreviewSlot.PRIMARY,
                    ROTATOR_PREVIEW_FILL_RATIO,
                    Minecraft.getInstance().renderBuffers().bufferSource()
            );
        }
        return rotatorSourceItemPreviewRenderer;
    }

    /**
     * Renderer for the Result box, kept separate from the Original one and using the result slot.
     */
    private HeadItemPreviewRenderer rotatorResultItemPreviewRenderer() {
        if (rotatorResultItemPreviewRenderer == null) {
            rotatorResultItemPreviewRenderer = new HeadItemPreviewRenderer(
                    HeadItemPreviewRenderer.PreviewSlot.RESULT,
                    ROTATOR_PREVIEW_FILL_RATIO,
                    Minecraft.getInstance().renderBuffers().bufferSource()
            );
        }
        return rotatorResultItemPreviewRenderer;
    }

    /**
     * Closes and forgets each renderer that exists; called from removed().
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

    /**
     * Left edge of the three direction buttons; with stacked controls, all three share one x.
     */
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
     * Centres the control card on the direction buttons and keeps it 14 pixels inside both panel
     * edges.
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
     * The card width is the buttons' span plus 24, at least 84 and at most the panel width minus
     * 28; three 154-pixel buttons with 10-pixel gaps give 482 + 24 = 506.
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
     * Always 10, so the top of the action section lies 10 pixels above the action row.
     */
    private int rotatorActionRowInset() {
        return Math.max(8, 10);
    }

    private int rotatorActionSectionTop(int actionRowY) {
        return rotatorActionCardY(actionRowY);
    }

    /**
     * Starts a Result-box swap animation using the pending motion, which is consumed either way.
     * No animation runs without a motion, when either stack is empty, or when both stacks are the
     * same item with the same components.
     */
    private void startRotatorPreviewTransition(
            net.minecraft.world.item.ItemStack previousStack,
            net.minecraft.world.item.ItemStack nextStack
    ) {
        RotatorPreviewMotion motion = pendingRotatorPreviewMotion;
        pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
        rotatorPreviewTransition = null;
        if (motion == RotatorPreviewMotion.NONE
                || previousStack.isEmpty()
                || nextStack.isEmpty()
                || net.minecraft.world.item.ItemStack.isSameItemSameComponents(previousStack, nextStack)) {
            return;
        }

        rotatorPreviewTransition = new RotatorPreviewTransition(
                motion,
                previousStack.copy(),
                nextStack.copy(),
                System.currentTimeMillis()
        );
    }

    /**
     * Returns a copy of the queued stack and clears the queue, so each queued stack feeds at most
     * one animation.
     */
    private net.minecraft.world.item.ItemStack takeQueuedRotatorPreviewStack() {
        net.minecraft.world.item.ItemStack queuedStack = queuedRotatorPreviewStack.copy();
        queuedRotatorPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
        return queuedStack;
    }

    /**
     * An expired transition is cleared here, on the next frame that asks for one.
     */
    private RotatorPreviewTransition activeRotatorPreviewTransition() {
        if (rotatorPreviewTransition == null) {
            return null;
        }

        if (rotatorPreviewTransitionProgress(rotatorPreviewTransition) >= 1.0F) {
            rotatorPreviewTransition = null;
            return null;
        }

        return rotatorPreviewTransition;
    }

    /**
     * Linear progress from 0 to 1 over 240 ms; a null transition counts as finished.
     */
    private float rotatorPreviewTransitionProgress(RotatorPreviewTransition transition) {
        if (transition == null) {
            return 1.0F;
        }
        long elapsedTime = Math.max(0L, System.currentTimeMillis() - transition.startedAtMillis());
        float animationDuration = (float) ROTATOR_PREVIEW_TRANSITION_MS;
        return Math.min(1.0F, elapsedTime / animationDuration);
    }

    private void clearRotatorPreviewTransition() {
        rotatorPreviewTransition = null;
    }

    /**
     * Clears the queued stack, the pending motion and any running animation together.
     */
    private void resetRotatorPreviewAnimation() {
        queuedRotatorPreviewStack = net.minecraft.world.item.ItemStack.EMPTY;
        pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
        rotatorPreviewTransition = null;
    }

    /**
     * Content of the Result box, in priority order: the rotated stack, the previous result waiting
     * to be replaced, then the source stack while a rotation is running.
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

    /**
     * With no status, the footer shows the formatted total entry count. Otherwise the status is
     * cut to one character per 6 pixels of panel width, which is 136 characters for 820 pixels.
     */
    private void renderFooter(GuiGraphicsExtractor extractor, Layout layout) {
        String status = statusText.isBlank()
                ? formatCount(currentPage.totalEntries()) + " Results"
                : truncate(statusText, Math.max(18, layout.panelWidth() / 6));
        int statusColor = statusText.isBlank() ? TEXT_DIM : selectionStateColor();
        drawSnappedString(extractor, status, layout.panelX() + layout.panelWidth() / 2 - font.width(status) / 2, layout.footerY(), statusColor);
    }

    /**
     * Draws the 4-pixel track and its thumb; the thumb brightens while being dragged.
     */
    private void renderScrollBar(GuiGraphicsExtractor extractor, Layout layout) {
        ScrollBarMetrics metrics = scrollBarMetrics(layout);
        if (metrics == null) {
            return;
        }

        extractor.fill(metrics.trackX(), metrics.trackY(), metrics.trackX() + 4, metrics.trackY() + metrics.trackHeight(), 0x55303C48);
        extractor.fill(metrics.trackX(), metrics.thumbY(), metrics.trackX() + 4, metrics.thumbY() + metrics.thumbHeight(), draggingResultsScrollBar ? 0xFF9BC7E6 : ACCENT_STEEL_BLUE);
    }

    /**
     * Sends the active selection together with the current animation settings. If the server
     * accepts the payload type, a network packet is sent; otherwise the integrated server bridge
     * is tried, and if neither works a status explains it. The wording depends on whether the
     * player is in creative mode.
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

        this.statusText = "Head requests are not available in this world.";
    }

    /**
     * Text for the empty preview box, checked from the most general cause (waiting for the
     * catalog, a page loading) down to the plain prompt.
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
     * Status card text, checked in priority order; the first case that applies decides the
     * message.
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
     * Blue while loading or waiting for a skin download, green when the selection is ready for the
     * action, and muted otherwise.
     */
    private int selectionStateColor() {
        HeadSelectionData selection = this.activeSelection();
        if (this.loadingSelection || (selection != null && this.needsPreviewSkinDownload(selection))) {
            return ACCENT_STEEL_BLUE;
        }
        return selection == null || !this.activeSelectionReadyForAction() ? TEXT_MUTED : 0xFF7BD389;
    }

    private String primaryActionLabel() {
        return this.usingCreativeRoute() ? "Get Head" : "Get Conversion Book";
    }

    /**
     * Priority order: an active rotated head, then a looked-up player head, then the selected
     * catalog entry, which may be null.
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

    /**
     * Player details are shown for player heads and for rotated heads made from a player head.
     */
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
        if (this.rotatorSourceSelection != null && this.rotatorSourceSelection.usesPlayerUsername()) {
            return this.rotatorSourceSelection.playerUsername().isBlank()
                    ? this.rotatorSourceSelection.displayName()
                    : this.rotatorSourceSelection.playerUsername();
        }
        return "";
    }

    /**
     * Catalog entry behind the active selection, or null for player heads. For a rotated head the
     * rotator source's id is used, so the details show the original catalog head; the selected
     * entry is preferred, and otherwise the current page is searched.
     */
    private HeadEntry activeCatalogEntry() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null || this.activeSelectionUsesPlayerDetails()) {
            return null;
        }
        HeadSelectionData effectiveSelection = this.hasActiveRotatedSelection() && this.rotatorSourceSelection != null
                ? this.rotatorSourceSelection
                : selection;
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
     * A rotated head stays active while the rotator is open, when its source is a player head, or
     * when its source matches the selected entry; selecting another entry therefore makes it
     * inactive.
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

    /**
     * Rebuilds the main preview. A selection that still needs its skin downloaded shows nothing
     * rather than an unskinned head.
     */
    private void syncMainPreviewToActiveSelection() {
        HeadSelectionData selection = this.activeSelection();
        if (selection == null || !selection.isValid()) {
            this.previewStack = ItemStack.EMPTY;
            return;
        }
        if (selection.usesTextureValue() && this.needsPreviewSkinDownload(selection)) {
            this.previewStack = ItemStack.EMPTY;
            return;
        }
        this.previewStack = this.createPreviewStack(selection);
    }

    /**
     * Builds selection data from a catalog entry, using the category id or an empty string and
     * tags cut to 220 characters, then swaps in any cached preview skin.
     */
    private HeadSelectionData selectionForEntry(HeadEntry entry) {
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
     * True for texture-based, non-player selections for which hasRotatedSkin() reports false; such
     * selections are shown only after a skin prefetch.
     */
    private boolean needsPreviewSkinDownload(HeadSelectionData selection) {
        return selection != null
                && selection.usesTextureValue()
                && !selection.usesPlayerUsername()
                && !selection.hasRotatedSkin();
    }

    /**
     * Renderable now means texture-based and not waiting for a skin download.
     */
    private boolean selectionCanRenderNow(HeadSelectionData selection) {
        return selection != null
                && selection.usesTextureValue()
                && !this.needsPreviewSkinDownload(selection);
    }

    private boolean activeSelectionReadyForAction() {
        HeadSelectionData selection = this.activeSelection();
        return selection != null && selection.isValid() && !this.needsPreviewSkinDownload(selection);
    }

    /**
     * Head requests can go over the network when the server accepts the payload, or through the
     * integrated server bridge.
     */
    private boolean canRequestSelection() {
        return ClientPlayNetworking.canSend(RequestSelectedHeadPayload.TYPE)
                || IntegratedServerSelectionBridge.canSubmitSelectionRequest();
    }

    private boolean usingCreativeRoute() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.player.isCreative();
    }

    /**
     * The list scrolls when its rows, including any lookup row, outnumber the visible rows, for
     * example 17 rows against 16.
     */
    private boolean canScrollList() {
        return this.resultEntries().size() > this.visibleRowCount();
    }

    /**
     * Uses the full list width, including the scroll bar gutter, so the wheel also works over the
     * bar.
     */
    private boolean isWithinResultsList(double mouseX, double mouseY) {
        ResultListArea listArea = this.resultListArea();
        return mouseX >= listArea.x()
                && mouseX <= listArea.x() + listArea.width()
                && mouseY >= listArea.y()
                && mouseY <= listArea.y() + listArea.height();
    }

    /**
     * Both row edges are inclusive, so the gap pixel just below a row counts as part of that row.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        ResultListArea listArea = this.resultListArea();
        if (mouseX < listArea.x() || mouseX > listArea.x() + listArea.rowWidth()) {
            return -1;
        }

        List<HeadEntry> visibleEntries = this.visibleEntries();
        for (int rowIndex = 0; rowIndex < visibleEntries.size(); rowIndex++) {
            int rowTop = listArea.rowY(rowIndex);
            if (mouseY >= rowTop && mouseY <= rowTop + RESULT_ROW_HEIGHT) {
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

    /**
     * Draws a panel strip from the top of the preview pane down to the results panel, 3 pixels
     * wider on each side, behind the search and filter rows.
     */
    private void renderHeader(GuiGraphicsExtractor graphics, Layout layout) {
        int topY = layout.previewY();
        int bottomY = layout.resultsY();
        this.drawPanel(graphics, layout.resultsX() - 3, topY, layout.resultsWidth() + 6, bottomY - topY);
    }

    private ScrollBarMetrics scrollBarMetrics() {
        return this.scrollBarMetrics(this.layout());
    }

    /**
     * Returns null when the list does not scroll. With the fixed layout the track is 276 pixels;
     * 32 rows with 16 visible give a thumb of max(16, 276 * 16 / 32) = 138, a travel of 138 and a
     * maxOffset of 16, and offset 8 puts the thumb 138 * 8 / 16 = 69 pixels down.
     */
    private ScrollBarMetrics scrollBarMetrics(Layout layout) {
        if (!this.canScrollList()) {
            return null;
        }
        int trackX = layout.resultsX() + layout.resultsWidth() - 10;
        int trackY = layout.resultsY() + RESULT_HEADER_HEIGHT;
        int trackHeight = Math.max(18,
                layout.resultsHeight() - RESULT_HEADER_HEIGHT - this.resultsFooterHeight() - 8);
        int visibleRows = this.visibleRowCount();
        int totalRows = this.resultEntries().size();
        int thumbHeight = Math.max(16, trackHeight * visibleRows / Math.max(visibleRows, totalRows));
        int thumbTravel = Math.max(0, trackHeight - thumbHeight);
        int maxOffset = Math.max(1, totalRows - visibleRows);
        int thumbY = trackY + (thumbTravel * this.listOffset) / maxOffset;
        return new ScrollBarMetrics(trackX, trackY, trackHeight, thumbY, thumbHeight, maxOffset, thumbTravel);
    }

    private void updateListOffsetFromThumbTop(double mouseY, ScrollBarMetrics metrics) {
        if (metrics == null || metrics.maxOffset() <= 0 || metrics.thumbTravel() <= 0) {
            this.listOffset = 0;
            return;
        }
        // Map the clamped thumb position back onto a list offset.
        double clampedThumbY = Math.max(metrics.trackY(), Math.min(mouseY, metrics.trackY() + metrics.thumbTravel()));
        double topOffset = clampedThumbY - metrics.trackY();
        // For example, a thumb top 69 pixels down with a travel of 138 and a maxOffset of 16 gives
        // round(69 * 16 / 138) = 8.
        int newOffset = (int) Math.round(topOffset * metrics.maxOffset() / metrics.thumbTravel());
        this.listOffset = Math.max(0, Math.min(newOffset, metrics.maxOffset()));
    }

    /**
     * Moves widgets to their layout positions: the search row, the header icons at the top right
     * of the preview pane, the filter halves, the username row, the action button, and the nav row
     * with the rotator or Close button between previous and next.
     */
    private void syncActionRowLayout() {
        Layout layout = this.layout();
        PreviewPaneMetrics metrics = this.previewPaneMetrics(layout);

        if (this.searchBox != null) {
            this.searchBox.setX(this.searchFieldX(layout));
            this.searchBox.setY(layout.searchRowY() + SEARCH_FIELD_VERTICAL_INSET);
            this.searchBox.setWidth(this.searchFieldWidth(layout));
            this.searchBox.setHeight(SEARCH_ROW_HEIGHT - SEARCH_FIELD_VERTICAL_INSET * 2);
        }
        if (this.searchScopeButton != null) {
            this.searchScopeButton.setX(this.searchScopeButtonX(layout));
            this.searchScopeButton.setY(layout.searchRowY());
            this.searchScopeButton.setWidth(SEARCH_SCOPE_BUTTON_WIDTH);
            this.searchScopeButton.setHeight(20);
        }
        int headerIconButtonY = layout.previewY() + 4;
        int previewRight = layout.previewX() + layout.previewWidth() - 10;
        boolean manualRefreshVisible = this.canShowManualRefreshButton();
        // A visible refresh button sits one 20-pixel button plus a 4-pixel gap left of the
        // animation settings button.
        int refreshButtonX = manualRefreshVisible ? previewRight - 20 - 4 - 20 : previewRight - 20;
        if (this.animationSettingsButton != null) {
            this.animationSettingsButton.setX(previewRight - HEADER_ICON_BUTTON_SIZE);
            this.animationSettingsButton.setY(headerIconButtonY);
            this.animationSettingsButton.setWidth(HEADER_ICON_BUTTON_SIZE);
            this.animationSettingsButton.setHeight(HEADER_ICON_BUTTON_SIZE);
        }

        if (this.refreshButton != null) {
            this.refreshButton.setX(refreshButtonX);
            this.refreshButton.setY(headerIconButtonY);
            this.refreshButton.setWidth(HEADER_ICON_BUTTON_SIZE);
            this.refreshButton.setHeight(HEADER_ICON_BUTTON_SIZE);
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
            this.openSourceLinkButton.setHeight(SOURCE_OPEN_BUTTON_HEIGHT);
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
            // With a 226-pixel column, the action button is max(136, 194) = 194 pixels wide,
            // starting at 10 + 16 = 26.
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
            // The nav button is at most 146 pixels wide. With a 226-pixel results column it starts
            // at x 50, previous sits 27 pixels to its left, and next sits 7 pixels past its right
            // edge.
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
        // Only the button for the current rotator state is moved into the nav row; updateControls
        // hides the other one.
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

    /**
     * The arrow glyph's width at 2.2 times scale, rounded up, plus 4, and at least 16.
     */
    private int sourceOpenButtonWidth() {
        return Math.max(SOURCE_OPEN_BUTTON_MIN_WIDTH, Mth.ceil(this.font.width("\u2197") * SOURCE_OPEN_BUTTON_SCALE) + 4);
    }

    private int searchScopeButtonX(Layout layout) {
        return this.searchRowLeft(layout);
    }

    /**
     * The search field starts after the scope button and its gap, at 18 + 20 + 4 = 42 on the fixed
     * layout, and is 186 pixels wide.
     */
    private int searchFieldX(Layout layout) {
        return this.searchScopeButtonX(layout) + SEARCH_SCOPE_BUTTON_WIDTH + SEARCH_SCOPE_BUTTON_GAP;
    }

    private int searchFieldWidth(Layout layout) {
        return Math.max(72, this.searchRowRight(layout) - this.searchFieldX(layout));
    }

    private int searchRowLeft(Layout layout) {
        return layout.resultsX() + SEARCH_FILTER_ROW_SIDE_PADDING;
    }

    private int searchRowRight(Layout layout) {
        return layout.resultsX() + layout.resultsWidth() - SEARCH_FILTER_ROW_SIDE_PADDING;
    }

    /**
     * Opens the settings screen with this screen as its parent.
     */
    private void openAnimationSettings() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.setScreen(new HeadBrowserSettingsScreen(this));
        }
    }

    /**
     * Called by the settings screen after saving. It reloads the animation settings, so later
     * requests use them.
     */
    void handleAnimationSettingsSaved() {
        ReheadedAnimationSettings.reload();
        this.updateControls();
    }

    /**
     * Splits the row width minus a 4-pixel gap into two equal halves, rounding an odd width down;
     * the fixed layout gives 206, with 103-pixel halves at x 18 and x 125.
     */
    private FilterRowLayout filterRowLayout(Layout layout) {
        int x = this.searchRowLeft(layout);
        int y = layout.buttonRowY();
        int fullWidth = Math.max(96, Math.max(96, this.searchRowRight(layout) - x) - 4);
        if ((fullWidth & 1) != 0) {
            fullWidth--;
        }
        int halfWidth = Math.max(96, fullWidth / 2);
        int sortX = x + halfWidth + 4;
        return new FilterRowLayout(x, y, halfWidth, sortX, halfWidth);
    }

    /**
     * The footer height matches its parts: 6 padding + 20 nav row + 5 gap + 20 action row + 6
     * padding = 57.
     */
    private int resultsFooterHeight() {
        return 57;
    }

    /**
     * The nav row sits 6 pixels below the footer top, at y 369 on the fixed layout; the action row
     * follows 25 pixels later, at 394.
     */
    private int resultsNavRowY(Layout layout) {
        return layout.resultsY() + layout.resultsHeight() - this.resultsFooterHeight() + RESULTS_FOOTER_TOP_PADDING;
    }

    private int resultsActionRowY(Layout layout) {
        return this.resultsNavRowY(layout) + 20 + RESULTS_FOOTER_ROW_GAP;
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

    /**
     * Tip uses the rotate slot of the rotator layout, Turn the tilt slot, and Spin the sideTilt
     * slot.
     */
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
     * While any dropdown is open, the three dropdown buttons are drawn without their focus
     * highlight.
     */
    private boolean suppressDropdownActivatorHighlight(Button button) {
        return activeDropdown != ActiveDropdown.NONE
                && (button == categoryButton || button == sortButton || button == searchScopeButton);
    }

    /**
     * Lays out the rotator panel over the preview card. On the fixed layout, the 560-pixel pane
     * gives a 538-pixel panel at x 261 with 506 pixels of content. The three 154-pixel controls
     * sit in one row at canvas y 283, and the previews fill the space above them.
     */
    private RotatorLayout rotatorLayout(Layout layout) {
        PreviewPaneMetrics metrics = previewPaneMetrics(layout);
        int panelWidth = Math.min(Math.max(140, Math.min(layout.previewWidth() - 12, Math.round(layout.previewWidth() * ROTATOR_MODAL_WIDTH_RATIO))), ROTATOR_MODAL_MAX_WIDTH);
        int panelHeight = Math.max(80, Math.min(metrics.previewCardHeight(), ROTATOR_MODAL_MAX_HEIGHT));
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
        int rotateActionY = panelY + panelHeight - 8 - 20;
        int actionDividerY = rotatorActionSectionTop(rotateActionY);
        int controlsTop = previewHeaderY + 4;
        int controlsBottom = actionDividerY - 8;
        int controlsHeight = Math.max(72, controlsBottom - controlsTop);
        // Controls stack only when the content is narrower than 220 pixels and at least 132 pixels
        // of height are available. A height below the control block plus 56 forces the row layout,
        // using the uncapped control width.
        boolean stackedControls = contentWidth < 220 && controlsHeight >= 132;
        int controlGap = 10;
        int controlWidth = Math.max(42, (contentWidth - controlGap * 2) / 3);
        int rotateFieldWidth = stackedControls ? contentWidth : Math.min(ROTATOR_CONTROL_MAX_WIDTH, controlWidth);
        int rotateControlHeight = stackedControls ? 72 : 20;
        if (controlsHeight < rotateControlHeight + 56) {
            stackedControls = false;
            rotateFieldWidth = controlWidth;
            rotateControlHeight = 20;
        }
        int rotateGroupWidth = stackedControls
                ? contentWidth
                : rotateFieldWidth * 3 + controlGap * 2;
        int rotateFieldX = contentLeft + Math.max(0, (contentWidth - rotateGroupWidth) / 2);
        int rotateLabelY = actionDividerY - 12 - 6 - rotateControlHeight + ROTATOR_CONTROL_SECTION_DOWN_SHIFT;
        int rotateChoiceY = rotateLabelY;
        int tiltFieldX = stackedControls ? rotateFieldX : rotateFieldX + rotateFieldWidth + controlGap;
        int tiltFieldWidth = rotateFieldWidth;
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
        int arrowSlotWidth = Math.max(arrowBlockWidth + 8, Math.min(24, Math.max(14, contentWidth / 14)));
        // Preview boxes are limited by half the width left beside the arrow slot, by the height
        // above the controls, and by 220. With a 24-pixel slot, 506 pixels of width and 202 of
        // height give min(239, 198) = 198.
        int previewSize = Math.max(24, Math.min(ROTATOR_DUAL_PREVIEW_BOX, Math.min(Math.max(24, (contentWidth - arrowSlotWidth - 4) / 2), Math.max(24, availablePreviewHeight - 4))));
        int previewRowWidth = previewSize * 2 + arrowSlotWidth;
        int previewBoxHeight = 0;
        int targetPreviewBoxWidth = previewRowWidth + 28;
        int previewBoxWidth = Math.min(contentWidth, Math.max(180, targetPreviewBoxWidth));
        int previewBoxX = contentLeft + Math.max(0, (contentWidth - previewBoxWidth) / 2);
        int previewRowX = contentLeft + Math.max(0, (contentWidth - previewRowWidth) / 2);
        int previewContentHeight = previewSize;
        // The previews move down by a ninth of the spare height, at most 6 pixels.
        int previewContentY = headPreviewY + Math.max(0, Math.min(6, Math.max(0, (availablePreviewHeight - previewContentHeight) / 9)));
        int leftPreviewX = previewRowX;
        int leftPreviewY = previewContentY;
        int rightPreviewX = leftPreviewX + previewSize + arrowSlotWidth;
        int rightPreviewY = leftPreviewY;
        int arrowX = leftPreviewX + previewSize + Math.max(0, (arrowSlotWidth - arrowBlockWidth) / 2);
        int arrowY = leftPreviewY + Math.max(12, previewSize / 2 - 4);

        // The Close button's initial position is the panel's top right; syncActionRowLayout later
        // moves it into the nav row.
        int closeButtonX = Math.max(contentLeft, panelRight - panelPadding - ROTATOR_CLOSE_WIDTH);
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
        return truncate(catalogHeadTagsLabel(entry), 220);
    }

    /**
     * Rows that fit the list height, counting the missing gap after the last row. The fixed layout
     * has 276 pixels, and (276 + 1) / 17 = 16 rows.
     */
    private int visibleRowCount() {
        int availableListHeight = Math.max(16, layout().resultsHeight()
                - RESULT_HEADER_HEIGHT
                - resultsFooterHeight()
                - 8);
        return Math.max(1, (availableListHeight + 1) / (RESULT_ROW_HEIGHT + RESULT_ROW_GAP));
    }

    /**
     * Run on resize; clears the layout and both wrap caches.
     */
    private void invalidateLayoutCache() {
        cachedLayout = null;
        detailWrapCache.clear();
        urlWrapCache.clear();
    }

    /**
     * Run whenever the page or the lookup entry changes, since the result memo and the wrapped
     * detail texts may depend on them.
     */
    private void invalidateEntryCaches() {
        cachedResultPage = null;
        cachedResultPlayerLookupId = "";
        cachedResultEntries = List.of();
        detailWrapCache.clear();
        urlWrapCache.clear();
    }

    /**
     * Returns a view of at most visibleRowCount rows, starting at the clamped offset; offset 20 in
     * 32 rows with 16 visible starts at 16.
     */
    private List<HeadEntry> visibleEntries() {
        List<HeadEntry> entries = resultEntries();
        if (entries.isEmpty()) {
            return List.of();
        }
        int visibleRows = visibleRowCount();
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

    /**
     * The current page's entries, with the lookup row first when a player head has been looked up;
     * memoised until the page object or the lookup id changes.
     */
    private List<HeadEntry> resultEntries() {
        HeadCatalogPage page = currentPage;
        HeadEntry playerLookupEntry = playerLookupEntry();
        String lookupId = playerLookupEntry == null ? "" : playerLookupEntry.internalId();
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
        merged.add(playerLookupEntry);
        merged.addAll(filteredEntries);
        cachedResultPage = page;
        cachedResultPlayerLookupId = lookupId;
        cachedResultEntries = List.copyOf(merged);
        return cachedResultEntries;
    }

    /**
     * Maps the screen's sort mode onto the catalog's sort type.
     */
    private HeadCatalogSort catalogSort() {
        return switch (sortMode) {
            case ID_DESCENDING -> HeadCatalogSort.ID_DESCENDING;
            case ID_ASCENDING -> HeadCatalogSort.ID_ASCENDING;
            case NAME_DESCENDING -> HeadCatalogSort.NAME_DESCENDING;
            case NAME_ASCENDING -> HeadCatalogSort.NAME_ASCENDING;
        };
    }

    /**
     * Fits the design canvas into the window using the smaller of the width and height ratios
     * after margins, snaps it with pixelFriendlyCanvasScale, and centres it at whole-pixel
     * offsets. In a 640 by 360 window, min(632 / 820, 352 / 450) = 0.771; with a GUI scale of 2
     * and a 9-pixel line height it snaps to 0.75, and the 615-pixel canvas is offset by
     * round(12.5) = 13.
     */
    private CanvasTransform canvasTransform() {
        int margin = width < 832 || height < 462 ? COMPACT_FRAME_MARGIN : FRAME_MARGIN;
        float scale = pixelFriendlyCanvasScale(Math.min(Math.max(120.0F, width - margin * 2.0F) / DESIGN_PANEL_BASE_WIDTH,
                Math.max(90.0F, height - margin * 2.0F) / DESIGN_PANEL_BASE_HEIGHT));
        float canvasWidth = DESIGN_PANEL_BASE_WIDTH * scale;
        float canvasHeight = DESIGN_PANEL_BASE_HEIGHT * scale;
        float translateX = Math.round((width - canvasWidth) / 2.0F);
        float translateY = Math.round((height - canvasHeight) / 2.0F);
        return new CanvasTransform(scale, translateX, translateY);
    }

    // Snaps the scale down to a step that keeps text on whole physical pixels.
    private float pixelFriendlyCanvasScale(float scale) {
        // NaN and non-positive scales fall back to 1.
        if (!(scale > 0.0F)) {
            return 1.0F;
        }
        double guiScale = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
        double step = 1.0 / (guiScale * Math.max(1, font.lineHeight) * 2.0);
        if (Double.isFinite(step) && !(step <= 0.0)) {
            if (scale <= step) {
                return scale;
            }
            // Floors the scale to a whole number of steps, and the 1e-6 nudge stops float error
            // from flooring a value like 27 steps to 26. Scales at or below one step are returned
            // as they are.
            return (float) Math.max(Math.floor(scale / step + 1e-06) * step, step);
        }
        return scale;
    }

    /**
     * Maps the click position into canvas space, keeping the button and modifier information.
     */
    private MouseButtonEvent transformMouseEvent(MouseButtonEvent event, CanvasTransform transform) {
        return new MouseButtonEvent(transform.screenToCanvasX(event.x()), transform.screenToCanvasY(event.y()),
                event.buttonInfo());
    }

    // Synthetic result entry for the looked-up player head, or null when there is none.
    private HeadEntry playerLookupEntry() {
        // Built anew on each call. The id is the prefix plus the lowercased username, which
        // resultEntries compares instead of object identity.
        if (customUsernameSelection != null && customUsernameSelection.isValid()) {
            String username = customUsernameSelection.playerUsername().isBlank()
                    ? customUsernameSelection.displayName()
                    : customUsernameSelection.playerUsername();
            return new HeadEntry(PLAYER_RESULT_ENTRY_PREFIX + username.toLowerCase(Locale.ROOT),
                    customUsernameSelection.displayName(), "", null, List.of("player", "lookup"), username,
                    customUsernameSelection.textureValue(), "", "", Integer.MIN_VALUE, true);
        }
        return null;
    }

    private boolean isPlayerLookupEntry(HeadEntry entry) {
        return entry != null && entry.internalId().startsWith(PLAYER_RESULT_ENTRY_PREFIX);
    }

    private String resultRowLabel(HeadEntry entry) {
        return entry.displayName();
    }

    /**
     * Selects the looked-up player head. With loadIntoRotator, the synthetic row is begun and
     * completed as rotator source right away; the two calls match because both use the row's id.
     */
    private void selectPlayerLookupResult(boolean loadIntoRotator) {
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

    /**
     * List area below the 24-pixel header and above the footer; on the fixed layout it starts at x
     * 20, is 206 pixels wide and 276 pixels tall.
     */
    private ResultListArea resultListArea(Layout layout) {
        int listX = layout.resultsX() + 10;
        int listY = layout.resultsY() + RESULT_HEADER_HEIGHT;
        int listWidth = layout.resultsWidth() - 20;
        int listHeight = Math.max(16, layout.resultsHeight() - RESULT_HEADER_HEIGHT - resultsFooterHeight() - 8);
        int rowWidth = Math.max(0, listWidth - (canScrollList() ? 8 : 0));
        return new ResultListArea(listX, listY, listWidth, listHeight, rowWidth);
    }

    /**
     * Always 1 for layout(), which uses the design size, so scaled values equal their base values.
     */
    private float layoutPanelScale(Layout layout) {
        return Math.min(layout.panelWidth() / (float) DESIGN_PANEL_BASE_WIDTH, layout.panelHeight() / (float) DESIGN_PANEL_BASE_HEIGHT);
    }

    private int scaledLayoutValue(Layout layout, int value, int minimum) {
        return scaledLayoutValue(layoutPanelScale(layout), value, minimum);
    }

    /**
     * Scales and rounds a base value, with a floor; for example, 14 at scale 0.5 with minimum 8
     * gives max(8, 7) = 8.
     */
    private int scaledLayoutValue(float scale, int value, int minimum) {
        return Math.max(minimum, Math.round(value * scale));
    }

    /**
     * Derives the preview pane geometry. On the fixed layout the content is 524 pixels wide from x
     * 268, and the cards start at y 38 and are 305 tall. The preview card is 250 wide and the
     * detail card 260; the head box is min(204, 202, 253) = 202 at 292, 90; the username card
     * starts at y 355.
     */
    private PreviewPaneMetrics previewPaneMetrics(Layout layout) {
        float scale = layoutPanelScale(layout);
        int outerPadding = scaledLayoutValue(scale, 18, 10);
        int headerGap = scaledLayoutValue(scale, 5, 4);
        int cardX = layout.previewX() + outerPadding;
        int cardY = layout.previewY() + 24 + headerGap;
        int previewBottom = layout.previewY() + layout.previewHeight();
        int contentWidth = Math.max(120, layout.previewWidth() - outerPadding * 2);
        int cardGap = scaledLayoutValue(scale, 14, 8);
        int actionPadding = scaledLayoutValue(scale, ACTION_CARD_SIDE_PADDING, 8);
        int actionTopPadding = scaledLayoutValue(scale, ACTION_LABEL_TOP_PADDING, 6);
        int actionLabelGap = scaledLayoutValue(scale, ACTION_LABEL_TO_INPUT_GAP, 5);
        int bottomMargin = scaledLayoutValue(scale, ACTION_CARD_BOTTOM_INSET, 6);
        int footerHeight = resultsFooterHeight();

        int actionCardX = cardX;
        int actionCardWidth = contentWidth;
        int actionCardY = previewBottom - bottomMargin - footerHeight;
        int actionInnerWidth = Math.max(72, actionCardWidth - actionPadding * 2);
        // The username button takes about a quarter of the inner width, between 36 and 92 pixels,
        // and leaves at least 48 for the input; 496 inner pixels give 92.
        int usernameButtonWidth = Math.min(Math.max(36, Math.min(92, Math.round(actionInnerWidth * 0.24F))),
                Math.max(36, actionInnerWidth - 48));
        int inputButtonGap = scaledLayoutValue(scale, 6, 4);
        int usernameInputX = actionCardX + actionPadding;
        int usernameButtonX = actionCardX + actionCardWidth - actionPadding - usernameButtonWidth;
        int usernameInputWidth = Math.max(32, usernameButtonX - usernameInputX - inputButtonGap);
        int usernameRowY = actionCardY + actionTopPadding + font.lineHeight + actionLabelGap;

        int cardHeight = Math.max(1, Math.max(cardY + 1, actionCardY - scaledLayoutValue(scale, 12, 8)) - cardY);
        int cardsWidth = Math.max(96, contentWidth - cardGap);
        int halfWidth = Math.round(cardsWidth * 0.49F);
        int minPreviewCardWidth = scaledLayoutValue(scale, PREVIEW_CARD_MIN_WIDTH, 92);
        int minDetailCardWidth = scaledLayoutValue(scale, DETAIL_CARD_MIN_WIDTH, 96);
        int previewCardWidth;
        // If both card minimums fit, the preview card takes about half the width without starving
        // the detail card; otherwise each card only keeps 84 pixels.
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

        int boxSizeByWidth = Math.max(PREVIEW_MIN_BOX, previewCardWidth - scaledLayoutValue(scale, 48, 24));
        int boxSizeByHeight = Math.max(PREVIEW_MIN_BOX, cardHeight - scaledLayoutValue(scale, 52, 28));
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

    /**
     * Computes and caches the canvas layout. The values depend only on constants, not on the
     * window: search row at y 10, filter row at y 31, results 226 wide from y 55 and 365 tall,
     * preview pane 560 wide from x 250 and y 9, footer at 428.
     */
    private Layout layout() {
        if (cachedLayout != null) {
            return cachedLayout;
        }
        float scale = 1.0F;
        int panelWidth = DESIGN_PANEL_BASE_WIDTH;
        int panelHeight = DESIGN_PANEL_BASE_HEIGHT;
        int panelX = 0;
        int panelY = 0;
        int innerWidth = panelWidth - 2 * PANEL_PADDING;
        int searchRowY = panelY + TITLE_BAR_HEIGHT + 2;
        int buttonRowY = searchRowY + SEARCH_ROW_HEIGHT + 1;
        int footerY = panelY + panelHeight - FOOTER_HEIGHT - 6;
        int resultsY = buttonRowY + BUTTON_ROW_HEIGHT + 4;
        int resultsHeight = Math.max(96, footerY - resultsY - 8);
        int resultsX = panelX + PANEL_PADDING;
        int columnsWidth = innerWidth - SECTION_GAP;
        int preferredResultsWidth = Math.round(columnsWidth * RESULTS_PANEL_RATIO);
        int minResultsWidth = scaledLayoutValue(scale, 264, 176);
        int compactResultsWidth = scaledLayoutValue(scale, 176, 148);
        int maxResultsWidth = scaledLayoutValue(scale, 336, 248);
        int minPreviewWidth = scaledLayoutValue(scale, 560, 300);
        int resultsWidth = Math.max(minResultsWidth, Math.min(maxResultsWidth, preferredResultsWidth));
        // When the preview would fall below 560 pixels, the results column shrinks to make room,
        // but not below 176; 786 - 264 = 522 leads to 786 - 560 = 226.
        if (columnsWidth - resultsWidth < minPreviewWidth) {
            resultsWidth = Math.max(compactResultsWidth, columnsWidth - minPreviewWidth);
        }
        int previewX = resultsX + resultsWidth + SECTION_GAP;
        int previewY = searchRowY - 1;
        int previewWidth = innerWidth - resultsWidth - SECTION_GAP;
        int previewHeight = Math.max(104, footerY - previewY - 8);
        boolean stackPreviewDetails = false;
        // Codes are shown only when the column is at least 218 pixels wide, which holds for 226.
        boolean showResultCodes = resultsWidth >= 218;
        int usernameRowY = previewY + previewHeight - 22 - 20;
        cachedLayout = new Layout(panelX, panelY, panelWidth, panelHeight, searchRowY, buttonRowY,
                resultsX, resultsY, resultsWidth, resultsHeight, previewX, previewY, previewWidth, previewHeight,
                usernameRowY, usernameRowY, footerY, stackPreviewDetails, showResultCodes);
        return cachedLayout;
    }

    /**
     * Panel card with a faint inset band across its top 4 inner pixels.
     */
    private void drawPanel(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        drawCard(graphics, x, y, width, height, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 5, PANEL_INSET);
    }

    /**
     * Gradient card with a 1-pixel border; zero or negative sizes draw nothing.
     */
    private void drawCard(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int topColor, final int bottomColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, topColor, bottomColor);
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y, x + 1, y + height, PANEL_BORDER);
        graphics.fill(x + width - 1, y, x + width, y + height, PANEL_BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
    }

    /**
     * Like drawCard, but with softer border colours.
     */
    private void drawSubtleCard(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int topColor, final int bottomColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.fillGradient(x, y, x + width, y + height, topColor, bottomColor);
        graphics.fill(x, y, x + width, y + 1, 0x2E4B5F6F);
        graphics.fill(x, y, x + 1, y + height, 0x244B5F6F);
        graphics.fill(x + width - 1, y, x + width, y + height, 0x244B5F6F);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x2A364652);
    }

    /**
     * Snaps a canvas coordinate through the current transform, so scaled text starts on a whole
     * screen pixel.
     */
    private int snapCanvasX(final int value) {
        return this.canvasTransform().snapCanvasX(value);
    }

    private int snapCanvasY(final int value) {
        return this.canvasTransform().snapCanvasY(value);
    }

    /**
     * Returns false, so the edit box adds a text shadow only when its own flag is set, and its
     * constructor turns that flag off.
     */
    private boolean useEnhancedTextShadow() {
        return false;
    }

    private boolean useReadableTextOutline(final float scale, final boolean emphasized) {
        return false;
    }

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

    /**
     * Null or blank text is skipped; other text is drawn at scale 1 through the screen-space text
     * path.
     */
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

    /**
     * Runs the drawing with the canvas transform undone. Scaling by 1/s and then translating by
     * minus the offset cancels the translate and scale pushed in extractRenderState, leaving
     * screen pixels.
     */
    private void withCanvasTextRenderer(final GuiGraphicsExtractor graphics, final Runnable renderText) {
        final CanvasTransform transform = this.canvasTransform();
        // Near-unit scale is checked with a 0.001 tolerance rather than float equality. With no
        // canvas offset either, no matrix push is needed.
        if (Math.abs(transform.scale() - 1.0f) < 0.001f && transform.translateX() == 0.0f && transform.translateY() == 0.0f) {
            renderText.run();
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale(1.0f / transform.scale(), 1.0f / transform.scale());
        graphics.pose().translate(-transform.translateX(), -transform.translateY());
        renderText.run();
        graphics.pose().popMatrix();
    }

    /**
     * Converts the canvas position to the nearest screen pixel and draws in screen space at the
     * canvas scale times the text scale, so glyphs start on whole pixels rather than fractional
     * positions.
     */
    private void drawCanvasScaledText(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final float textScale) {
        if (text == null || text.isBlank()) {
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

    /**
     * Component variant of the same conversion.
     */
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

    /**
     * Formatted-sequence variant of the same conversion, used for wrapped detail lines.
     */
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

    /**
     * Draws one text pass; scales near 1 skip the matrix push.
     */
    private void drawScreenScaledTextPass(final GuiGraphicsExtractor graphics, final FormattedCharSequence text, final int baseX, final int baseY, final int color, final float textScale, final boolean shadow) {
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

    /**
     * Draws the text; a shadow is requested only for emphasised text at scale 1 or more.
     */
    private void drawScreenScaledText(final GuiGraphicsExtractor graphics, final FormattedCharSequence text, final int x, final int y, final int color, final float textScale, final boolean emphasize) {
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

    /**
     * String shortcut to drawCanvasScaledText, with blank text skipped.
     */
    private void drawScaledText(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final float textScale) {
        if (text == null || text.isBlank()) {
            return;
        }
        this.drawCanvasScaledText(graphics, text, x, y, color, textScale);
    }

    /**
     * Draws text wrapped to maxWidth and returns the y for the next item. The wrap width is
     * widened by 1 / scale (with scale at least 0.6), lines step at least 18 pixels, and lines
     * that would cross maxBottom are dropped. Starting at 62, two lines return 62 + 36 + 2 = 100.
     */
    private int drawDetailLine(final GuiGraphicsExtractor graphics, final String text, final int x, final int y, final int color, final int maxWidth, final int maxBottom, final float textScale) {
        // Nothing is drawn when fewer than 10 pixels remain, and the y is returned unchanged.
        if (text == null || text.isBlank() || y > maxBottom - 10) {
            return y;
        }
        final int wrapWidth = Math.max(24, Math.round(maxWidth / Math.max(0.6f, textScale)));
        final int lineHeight = Math.max(18, Math.round((this.font.lineHeight + 5) * textScale));
        final List<FormattedCharSequence> lines = this.cachedWrappedDetailLines(text, wrapWidth, textScale);
        int cursorY = y;
        for (final var line : lines) {
            if (cursorY > maxBottom - lineHeight) {
                break;
            }
            this.drawCanvasScaledText(graphics, line, x, cursorY, color, textScale);
            cursorY += lineHeight;
        }
        return cursorY + Math.max(2, Math.round(2f * textScale));
    }

    /**
     * Draws Label: value on one line when the value fits beside the label; otherwise the value
     * wraps from the left edge on the next line. A blank label draws only the value.
     */
    private int drawDetailPair(final GuiGraphicsExtractor graphics, final String label, final String value, final int x, final int y, final int labelColor, final int valueColor, final int maxWidth, final int maxBottom, final float textScale) {
        if (value == null || value.isBlank() || y > maxBottom - 10) {
            return y;
        }
        final String normalizedLabel = label == null || label.isBlank() ? "" : label + ":";
        if (normalizedLabel.isBlank()) {
            return this.drawDetailLine(graphics, value, x, y, valueColor, maxWidth, maxBottom, textScale);
        }

        final int lineHeight = Math.max(16, Math.round((this.font.lineHeight + 3) * textScale));
        final int labelGap = Math.max(4, Math.round(4f * textScale));
        final int valueStart = x + Math.round(this.font.width(normalizedLabel) * textScale) + labelGap;
        final int availableWidth = Math.max(36, maxWidth - (valueStart - x));
        this.drawScaledText(graphics, normalizedLabel, x, y, labelColor, textScale);
        // The fit test widens the available width by 1 / scale, matching the wrap width used by
        // drawDetailLine.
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

    /**
     * Draws a wrapped URL with continuation lines indented 5 pixels and a line step of at least
     * 16, and returns the y below it.
     */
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
            this.drawScaledText(graphics, line, x + (index == 0 ? 0 : 5), cursorY, color, textScale);
            cursorY += lineHeight;
        }
        return cursorY + Math.max(1, Math.round(1f * textScale));
    }

    /**
     * Wrapped lines are computed once per combination of text, width and scale.
     */
    private List<FormattedCharSequence> cachedWrappedDetailLines(final String text, final int wrapWidth, final float textScale) {
        final WrappedTextKey key = new WrappedTextKey(text, wrapWidth, textScale);
        return this.detailWrapCache.computeIfAbsent(key, ignored -> this.font.split(Component.literal(text), wrapWidth));
    }

    /**
     * Splits a URL into lines that fit: a break after / ? & = is preferred, then one after - or _,
     * then the longest fitting prefix. Lines after the first get 5 fewer pixels to match their
     * indent, and every cut takes at least one character, so the loop always ends.
     */
    private List<String> cachedWrappedUrlLines(final String text, final int wrapWidth, final float textScale) {
        final WrappedTextKey key = new WrappedTextKey(text, wrapWidth, textScale);
        return this.urlWrapCache.computeIfAbsent(key, ignored -> {
            final List<String> lines = new ArrayList<>();
            String remaining = text.trim();
            while (!remaining.isEmpty()) {
                final int effectiveWidth = Math.max(24, wrapWidth - (lines.isEmpty() ? 0 : 5));
                if (this.font.width(remaining) <= effectiveWidth) {
                    lines.add(remaining);
                    break;
                }

                final int preferredBreak = this.findUrlBreakIndex(remaining, effectiveWidth, true);
                final int fallbackBreak = preferredBreak > 0 ? preferredBreak : this.findUrlBreakIndex(remaining, effectiveWidth, false);
                final int breakIndex = fallbackBreak > 0 ? fallbackBreak : this.fallbackUrlBreakIndex(remaining, effectiveWidth);
                lines.add(remaining.substring(0, Math.max(1, breakIndex)).trim());
                remaining = remaining.substring(Math.max(1, breakIndex)).trim();
            }
            return List.copyOf(lines);
        });
    }

    /**
     * Returns the length of the longest fitting prefix that ends in a break character, or -1 if
     * there is none. For ab/cd/efgh when only ab/cd/e fits, the result is 6, just after the second
     * slash.
     */
    private int findUrlBreakIndex(final String text, final int effectiveWidth, final boolean urlCharsOnly) {
        int lastGoodBreak = -1;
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

    /**
     * Longest prefix that fits, at least one character long, so a single character that is too
     * wide still forms a line.
     */
    private int fallbackUrlBreakIndex(final String text, final int effectiveWidth) {
        int index = 1;
        while (index < text.length() && this.font.width(text.substring(0, index + 1)) <= effectiveWidth) {
            index++;
        }
        return Math.max(1, index);
    }

    /**
     * Tags joined with commas, or an empty string when there is no entry or no tags.
     */
    private String catalogHeadTagsLabel(final HeadEntry entry) {
        return entry == null || entry.tags().isEmpty() ? "" : String.join(", ", entry.tags());
    }

    /**
     * Two entries are the same when both exist and their internal ids match.
     */
    private static boolean sameEntry(final HeadEntry left, final HeadEntry right) {
        return left != null && right != null && left.internalId().equals(right.internalId());
    }

    /**
     * Returns a new page in which the first entry with a matching id is replaced, keeping the page
     * metadata.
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

    /**
     * Returns an empty stack for missing or invalid data, so callers can assign the result
     * unconditionally.
     */
    private ItemStack createPreviewStack(final HeadSelectionData data) {
        return data == null || !data.isValid() ? ItemStack.EMPTY : HeadFactory.createHeadStack(data);
    }

    /**
     * Returns the preview skin cache's version of the selection; callers then check it with
     * needsPreviewSkinDownload.
     */
    private HeadSelectionData previewReadySelection(final HeadSelectionData data) {
        return ReheadedClient.PREVIEW_SKINS.cachedSelection(data);
    }

    /**
     * Shows a texture-based head. If the cache already makes it renderable, the preview appears at
     * once; otherwise the screen waits for a skin prefetch. An explicitly chosen entry is also
     * completed or failed as rotator source.
     */
    private void loadWebsiteHeadPreview(final HeadEntry entry, final HeadSelectionData data, final boolean updatePreviewAndStatus) {
        if (data == null || !data.usesTextureValue()) {
            if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
                this.previewStack = ItemStack.EMPTY;
                this.loadingSelection = false;
            }
            this.updateControls();
            return;
        }

        final HeadSelectionData previewSelection = this.previewReadySelection(data);
        final boolean previewSkinWasUncached = this.needsPreviewSkinDownload(data);
        final boolean selectionReady = this.selectionCanRenderNow(previewSelection);

        // A ready skin completes the rotator source before the preview is updated.
        if (this.shouldTrackRotatorSource(entry) && selectionReady) {
            this.completeRotatorSource(entry, previewSelection);
        }

        if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
            if (selectionReady) {
                this.previewStack = this.createPreviewStack(previewSelection);
                this.loadingSelection = false;
            } else {
                // The prefetch below clears this when the download ends.
                this.loadingSelection = true;
            }
        }
        this.updateControls();

        // The entry id and detail token are captured without being incremented, so a later
        // selection or details request makes this prefetch's result stale.
        final String expectedEntryId = entry == null ? "" : entry.internalId();
        final int expectedToken = this.detailRequestToken;

        // A selection that already passes hasRotatedSkin needs no prefetch.
        if (previewSelection.hasRotatedSkin()) {
            return;
        }

        ReheadedClient.PREVIEW_SKINS.prefetch(data).whenComplete((prefetchedSelection, error) -> Minecraft.getInstance().execute(() -> {
            // The result is dropped when a different entry is now selected, or when a newer
            // details request has begun. Without an entry, as for player lookups, it is always
            // applied.
            if (entry != null && (this.selectedEntry == null || !expectedEntryId.equals(this.selectedEntry.internalId()))) {
                return;
            }
            if (expectedToken != this.detailRequestToken && entry != null) {
                return;
            }

            // On error the original data is used; it stays unrenderable if its skin was missing.
            final HeadSelectionData effectiveSelection = error == null && prefetchedSelection != null ? prefetchedSelection : data;
            final boolean nowReady = this.selectionCanRenderNow(effectiveSelection);
            if (this.shouldTrackRotatorSource(entry) && nowReady) {
                this.completeRotatorSource(entry, effectiveSelection);
            }

            if (updatePreviewAndStatus && !this.hasActiveRotatedSelection()) {
                this.previewStack = nowReady ? this.createPreviewStack(effectiveSelection) : ItemStack.EMPTY;
                this.loadingSelection = false;
                // The failure status is set only when the skin was not already cached before the
                // prefetch.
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
     * Cuts to maxLength characters with a three-dot ending, so abcdefghij at 8 becomes abcde...;
     * at 3 or fewer there is no room for the dots, so the text is cut hard. Null gives an empty
     * string.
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

    /**
     * Shortens by characters until the prefix plus an ellipsis fits the pixel width, keeping at
     * least one character and trimming spaces before the dots; if the dots alone are too wide,
     * only the dots are returned.
     */
    private String truncateToWidth(final String value, final int maxWidth) {
        if (value == null || value.isBlank() || this.font.width(value) <= maxWidth) {
            return value == null ? "" : value;
        }

        final String ellipsis = "...";
        final int ellipsisWidth = this.font.width(ellipsis);
        if (ellipsisWidth >= maxWidth) {
            return ellipsis;
        }

        int end = value.length();
        while (end > 1 && this.font.width(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return value.substring(0, Math.max(1, end)).trim() + ellipsis;
    }

    /**
     * Groups thousands with commas regardless of locale, so 12345 becomes 12,345.
     */
    private static String formatCount(final int value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Mapping between screen pixels and the canvas: screen = translate + canvas * scale. The floor
     * and ceil variants cover boxes fully, and the round variants place text.
     */
    private record CanvasTransform(float scale, float translateX, float translateY) {
        /**
         * For example, with scale 0.75 and translate 13, screen x 313 maps to floor(300 / 0.75) =
         * 400.
         */
        private int screenToCanvasX(double screenX) {
            return (int) Math.floor((screenX - this.translateX) / this.scale);
        }

        private int screenToCanvasY(double screenY) {
            return (int) Math.floor((screenY - this.translateY) / this.scale);
        }

        private double screenDeltaToCanvas(double screenDelta) {
            return screenDelta / this.scale;
        }

        private int canvasToScreenFloorX(int canvasX) {
            return (int) Math.floor(this.translateX + canvasX * this.scale);
        }

        private int canvasToScreenFloorY(int canvasY) {
            return (int) Math.floor(this.translateY + canvasY * this.scale);
        }

        private int canvasToScreenCeilX(int canvasX) {
            return (int) Math.ceil(this.translateX + canvasX * this.scale);
        }

        private int canvasToScreenCeilY(int canvasY) {
            return (int) Math.ceil(this.translateY + canvasY * this.scale);
        }

        private int canvasToScreenRoundX(int canvasX) {
            return Math.round(this.translateX + canvasX * this.scale);
        }

        private int canvasToScreenRoundY(int canvasY) {
            return Math.round(this.translateY + canvasY * this.scale);
        }

        /**
         * A canvas distance in screen pixels, never less than 1.
         */
        private int canvasDeltaToScreen(int canvasDelta) {
            return Math.max(1, Math.round(canvasDelta * this.scale));
        }

        // Moves a canvas coordinate so that it lands on a whole screen pixel
        private int snapCanvasX(int canvasX) {
            // For example, with scale 0.75 and translate 13, canvas 101 is screen 88.75, which
            // rounds to 89 and maps back to 101.33, rounding to 101.
            int left = Math.round(this.translateX + canvasX * this.scale);
            return Math.round((left - this.translateX) / this.scale);
        }

        private int snapCanvasY(int canvasY) {
            int top = Math.round(this.translateY + canvasY * this.scale);
            return Math.round((top - this.translateY) / this.scale);
        }
    }

    /**
     * Edit box that draws itself in screen space when the canvas is scaled, reading EditBox's
     * private state through the EditBoxAccessor interface. Its own text shadow is turned off.
     */
    private final class EnhancedTextEditBox extends EditBox {
        private EnhancedTextEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            this.setTextShadow(false);
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            CanvasTransform transform = HeadBrowserScreen.this.canvasTransform();
            float scale = transform.scale();
            // At a scale near 1, the standard drawing is used unchanged.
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
            // The box edges are floored on the left and top and rounded up on the right and
            // bottom, so the sprite covers the whole box.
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
            // The visible text is the part after the scroll position that fits the inner width.
            String visibleText = HeadBrowserScreen.this.font.plainSubstrByWidth(value.substring(displayPos), this.getInnerWidth());
            int cursorOffset = cursorPosition - displayPos;
            boolean cursorInView = cursorOffset >= 0 && cursorOffset <= visibleText.length();
            // The cursor blinks in 300 ms phases measured from the focus time, and only while it
            // is in view.
            boolean cursorBlinkOn = this.isFocused()
                    && (Util.getMillis() - accessor.reheaded$getFocusedTime()) / 300L % 2L == 0L
                    && cursorInView;
            // A thin bar is drawn when the cursor is inside the text or the text is at its maximum
            // length; otherwise an underscore follows the text.
            boolean lineCursor = cursorPosition < value.length() || value.length() >= accessor.reheaded$getMaxLength();
            int highlightOffset = Mth.clamp(highlightPos - displayPos, 0, visibleText.length());
            int textX = accessor.reheaded$getTextX();
            int textY = accessor.reheaded$getTextY();
            int screenTextY = transform.canvasToScreenRoundY(textY);
            int tailX = textX;
            int cursorX = textX;

            extractor.pose().pushMatrix();
            // Undoes the canvas transform for the rest of the drawing; positions below are
            // converted to screen pixels one by one.
            extractor.pose().scale(1.0F / scale, 1.0F / scale);
            extractor.pose().translate(-transform.translateX(), -transform.translateY());
            if (this.isBordered()) {
                WidgetSprites sprites = EditBoxAccessor.reheaded$getSprites();
                extractor.blitSprite(RenderPipelines.GUI_TEXTURED, sprites.get(this.isActive(), this.isFocused()),
                        screenLeft, screenTop, screenWidth, screenHeight);
            }
            if (!visibleText.isEmpty()) {
                // The text up to the cursor is drawn first, and tailX marks where the rest
                // continues.
                FormattedCharSequence sequence = accessor.reheaded$applyFormat(
                        cursorInView ? visibleText.substring(0, cursorOffset) : visibleText, displayPos);
                int screenTextX = transform.canvasToScreenRoundX(textX);
                HeadBrowserScreen.this.drawScreenScaledText(extractor, sequence, screenTextX,
                        screenTextY, textColor, scale, textShadow);
                tailX = textX + HeadBrowserScreen.this.font.width(sequence) + 1;
                cursorX = tailX;
            }
            // A cursor outside the view is placed at the right edge when it lies past the visible
            // text, and at the left edge otherwise.
            if (!cursorInView) {
                cursorX = cursorOffset > 0 ? textX + width : textX;
            } else if (lineCursor) {
                cursorX--;
                tailX--;
            }
            // The text after the cursor is drawn next; an empty, unfocused box shows its hint
            // instead.
            if (!visibleText.isEmpty() && cursorInView && cursorOffset < visibleText.length()) {
                FormattedCharSequence sequence = accessor.reheaded$applyFormat(visibleText.substring(cursorOffset), cursorPosition);
                HeadBrowserScreen.this.drawScreenScaledText(extractor, sequence, transform.canvasToScreenRoundX(tailX),
                        screenTextY, textColor, scale, textShadow);
            } else if (accessor.reheaded$getHint() != null && visibleText.isEmpty() && !this.isFocused()) {
                HeadBrowserScreen.this.drawScreenScaledText(extractor, accessor.reheaded$getHint(),
                        transform.canvasToScreenRoundX(textX), screenTextY, textColor, scale, textShadow);
            }
            // A suggestion is drawn in grey right after the text when the cursor is at the end.
            if (!lineCursor && accessor.reheaded$getSuggestion() != null) {
                HeadBrowserScreen.this.drawScreenScaledText(extractor, accessor.reheaded$getSuggestion(),
                        transform.canvasToScreenRoundX(cursorX - 1), screenTextY, 0xFF808080, scale, textShadow);
            }
            // Selection highlight between the cursor and the anchor, clipped to the box's right
            // edge and one canvas pixel taller than the text on each side.
            if (highlightOffset != cursorOffset) {
                int highlightX = textX + HeadBrowserScreen.this.font.width(visibleText.substring(0, highlightOffset));
                int highlightLeft = Math.min(cursorX, highlightX);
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
            // Requests a text cursor shape while hovered, or a not-allowed shape when the box is
            // not editable.
            if (this.isHovered()) {
                extractor.requestCursor(accessor.reheaded$isEditable() ? CursorTypes.IBEAM : CursorTypes.NOT_ALLOWED);
            }
            extractor.pose().popMatrix();
        }
    }

    /**
     * Button with a centred label drawn through the screen's pixel-snapped text path and a quieter
     * click sound.
     */
    private final class SoftUiButton extends Button {
        private SoftUiButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            // Briefly drop focus so the sprite is drawn without the focused highlight
            boolean suppressFocusedHighlight = HeadBrowserScreen.this.suppressDropdownActivatorHighlight(this) && this.isFocused();
            if (suppressFocusedHighlight) {
                this.setFocused(false);
            }
            this.extractDefaultSprite(extractor);
            // Focus is restored right after the sprite is drawn, so keyboard focus is not lost.
            if (suppressFocusedHighlight) {
                this.setFocused(true);
            }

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

    /**
     * Icon button whose glyph is scaled 1.65 about the button centre and nudged 0.2 pixels up; the
     * refresh badge is drawn over it afterwards.
     */
    private final class HeaderIconButton extends Button {
        private HeaderIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            this.extractDefaultSprite(extractor);
            Font font = Minecraft.getInstance().font;
            float iconScale = HEADER_ICON_BUTTON_SCALE;
            float centerX = this.getX() + this.getWidth() / 2.0F;
            float centerY = this.getY() + this.getHeight() / 2.0F - 0.2F;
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
            HeadBrowserScreen.this.renderRefreshAttentionBadge(extractor, this);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    /**
     * Arrow button for the scope dropdown, with its icon at 1.3 scale and nudged 0.2 pixels down.
     * Like SoftUiButton, it hides its focus highlight while a dropdown is open.
     */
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
            float iconScale = SEARCH_SCOPE_BUTTON_ICON_SCALE;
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

    /**
     * Centred-label button like SoftUiButton, but it always keeps its focus highlight; used for
     * the username Search button.
     */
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

    /**
     * Link button drawn as a bare glyph scaled 2.2, without the default button sprite.
     */
    private final class SourceIconButton extends Button {
        private SourceIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            float iconScale = SOURCE_OPEN_BUTTON_SCALE;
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

}
