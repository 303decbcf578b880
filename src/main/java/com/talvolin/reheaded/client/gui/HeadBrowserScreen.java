package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.catalog.CatalogHeadSource;
import com.talvolin.reheaded.client.render.HeadItemPreviewRenderer;
import com.talvolin.reheaded.client.rotator.HeadRotationState;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {
    /**
     * Id prefix for entries built from a username lookup.
     */
    private static final String PLAYER_RESULT_ENTRY_PREFIX = "player_lookup:";

    private static final int FRAME_MARGIN = 6;
    private static final int COMPACT_FRAME_MARGIN = 4;
    private static final int PANEL_PADDING = 10;
    /**
     * Reference panel size that the layout is designed around.
     */
    private static final int DESIGN_PANEL_BASE_WIDTH = 820;
    private static final int DESIGN_PANEL_BASE_HEIGHT = 450;
    private static final int TITLE_BAR_HEIGHT = 8;
    private static final int SEARCH_ROW_HEIGHT = 20;
    private static final int BUTTON_ROW_HEIGHT = 20;
    private static final int SECTION_GAP = 14;
    private static final int FOOTER_HEIGHT = 16;
    private static final int RESULT_HEADER_HEIGHT = 24;
    private static final int RESULT_ROW_HEIGHT = 16;
    private static final int RESULT_ROW_GAP = 1;
    private static final int PREVIEW_MIN_BOX = 32;
    /**
     * Share of the panel width given to the results list, e.g. 820 * 0.32 = 262 px at the design
     * width.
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
     * The rotator modal takes 96% of the screen width up to 760 px, e.g. 640 * 0.96 = 614 px on a
     * 640 px screen.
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
     * Length of the rotator preview transition; startedAtMillis in RotatorPreviewTransition is
     * measured against it.
     */
    private static final long ROTATOR_PREVIEW_TRANSITION_MS = 240L;
    /**
     * The head fills 66% of its preview box, e.g. 204 * 0.66 = about 134 px.
     */
    private static final float ROTATOR_PREVIEW_FILL_RATIO = 0.66F;
    /**
     * Colors are packed ARGB with alpha in the high byte, e.g. 0xE3 = 227/255, about 89% opaque.
     */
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
    private static final int ACCENT_GOLD = 0xFF78ACD6;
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
     * At most one background refresh is requested per 650 ms, however often it is triggered.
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
     * A snapshot older than this many days is flagged for refresh.
     */
    private static final long SNAPSHOT_REFRESH_ATTENTION_MIN_AGE_DAYS = 7L;
    private static final String MANUAL_REFRESH_STATUS_PREFIX = "Refreshing catalog...";
    private static final String MANUAL_REFRESH_COMPLETE_STATUS_TEXT = "Catalog refresh complete.";
    private static final String INITIAL_SNAPSHOT_LOADING_STATUS_TEXT = "Preparing ReHeaded catalog... First sync usually takes 30 seconds to 2 minutes.";
    private static final String INITIAL_SNAPSHOT_UNAVAILABLE_STATUS_TEXT = "ReHeaded catalog is not ready yet. Ask an operator to refresh the server snapshot or wait for a local cache refresh.";
    private static final float REFRESH_BADGE_SCALE = 1.18F;
    private static final int REFRESH_BADGE_TEXT = 0xFFFF4C43;
    private static final int REFRESH_BADGE_SHADOW = 0xFF4B0F0D;
    private static final int REFRESH_LOCK_OVERLAY = 0xB8141B22;
    private static final int REFRESH_LOCK_PANEL = 0xE6253340;
    private static final int REFRESH_LOCK_PANEL_BORDER = 0xFF6EA5CF;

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
    private Button rotateHeadButton;
    private Button facingDirectionButton;
    private Button turnDirectionButton;
    private Button tiltDirectionButton;
    private String searchText = "";
    private String pendingSearchText = "";
    private String customUsernameText = "";
    private String statusText = "Loading Minecraft-Heads API...";
    private String rotatorStatusText = "";
    private CatalogHeadSource activeCatalogSource = CatalogHeadSource.CUSTOM_HEADS;
    private HeadCategory activeCategory;
    private HeadSearchScope searchScope = HeadSearchScope.NAMES_FIRST;
    private SortMode sortMode = SortMode.ID_DESCENDING;
    private int pageIndex;
    private int listOffset;
    private boolean draggingResultsScrollBar;
    private double resultsScrollDragOffsetY;

    // Track response ordering for page loads separately from preview loads
    private int pageRequestToken;
    /**
     * Each request kind has its own token, so a newer request of one kind never discards a
     * response of another kind.
     */
    private int detailRequestToken;
    private int rotatorRequestToken;
    private int usernameLookupRequestToken;
    /**
     * -1 means nothing observed yet, so the first non-negative value always counts as a change.
     */
    private int lastObservedCatalogLoadedPages = -1;
    private long lastObservedManualRefreshCooldownSeconds = -1L;
    private long lastObservedRefreshEstimateSecondsRemaining = -1L;
    private boolean lastObservedRefreshEstimateReady;
    private boolean lastObservedRefreshSyncInProgress;
    /**
     * -1 means no search is waiting to be applied.
     */
    private long pendingSearchApplyAtMillis = -1L;
    private long lastBackgroundRefreshRequestAtMillis;
    private boolean backgroundRefreshPending;

    private boolean loadingPage;
    private boolean loadingSelection;
    private boolean manualRefreshInteractionLock;
    private boolean rotatorOpen;
    private boolean rotatingHead;
    private boolean showingFallback;
    private boolean selectedEntryExplicit;
    /**
     * Start from an empty page so code that reads the page has a value before the first response
     * arrives.
     */
    private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, List.of());
    private HeadEntry selectedEntry;
    private HeadSelectionData customUsernameSelection;
    private boolean playerLookupSelected;
    private HeadSelectionData rotatedSelection;
    /**
     * Picks up the rotator source held by ReheadedClient, so it survives re-creating this screen
     * until onClose clears it.
     */
    private HeadSelectionData rotatorSourceSelection = ReheadedClient.lastRotatorSourceSelection();
    private HeadRotationState rotatorState = HeadRotationState.DEFAULT;
    private ItemStack previewStack = ItemStack.EMPTY;
    private ItemStack rotatedPreviewStack = ItemStack.EMPTY;
    private ItemStack rotatorSourcePreviewStack = ItemStack.EMPTY;
    private ItemStack queuedRotatorPreviewStack = ItemStack.EMPTY;
    private HeadItemPreviewRenderer mainItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorSourceItemPreviewRenderer;
    private HeadItemPreviewRenderer rotatorResultItemPreviewRenderer;
    private String rotatorSourceEntryId = "";
    /**
     * Relies on declaration order: rotatorSourceSelection is set by the initializer above before
     * this line runs.
     */
    private String rotatorSourceName = rotatorSourceSelection == null ? "" : rotatorSourceSelection.displayName();
    private boolean rotatorSourceLoading;
    private RotatorPreviewMotion pendingRotatorPreviewMotion = RotatorPreviewMotion.NONE;
    private RotatorPreviewTransition rotatorPreviewTransition;
    private ActiveDropdown activeDropdown = ActiveDropdown.NONE;
    private Layout cachedLayout;

    // Cache wrapped text by content, width and scale.
    private final Map<WrappedTextKey, List<FormattedCharSequence>> detailWrapCache = new HashMap<>();
    /**
     * Same key as the detail cache; URLs are wrapped as plain strings.
     */
    private final Map<WrappedTextKey, List<String>> urlWrapCache = new HashMap<>();
    /**
     * Result list kept together with the page and player lookup id it was built from.
     */
    private HeadCatalogPage cachedResultPage;
    private String cachedResultPlayerLookupId = "";
    private List<HeadEntry> cachedResultEntries = List.of();

    // Seed the rotator preview from the last rotator source selection.
    public HeadBrowserScreen() {
        super(Component.translatable("screen.reheaded.browser"));
        // A restored source starts with no rotated result, so only the source preview is built.
        if (rotatorSourceSelection != null) {
            rotatorSourceEntryId = rotatorSourceSelection.internalId();
            rotatorSourcePreviewStack = createPreviewStack(rotatorSourceSelection);
            rotatedPreviewStack = ItemStack.EMPTY;
        }
    }

    @Override
    protected void init() {
        super.init();
        Layout layout = layout();

        PreviewPaneMetrics previewMetrics = previewPaneMetrics(layout);
        // The field is inset 2 px top and bottom, so it is 20 - 2 * 2 = 16 px tall inside the 20
        // px search row.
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

        // Keep pending and applied text equal on re-init so no search is seen as outstanding.
        pendingSearchText = searchText;
        searchBox.setValue(pendingSearchText);
        searchBox.setHint(Component.literal("Search heads, tags, or id: 126419"));
        // The responder is attached after setValue, so restoring the previous text does not
        // schedule a debounced search.
        searchBox.setResponder(this::scheduleSearchUpdate);
        searchBox.setBordered(true);
        searchBox.setTextColor(TEXT_SECONDARY);
        searchBox.setTextColorUneditable(TEXT_DIM);
        searchScopeButton = addRenderableWidget(dropdownIconButton(
            Component.literal("\u25BC"),
            button -> toggleDropdown(ActiveDropdown.SEARCH_SCOPE),
            searchScopeButtonX(layout),
            layout.searchRowY(),
            SEARCH_SCOPE_BUTTON_WIDTH,
            20
        ));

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
            20
        ));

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

        // Bottom-left of the results panel, 8 px above its lower edge.
        sourceButton = addRenderableWidget(headerIconButton(
            Component.literal("\u27F3"),
            button -> toggleCatalogSource(),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - HEADER_ICON_BUTTON_SIZE - 8,
            HEADER_ICON_BUTTON_SIZE,
            HEADER_ICON_BUTTON_SIZE
        ));
        previousPageButton = addRenderableWidget(softButton(Component.literal("<"), button -> changePage(-1),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - 20 - 8,
            20,
            20
        ));
        nextPageButton = addRenderableWidget(softButton(Component.literal(">"), button -> changePage(1),
            layout.resultsX(),
            layout.resultsY() + layout.resultsHeight() - 20 - 8,
            20,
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
        // Attached after setValue, like the search box, so restoring the text does not trigger it.
        // Typing only stores the name and refreshes button states; the lookup runs from the Search
        // button.
        usernameBox.setResponder(value -> {
            this.customUsernameText = value;
            updateControls();
        });

        useUsernameButton = addRenderableWidget(emphasisButton(Component.literal("Search"), button -> activateCustomUsernameSelection(),
            previewMetrics.usernameButtonX(),
            previewMetrics.usernameButtonY(),
            previewMetrics.usernameButtonWidth(),
            20
        ));
        // Right-aligned in the preview pane, one panel padding in from its right edge.
        int rotatorButtonX = layout.previewX() + layout.previewWidth() - PANEL_PADDING - ROTATOR_BUTTON_WIDTH;
        openRotatorButton = addRenderableWidget(softButton(Component.literal("Head Rotator"), button -> openRotator(),
            rotatorButtonX,
            layout.previewY() + 4,
            ROTATOR_BUTTON_WIDTH,
            20
        ));

        // The action button spans the results width less 44 px, never below 128 px, e.g. 262 - 44
        // = 218.
        int actionWidth = Math.max(128, layout.resultsWidth() - 44);
        // Centered in the results panel but never closer than 12 px to its left edge, e.g. (262 -
        // 218) / 2 = 22.
        int actionButtonX = layout.resultsX() + Math.max(12, (layout.resultsWidth() - actionWidth) / 2);
        actionButton = addRenderableWidget(softButton(Component.empty(), button -> handlePrimaryAction(),
            actionButtonX,
            primaryActionButtonY(layout),
            actionWidth,
            20
        ));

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
        rotateHeadButton = addRenderableWidget(softButton(Component.literal("Rotate the head"), button -> rotateCurrentHead(),
            rotatorLayout.rotateActionX(),
            rotatorLayout.rotateActionY(),
            rotatorLayout.rotateActionWidth(),
            20
        ));

        // Runs once every widget above has been created.
        updateControls();
        // init runs again on every resize, so a page is only requested while the page token is
        // still zero and nothing is loading; otherwise the page already held is kept and only the
        // selection is re-synced.
        if (pageRequestToken == 0 && !loadingPage) {
            requestPage();
        } else {
            syncSelection(true);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The cached layout holds absolute coordinates for the old size, so it must not be reused
        // after a resize.
        invalidateLayoutCache();
    }

    @Override
    public void onClose() {
        // Cancel the outstanding rotator request before resetting state.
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
        // Clear the shared copy too, or the next browser's field initializer would restore the
        // source that was just dropped.
        ReheadedClient.clearLastRotatorSourceSelection();
        super.onClose();
    }

    /**
     * A single field holds the open dropdown, so at most one is open at a time.
     */
    private enum ActiveDropdown {
        NONE,
        CATEGORY,
        SEARCH_SCOPE,
        SORT
    }

    /**
     * Text, width and scale all change the line breaks, so all three form the cache key.
     */
    private record WrappedTextKey(String text, int wrapWidth, float scale) {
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
     * Absolute screen coordinates for the main browser, derived from the screen size and cached in
     * cachedLayout.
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
     * Absolute coordinates for the rotator modal; the stacked flags mark when previews or controls
     * are laid out vertically.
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
     * Keeps both stacks so the old and new heads can be drawn while the transition runs.
     */
    private record RotatorPreviewTransition(
        RotatorPreviewMotion motion,
        ItemStack previousStack,
        ItemStack nextStack,
        long startedAtMillis
    ) {
    }

    /**
     * Each mode carries the label shown on the sort button; ID_DESCENDING is the default.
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
            return buttonLabel;
        }

    }

    /**
     * Direction of the preview motion on x and y; NONE is the zero vector and SPIN moves
     * diagonally at 0.75 on each axis.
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

}
