/*
 * Lets the player edit a working copy of the head-conversion animation settings and writes it back
 * only when the screen closes. Everything is laid out on a fixed 948 by 430 design canvas.
 * canvasTransform fits that canvas into the window with one uniform scale and a centring offset,
 * and both the renderer and the four mouse handlers apply it, so clicks land on the buttons that
 * are drawn. Button handlers replace workingSettings through its builder and then call refreshUi
 * to relabel the toggles. Text is drawn by stepping back out of the canvas matrix and placing it
 * at a rounded screen position, so glyphs start on whole pixels. Done and Escape both go through
 * saveAndClose, which saves, tells the parent and returns to it.
 */
package com.talvolin.reheaded.client.gui;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Three cards sit side by side under a header: the overall conversion style, the placed-head
 * toggles and the thrown-head toggles, each card with its own Restore button.
 */
public final class HeadBrowserSettingsScreen extends Screen {
    /**
     * Margin kept around the scaled canvas on windows at least 960 by 442, which is the design
     * size plus this margin on both sides; smaller windows use COMPACT_FRAME_MARGIN instead.
     */
    private static final int FRAME_MARGIN = 6;
    private static final int COMPACT_FRAME_MARGIN = 4;
    /**
     * Design canvas size in canvas units: PANEL_X plus PANEL_WIDTH plus a matching right margin
     * gives 6 + 936 + 6 = 948, and vertically 6 + 418 + 6 = 430.
     */
    private static final int DESIGN_PANEL_BASE_WIDTH = 948;
    private static final int DESIGN_PANEL_BASE_HEIGHT = 430;
    private static final int SCREEN_BG_TOP = 0xE30A0F15;
    private static final int SCREEN_BG_BOTTOM = 0xEE101821;
    private static final int FRAME_BG_TOP = 0xEE16212C;
    private static final int FRAME_BG_BOTTOM = 0xE910161E;
    private static final int PANEL_BG_TOP = 0xCF192531;
    private static final int PANEL_BG_BOTTOM = 0xC5101720;
    private static final int PANEL_BORDER = 0x3E4B5F6F;
    private static final int PANEL_INSET = 0x10202B34;
    private static final int CARD_ALT_TOP = 0xD417222C;
    private static final int CARD_ALT_BOTTOM = 0xC5101820;
    private static final int TEXT_PRIMARY = 0xFFF4E2B7;
    private static final int TEXT_SECONDARY = 0xFFD1DCE5;
    private static final int TEXT_MUTED = 0xFFB8C3CC;
    private static final int TEXT_DIM = 0xFF91A0AA;
    private static final int TEXT_GOOD = 0xFF79D98D;
    private static final int TEXT_WARN = 0xFFF0C36E;
    /**
     * Panel and card geometry, in canvas units before canvasTransform scales it.
     */
    private static final int PANEL_X = 6;
    private static final int PANEL_Y = 6;
    private static final int PANEL_WIDTH = 936;
    private static final int PANEL_HEIGHT = 418;
    private static final int HEADER_INSET = 18;
    private static final int HEADER_TITLE_Y = 20;
    private static final int HEADER_SUBTITLE_Y = 42;
    private static final int CARD_TOP = 68;
    private static final int CARD_GAP = 12;
    private static final int CARD_HEIGHT = 334;
    private static final int CARD_WIDTH = 292;
    private static final int FIRST_CARD_X = 24;
    /**
     * Worked: 24 + 292 + 12 = 328 for the second card and 328 + 304 = 632 for the third, whose
     * right edge at 924 lines up with ACTION_RIGHT.
     */
    private static final int SECOND_CARD_X = FIRST_CARD_X + CARD_WIDTH + CARD_GAP;
    private static final int THIRD_CARD_X = SECOND_CARD_X + CARD_WIDTH + CARD_GAP;
    private static final int CARD_CONTENT_INSET = 16;
    private static final int CARD_HEADER_HEIGHT = 28;
    private static final int CARD_HEADER_TITLE_Y = 12;
    private static final int CARD_HEADER_DIVIDER_OFFSET = 18;
    private static final int SECTION_BUTTON_HEIGHT = 20;
    private static final int SECTION_RESTORE_WIDTH = 76;
    private static final int ACTION_BUTTON_HEIGHT = 20;
    private static final int HEADER_ACTION_BUTTON_WIDTH = 112;
    private static final int HEADER_BUTTON_GAP = 6;
    private static final int ROW_BUTTON_HEIGHT = 20;
    private static final int ROW_VERTICAL_GAP = 10;
    private static final int SIDE_ROW_HEIGHT = 66;
    private static final int NOTE_TOP_GAP = 14;
    private static final int NOTE_BOTTOM_GAP = 12;
    /**
     * Right edge for the header buttons: 6 + 936 − 18 = 924. Done sits against it, and Defaults
     * and Reduced Effects step leftwards from there.
     */
    private static final int ACTION_RIGHT = PANEL_X + PANEL_WIDTH - HEADER_INSET;

    private final HeadBrowserScreen parent;
    /**
     * Holds unsaved edits. Every handler replaces it with a rebuilt copy, and nothing is persisted
     * until saveAndClose.
     */
    private ReheadedAnimationSettings workingSettings;
    /**
     * Set by the first saveAndClose, so any later call returns at once without saving or switching
     * screens again.
     */
    private boolean closing;

    /**
     * Kept as fields so refreshUi can relabel them and hoveredTooltip can hit-test them; all are
     * null until init runs.
     */
    private Button reducedEffectsButton;
    private Button defaultsButton;
    private Button doneButton;
    private Button overallRestoreButton;
    private Button placedRestoreButton;
    private Button thrownRestoreButton;
    private Button conversionStyleButton;
    private Button placedAnimationButton;
    private Button placedParticlesButton;
    private Button placedSoundButton;
    private Button thrownAnimationButton;
    private Button thrownParticlesButton;
    private Button thrownSoundButton;

    /**
     * Starts from the current settings. parent may be null, in which case no notification is sent
     * and setScreen receives null on close.
     */
    public HeadBrowserSettingsScreen(HeadBrowserScreen parent) {
        super(Component.literal("Transformation Settings"));
        this.parent = parent;
        this.workingSettings = ReheadedAnimationSettings.current();
    }

    @Override
    protected void init() {
        // Header buttons are placed right to left from ACTION_RIGHT: Done at 924 − 112 = 812,
        // Defaults at 812 − 6 − 112 = 694 and Reduced Effects at 694 − 6 − 112 = 576, all at y 26
        // − 6 = 20.
        Layout layout = layout();
        int doneX = ACTION_RIGHT - HEADER_ACTION_BUTTON_WIDTH;
        int defaultsX = doneX - HEADER_BUTTON_GAP - HEADER_ACTION_BUTTON_WIDTH;

        // Reduced Effects and Defaults each replace the working copy in one step. Like every
        // handler below, they finish with refreshUi so the toggle labels match the new values.
        reducedEffectsButton = addRenderableWidget(new UiButton(defaultsX - HEADER_BUTTON_GAP - HEADER_ACTION_BUTTON_WIDTH, layout.headerActionsY(), HEADER_ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT, Component.literal("Reduced Effects"), button -> {
            applyReducedEffects();
            refreshUi();
        }));
        defaultsButton = addRenderableWidget(new UiButton(defaultsX, layout.headerActionsY(), HEADER_ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT, Component.literal("Defaults"), button -> {
            workingSettings = ReheadedAnimationSettings.defaults();
            refreshUi();
        }));
        doneButton = addRenderableWidget(new UiButton(doneX, layout.headerActionsY(), HEADER_ACTION_BUTTON_WIDTH, ACTION_BUTTON_HEIGHT, Component.literal("Done"), button -> saveAndClose()));

        // Each Restore button sits at its card's right content edge on the card header line and
        // resets only that card's fields to defaults. For the overall card that is x 24 + 292 − 16
        // − 76 = 224 and y 68 + 7 = 75.
        overallRestoreButton = addRenderableWidget(new UiButton(layout.overallRestoreX(), layout.headerButtonY(), SECTION_RESTORE_WIDTH, SECTION_BUTTON_HEIGHT, Component.literal("Restore"), button -> {
            restoreOverall();
            refreshUi();
        }));
        placedRestoreButton = addRenderableWidget(new UiButton(layout.placedRestoreX(), layout.headerButtonY(), SECTION_RESTORE_WIDTH, SECTION_BUTTON_HEIGHT, Component.literal("Restore"), button -> {
            restorePlaced();
            refreshUi();
        }));
        thrownRestoreButton = addRenderableWidget(new UiButton(layout.thrownRestoreX(), layout.headerButtonY(), SECTION_RESTORE_WIDTH, SECTION_BUTTON_HEIGHT, Component.literal("Restore"), button -> {
            restoreThrown();
            refreshUi();
        }));

        // The toggle buttons start with an empty label, and the refreshUi call at the end of init
        // fills them in. This button advances the transition mode to whatever next() returns.
        conversionStyleButton = addRenderableWidget(new UiButton(layout.overallButtonX(), layout.overallFirstButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().transitionMode(workingSettings.transitionMode().next()).build();
            refreshUi();
        }));

        // Each side-card toggle flips one boolean on a rebuilt copy. The three rows sit at y 156,
        // 232 and 308, the same in both side cards.
        placedAnimationButton = addRenderableWidget(new UiButton(layout.buttonX(layout.placedX()), layout.placedFirstButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().placedHeadAnimationEnabled(!workingSettings.placedHeadAnimationEnabled()).build();
            refreshUi();
        }));
        placedParticlesButton = addRenderableWidget(new UiButton(layout.buttonX(layout.placedX()), layout.placedSecondButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().placedHeadParticlesEnabled(!workingSettings.placedHeadParticlesEnabled()).build();
            refreshUi();
        }));
        placedSoundButton = addRenderableWidget(new UiButton(layout.buttonX(layout.placedX()), layout.placedThirdButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().placedHeadSoundEnabled(!workingSettings.placedHeadSoundEnabled()).build();
            refreshUi();
        }));

        thrownAnimationButton = addRenderableWidget(new UiButton(layout.buttonX(layout.thrownX()), layout.thrownFirstButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().thrownHeadAnimationEnabled(!workingSettings.thrownHeadAnimationEnabled()).build();
            refreshUi();
        }));
        thrownParticlesButton = addRenderableWidget(new UiButton(layout.buttonX(layout.thrownX()), layout.thrownSecondButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().thrownHeadParticlesEnabled(!workingSettings.thrownHeadParticlesEnabled()).build();
            refreshUi();
        }));
        thrownSoundButton = addRenderableWidget(new UiButton(layout.buttonX(layout.thrownX()), layout.thrownThirdButtonY(), layout.controlWidth(), ACTION_BUTTON_HEIGHT, Component.empty(), button -> {
            workingSettings = workingSettings.toBuilder().thrownHeadSoundEnabled(!workingSettings.thrownHeadSoundEnabled()).build();
            refreshUi();
        }));

        // Required because the toggles were created with empty messages. workingSettings is set in
        // the constructor rather than here, so pending edits survive when init runs again and the
        // widgets are rebuilt.
        refreshUi();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        CanvasTransform transform = canvasTransform();
        return super.mouseClicked(transformMouseEvent(event, transform), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        CanvasTransform transform = canvasTransform();
        return super.mouseReleased(transformMouseEvent(event, transform));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        CanvasTransform transform = canvasTransform();
        return super.mouseDragged(transformMouseEvent(event, transform), transform.screenDeltaToCanvas(dragX), transform.screenDeltaToCanvas(dragY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        CanvasTransform transform = canvasTransform();
        return super.mouseScrolled(transform.screenToCanvasX(mouseX), transform.screenToCanvasY(mouseY), scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CanvasTransform transform = canvasTransform();
        // The canvas pointer position is passed to the widgets, so hover highlighting matches
        // their scaled position, and to hoveredTooltip for its hit test.
        int canvasMouseX = transform.screenToCanvasX(mouseX);
        int canvasMouseY = transform.screenToCanvasY(mouseY);
        Layout layout = layout();

        graphics.fillGradient(0, 0, width, height, SCREEN_BG_TOP, SCREEN_BG_BOTTOM);

        // Translate, then scale: a canvas point (x, y) lands at (translateX + x·scale, translateY
        // + y·scale). canvasToScreenRoundX/Y use the same mapping, and screenToCanvasX/Y invert
        // it.
        graphics.pose().pushMatrix();
        graphics.pose().translate(transform.translateX(), transform.translateY());
        graphics.pose().scale(transform.scale(), transform.scale());

        graphics.fillGradient(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), FRAME_BG_TOP, FRAME_BG_BOTTOM);
        // A 2-unit accent line is drawn first and a 1-unit line over its top row; the 1-unit
        // borders on the left, right and bottom follow.
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 2, 0xD86EA5CF);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + 1, 0x2897D0FF);
        graphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + 1, layout.panelY() + layout.panelHeight(), PANEL_BORDER);
        graphics.fill(layout.panelX() + layout.panelWidth() - 1, layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), PANEL_BORDER);
        graphics.fill(layout.panelX(), layout.panelY() + layout.panelHeight() - 1, layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), PANEL_BORDER);

        drawHeader(graphics, layout);
        drawOverallCard(graphics, layout);
        drawPlacedCard(graphics, layout);
        drawThrownCard(graphics, layout);
        // Widgets are drawn last inside the matrix, so buttons appear over the card backgrounds.
        // UiButton text relies on still being inside this push when it undoes the canvas
        // transform.
        super.extractRenderState(graphics, canvasMouseX, canvasMouseY, partialTick);
        graphics.pose().popMatrix();

        Component tooltip = hoveredTooltip(canvasMouseX, canvasMouseY);
        if (tooltip != null) {
            // Placed at the real screen pointer with a small offset, because this call comes after
            // popMatrix.
            graphics.setTooltipForNextFrame(font, tooltip, mouseX + 10, mouseY + 8);
        }
    }

    @Override
    public void onClose() {
        saveAndClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Only the seven mode and toggle buttons show state in their labels; the header and Restore
     * buttons keep fixed text. This must not run before init, because it dereferences the buttons.
     */
    private void refreshUi() {
        conversionStyleButton.setMessage(Component.literal(workingSettings.transitionMode().displayLabel()));
        placedAnimationButton.setMessage(Component.literal(onOff(workingSettings.placedHeadAnimationEnabled())));
        placedParticlesButton.setMessage(Component.literal(onOff(workingSettings.placedHeadParticlesEnabled())));
        placedSoundButton.setMessage(Component.literal(onOff(workingSettings.placedHeadSoundEnabled())));
        thrownAnimationButton.setMessage(Component.literal(onOff(workingSettings.thrownHeadAnimationEnabled())));
        thrownParticlesButton.setMessage(Component.literal(onOff(workingSettings.thrownHeadParticlesEnabled())));
        thrownSoundButton.setMessage(Component.literal(onOff(workingSettings.thrownHeadSoundEnabled())));
    }

    /**
     * Tests the buttons in a fixed order and returns the text for the first one hit, or null when
     * the pointer is over none of them.
     */
    private Component hoveredTooltip(int mouseX, int mouseY) {
        Component tooltip;

        tooltip = tooltipForButton(reducedEffectsButton, mouseX, mouseY, "Turns most effects off for better performance.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(defaultsButton, mouseX, mouseY, "Puts every setting back to default.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(doneButton, mouseX, mouseY, "Save these settings and go back.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(overallRestoreButton, mouseX, mouseY, "Reset only the overall conversion settings.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(placedRestoreButton, mouseX, mouseY, "Reset only the placed-head settings.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(thrownRestoreButton, mouseX, mouseY, "Reset only the thrown-head settings.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(conversionStyleButton, mouseX, mouseY, "Animated plays the full change. Instant Pop skips to the final head.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(placedAnimationButton, mouseX, mouseY, "Turns the placed-head animation on or off.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(placedParticlesButton, mouseX, mouseY, "Turns placed-head particles on or off.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(placedSoundButton, mouseX, mouseY, "Turns placed-head sound on or off.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(thrownAnimationButton, mouseX, mouseY, "Turns the thrown-head animation on or off.");
        if (tooltip != null) {
            return tooltip;
        }
        tooltip = tooltipForButton(thrownParticlesButton, mouseX, mouseY, "Turns thrown-head particles on or off.");
        if (tooltip != null) {
            return tooltip;
        }
        return tooltipForButton(thrownSoundButton, mouseX, mouseY, "Turns thrown-head sound on or off.");
    }

    /**
     * Does its own hit test on the half-open rectangle [x, x+width) by [y, y+height) in canvas
     * units. For example, a Done button spanning 812 to 924 matches x 923 but not 924. A null or
     * hidden button never shows a tooltip.
     */
    private Component tooltipForButton(Button button, int mouseX, int mouseY, String text) {
        if (button == null || !button.visible) {
            return null;
        }
        boolean hovered = mouseX >= button.getX()
                && mouseX < button.getX() + button.getWidth()
                && mouseY >= button.getY()
                && mouseY < button.getY() + button.getHeight();
        return hovered ? Component.literal(text) : null;
    }

    /**
     * Copies only the transition mode from defaults and leaves the placed and thrown toggles
     * untouched.
     */
    private void restoreOverall() {
        ReheadedAnimationSettings defaults = ReheadedAnimationSettings.defaults();
        workingSettings = workingSettings.toBuilder()
                .transitionMode(defaults.transitionMode())
                .build();
    }

    /**
     * Copies the three placed-head flags from defaults and keeps every other field of the working
     * copy.
     */
    private void restorePlaced() {
        ReheadedAnimationSettings defaults = ReheadedAnimationSettings.defaults();
        workingSettings = workingSettings.toBuilder()
                .placedHeadAnimationEnabled(defaults.placedHeadAnimationEnabled())
                .placedHeadParticlesEnabled(defaults.placedHeadParticlesEnabled())
                .placedHeadSoundEnabled(defaults.placedHeadSoundEnabled())
                .build();
    }

    /**
     * Same as restorePlaced, but for the three thrown-head flags.
     */
    private void restoreThrown() {
        ReheadedAnimationSettings defaults = ReheadedAnimationSettings.defaults();
        workingSettings = workingSettings.toBuilder()
                .thrownHeadAnimationEnabled(defaults.thrownHeadAnimationEnabled())
                .thrownHeadParticlesEnabled(defaults.thrownHeadParticlesEnabled())
                .thrownHeadSoundEnabled(defaults.thrownHeadSoundEnabled())
                .build();
    }

    /**
     * Switches to INSTANT_POP and turns all six effect toggles off in one rebuild; it saves
     * nothing by itself.
     */
    private void applyReducedEffects() {
        workingSettings = workingSettings.toBuilder()
                .transitionMode(ReheadedAnimationSettings.PreviewTransitionMode.INSTANT_POP)
                .placedHeadAnimationEnabled(false)
                .placedHeadParticlesEnabled(false)
                .placedHeadSoundEnabled(false)
                .thrownHeadAnimationEnabled(false)
                .thrownHeadParticlesEnabled(false)
                .thrownHeadSoundEnabled(false)
                .build();
    }

    /**
     * The order is fixed: persist the working copy, let the parent react, then switch screens. If
     * minecraft is null the screen stays open, but closing is already set, so later calls do
     * nothing.
     */
    private void saveAndClose() {
        if (closing) {
            return;
        }
        closing = true;
        ReheadedAnimationSettings.save(workingSettings);
        if (parent != null) {
            parent.handleAnimationSettingsSaved();
        }
        Minecraft client = this.minecraft;
        if (client != null) {
            client.setScreen(parent);
        }
    }

    /**
     * Title at canvas y 26 and subtitle at y 48, both starting at the first card's left edge, x
     * 24.
     */
    private void drawHeader(GuiGraphicsExtractor graphics, Layout layout) {
        drawSnappedString(graphics, "Transformation Settings", layout.headerX(), layout.headerTitleY(), TEXT_PRIMARY);
        drawSnappedString(graphics, "Control how custom-head conversions look, sound, and behave.", layout.headerX(), layout.headerSubtitleY(), TEXT_SECONDARY);
    }
    /**
     * One setting row, then a summary box from y 190 down to 12 units above the card bottom. With
     * the fixed layout that box is 402 − 190 − 12 = 200 units tall.
     */
    private void drawOverallCard(GuiGraphicsExtractor graphics, Layout layout) {
        drawPanel(graphics, layout.overallX(), layout.cardsY(), layout.cardWidth(), layout.cardHeight());
        drawCardHeader(graphics, "Overall Conversion", layout.overallX(), layout.cardsY(), layout.cardWidth());
        // The description here follows transitionsInstant(), while the button label comes from
        // transitionMode() in refreshUi.
        drawSettingRow(graphics, layout.contentX(layout.overallX()), layout.overallFirstRowY(), layout.contentWidth(), "Conversion Style", workingSettings.transitionsInstant() ? "Jump straight to the final custom head." : "Run the full animated conversion.", conversionStyleButton);
        drawSubtleCard(graphics, layout.contentX(layout.overallX()), layout.overallSummaryY(), layout.contentWidth(), layout.summaryHeight(), CARD_ALT_TOP, CARD_ALT_BOTTOM);
        // Lines are offset inside the summary box: the heading at +11, the setup line at +29 (two
        // lines of 11 units end at +51), the performance line at +57, and the note at +75 with up
        // to four lines.
        drawSnappedString(graphics, "Current Setup", layout.contentX(layout.overallX()) + 12, layout.overallSummaryY() + 11, TEXT_PRIMARY);
        drawWrappedText(graphics, setupSummary(), layout.contentX(layout.overallX()) + 12, layout.overallSummaryY() + 29, layout.contentWidth() - 24, TEXT_SECONDARY, 2);
        drawWrappedText(graphics, "Performance: " + performanceText(), layout.contentX(layout.overallX()) + 12, layout.overallSummaryY() + 57, layout.contentWidth() - 24, performanceColor(), 2);
        drawWrappedText(graphics, "New selector books save this exact setup. Older books keep the settings they were created with.", layout.contentX(layout.overallX()) + 12, layout.overallSummaryY() + 75, layout.contentWidth() - 24, TEXT_DIM, 4);
    }

    /**
     * Three rows 76 units apart (a 66-unit row plus a 10-unit gap) starting at y 118, then a note
     * box at y 342 that is 48 units tall.
     */
    private void drawPlacedCard(GuiGraphicsExtractor graphics, Layout layout) {
        drawPanel(graphics, layout.placedX(), layout.cardsY(), layout.cardWidth(), layout.cardHeight());
        drawCardHeader(graphics, "Placed Head Conversion", layout.placedX(), layout.cardsY(), layout.cardWidth());
        drawSettingRow(graphics, layout.contentX(layout.placedX()), layout.placedFirstRowY(), layout.contentWidth(), "Animation", "Animate placed-head conversion.", placedAnimationButton);
        drawSettingRow(graphics, layout.contentX(layout.placedX()), layout.placedSecondRowY(), layout.contentWidth(), "Particles", "Extra particles during placed conversion.", placedParticlesButton);
        drawSettingRow(graphics, layout.contentX(layout.placedX()), layout.placedThirdRowY(), layout.contentWidth(), "Sound", "Play sound for placed conversion.", placedSoundButton);
        drawCardNote(graphics, layout.contentX(layout.placedX()), layout.sideNoteY(), layout.contentWidth(), layout.sideNoteHeight(), "Used for placed skull and block conversions.");
    }

    /**
     * Same geometry as the placed card, shifted to x 632, because the thrown row positions are
     * derived from the placed ones.
     */
    private void drawThrownCard(GuiGraphicsExtractor graphics, Layout layout) {
        drawPanel(graphics, layout.thrownX(), layout.cardsY(), layout.cardWidth(), layout.cardHeight());
        drawCardHeader(graphics, "Thrown Head Conversion", layout.thrownX(), layout.cardsY(), layout.cardWidth());
        drawSettingRow(graphics, layout.contentX(layout.thrownX()), layout.thrownFirstRowY(), layout.contentWidth(), "Animation", "Animate thrown-head conversion.", thrownAnimationButton);
        drawSettingRow(graphics, layout.contentX(layout.thrownX()), layout.thrownSecondRowY(), layout.contentWidth(), "Particles", "Extra particles during thrown conversion.", thrownParticlesButton);
        drawSettingRow(graphics, layout.contentX(layout.thrownX()), layout.thrownThirdRowY(), layout.contentWidth(), "Sound", "Play sound for thrown conversion.", thrownSoundButton);
        drawCardNote(graphics, layout.contentX(layout.thrownX()), layout.sideNoteY(), layout.contentWidth(), layout.sideNoteHeight(), "Used for dropped-item and thrown-head conversions.");
    }

    /**
     * Title 12 units below the card top and a 1-unit divider at +30, both inset 16 units on each
     * side.
     */
    private void drawCardHeader(GuiGraphicsExtractor graphics, String text, int x, int y, int width) {
        drawSnappedString(graphics, text, x + CARD_CONTENT_INSET, y + CARD_HEADER_TITLE_Y, TEXT_PRIMARY);
        graphics.fill(x + CARD_CONTENT_INSET, y + 30, x + width - CARD_CONTENT_INSET, y + 31, 0x1E465768);
    }

    /**
     * Draws only the text of a row: the title at y and the description 18 units below, wrapped to
     * the content width and cut after two lines. Layout places the row's button 38 units below y.
     */
    private void drawSettingRow(GuiGraphicsExtractor graphics, int x, int y, int width, String title, String description, Button button) {
        drawSnappedString(graphics, title, x, y, TEXT_SECONDARY);
        drawWrappedText(graphics, description, x, y + 18, width, TEXT_MUTED, 2);
    }

    /**
     * Text is inset 10 units on each side and 13 from the top; anything past two wrapped lines is
     * not drawn.
     */
    private void drawCardNote(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String body) {
        drawSubtleCard(graphics, x, y, width, height, CARD_ALT_TOP, CARD_ALT_BOTTOM);
        drawWrappedText(graphics, body, x + 10, y + 13, width - 20, TEXT_DIM, 2);
    }

    /**
     * With placed sound on and thrown sound off, for example, it reads "<mode label> / placed
     * sound on / thrown sound off".
     */
    private String setupSummary() {
        return workingSettings.transitionMode().displayLabel()
                + " / placed sound " + onOffLower(workingSettings.placedHeadSoundEnabled())
                + " / thrown sound " + onOffLower(workingSettings.thrownHeadSoundEnabled());
    }

    /**
     * Weights an animated transition as 2 and each of the six toggles as 1, so load runs from 0 to
     * 8. Everything on with animation gives 8 (High), animation with the sounds off gives 6
     * (Balanced), and INSTANT_POP with everything off gives 0 (Light).
     */
    private String performanceText() {
        int load = 0;
        if (!workingSettings.transitionsInstant()) {
            load += 2;
        }
        if (workingSettings.placedHeadAnimationEnabled()) load += 1;
        if (workingSettings.placedHeadParticlesEnabled()) load += 1;
        if (workingSettings.placedHeadSoundEnabled()) load += 1;
        if (workingSettings.thrownHeadAnimationEnabled()) load += 1;
        if (workingSettings.thrownHeadParticlesEnabled()) load += 1;
        if (workingSettings.thrownHeadSoundEnabled()) load += 1;
        if (load >= 7) return "High effect load.";
        if (load >= 4) return "Balanced effect load.";
        return "Light effect load.";
    }

    /**
     * Counts only the transition plus the animation and particle toggles, so load runs from 0 to 6
     * and 5 or more picks TEXT_WARN. Sound toggles never change the colour: animated with only the
     * sounds on scores 4 in performanceText but 2 here, giving TEXT_GOOD.
     */
    private int performanceColor() {
        int load = 0;
        if (!workingSettings.transitionsInstant()) load += 2;
        if (workingSettings.placedHeadParticlesEnabled()) load += 1;
        if (workingSettings.thrownHeadParticlesEnabled()) load += 1;
        if (workingSettings.placedHeadAnimationEnabled()) load += 1;
        if (workingSettings.thrownHeadAnimationEnabled()) load += 1;
        return load >= 5 ? TEXT_WARN : TEXT_GOOD;
    }

    private String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    private String onOffLower(boolean value) {
        return value ? "on" : "off";
    }

    /**
     * Every value is a constant, so each call returns the same geometry; it is rebuilt on each use
     * rather than stored.
     */
    private Layout layout() {
        return new Layout(
                PANEL_X,
                PANEL_Y,
                PANEL_WIDTH,
                PANEL_HEIGHT,
                FIRST_CARD_X,
                PANEL_Y + HEADER_TITLE_Y,
                PANEL_Y + HEADER_SUBTITLE_Y,
                CARD_TOP,
                CARD_WIDTH,
                CARD_HEIGHT,
                FIRST_CARD_X,
                SECOND_CARD_X,
                THIRD_CARD_X
        );
    }

    private CanvasTransform canvasTransform() {
        // Worked example for an 854 by 480 GUI-sized window with GUI scale 2 and line height 9:
        // margin 4, available space 846 by 472, raw scale min(0.892, 1.098) = 0.892, snapped to
        // 32/36 ≈ 0.889. That gives an 843 by 382 canvas offset by round(5.67) = 6 and
        // round(48.89) = 49.
        int margin = width < 960 || height < 442 ? COMPACT_FRAME_MARGIN : FRAME_MARGIN;
        // The 120 and 90 floors keep the available size, and so the scale, positive even when the
        // window is smaller than twice the margin.
        float availableWidth = Math.max(120.0F, width - (margin * 2.0F));
        float availableHeight = Math.max(90.0F, height - (margin * 2.0F));
        // One scale, taken from the tighter axis, keeps the canvas aspect ratio; it can exceed 1
        // on large windows.
        float rawScale = Math.min(
                availableWidth / DESIGN_PANEL_BASE_WIDTH,
                availableHeight / DESIGN_PANEL_BASE_HEIGHT
        );
        float scale = pixelFriendlyCanvasScale(rawScale);
        float renderedWidth = DESIGN_PANEL_BASE_WIDTH * scale;
        float renderedHeight = DESIGN_PANEL_BASE_HEIGHT * scale;
        // Offsets are rounded to whole units so the canvas origin itself is pixel-aligned.
        float translateX = Math.round((width - renderedWidth) / 2.0F);
        float translateY = Math.round((height - renderedHeight) / 2.0F);
        return new CanvasTransform(scale, translateX, translateY);
    }

    // Snaps the scale down to a step tied to GUI scale and line height so text lands on whole pixels.
    private float pixelFriendlyCanvasScale(float scale) {
        // Catches zero, negative and NaN scales, since NaN fails every comparison.
        if (!(scale > 0.0F)) {
            return 1.0F;
        }
        double guiScale = Math.max(1.0D, Minecraft.getInstance().getWindow().getGuiScale());
        // For example, GUI scale 2 and line height 9 give a step of 1/36.
        double step = 1.0D / (guiScale * Math.max(1, font.lineHeight) * 2.0D);
        if (!Double.isFinite(step) || step <= 0.0D) {
            return scale;
        }
        // Scales at or below one step are returned unchanged rather than being rounded down to
        // zero.
        if (scale <= step) {
            return scale;
        }
        // The tiny epsilon stops a value such as 31.9999999 steps from flooring to 31 because of
        // float error; the max keeps at least one full step.
        return (float) Math.max(Math.floor((scale / step) + 0.000001D) * step, step);
    }

    /**
     * Keeps the button info and replaces only the position with its canvas equivalent.
     */
    private MouseButtonEvent transformMouseEvent(MouseButtonEvent event, CanvasTransform transform) {
        return new MouseButtonEvent(transform.screenToCanvasX(event.x()), transform.screenToCanvasY(event.y()), event.buttonInfo());
    }

    /**
     * A card plus a faint 4-unit strip just inside its top border.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        drawCard(graphics, x, y, width, height, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 5, PANEL_INSET);
    }

    /**
     * Zero or negative sizes draw nothing. Otherwise it fills a vertical gradient and then draws a
     * 1-unit border on all four edges, after the gradient so the border sits on top.
     */
    private void drawCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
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
     * Like drawCard, but with fainter edge colours and a different colour on the bottom edge.
     */
    private void drawSubtleCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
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
     * Null or blank strings are skipped, while the Component overload skips only null.
     */
    private void drawSnappedString(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
        if (text == null || text.isBlank()) {
            return;
        }
        drawCanvasScaledText(graphics, text, x, y, color);
    }

    private void drawSnappedString(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
        if (text == null) {
            return;
        }
        drawCanvasScaledText(graphics, text, x, y, color);
    }

    /**
     * Takes the same path as drawCanvasScaledText and draws the wrapped lines that font.split
     * returns.
     */
    private void drawSnappedString(GuiGraphicsExtractor graphics, FormattedCharSequence text, int x, int y, int color) {
        if (text == null) {
            return;
        }
        CanvasTransform transform = canvasTransform();
        int screenX = transform.canvasToScreenRoundX(x);
        int screenY = transform.canvasToScreenRoundY(y);
        float scale = transform.scale();
        withCanvasTextRenderer(graphics, () -> drawScreenScaledText(graphics, text, screenX, screenY, color, scale));
    }

    /**
     * Wraps at a width in canvas units, which matches the drawn width because the glyphs are later
     * scaled by the same factor as the canvas. Lines step 2 units more than the font line height,
     * lines past maxLines are dropped, and widths of 8 or less draw nothing.
     */
    private void drawWrappedText(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, int maxLines) {
        if (text == null || text.isBlank() || width <= 8 || maxLines <= 0) {
            return;
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width);
        int drawY = y;
        for (int index = 0; index < lines.size() && index < maxLines; index++) {
            drawSnappedString(graphics, lines.get(index), x, drawY, color);
            drawY += font.lineHeight + 2;
        }
    }

    /**
     * Appending scale(1/s) and then translate(−t) to the canvas matrix T(t)·S(s) cancels it
     * exactly, leaving plain screen space for render; the reverse order would scale the offset.
     * This assumes the caller is inside the canvas push from extractRenderState.
     */
    private void withCanvasTextRenderer(GuiGraphicsExtractor graphics, Runnable render) {
        CanvasTransform transform = canvasTransform();
        // At scale 1 the outer translate must still be undone, unless there is none.
        if (Math.abs(transform.scale() - 1.0F) < 0.001F && transform.translateX() == 0.0F && transform.translateY() == 0.0F) {
            render.run();
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale(1.0F / transform.scale(), 1.0F / transform.scale());
        graphics.pose().translate(-transform.translateX(), -transform.translateY());
        render.run();
        graphics.pose().popMatrix();
    }

    /**
     * Converts the canvas position to a rounded screen position first, so the text origin falls on
     * a whole screen unit, then draws in screen space with the canvas scale applied to the glyphs.
     * For example, canvas x 24 at scale 0.889 and offset 6 lands at round(27.33) = 27.
     */
    private void drawCanvasScaledText(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
        CanvasTransform transform = canvasTransform();
        int screenX = transform.canvasToScreenRoundX(x);
        int screenY = transform.canvasToScreenRoundY(y);
        float scale = transform.scale();
        withCanvasTextRenderer(graphics, () -> drawScreenScaledText(graphics, text, screenX, screenY, color, scale));
    }

    private void drawCanvasScaledText(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
        CanvasTransform transform = canvasTransform();
        int screenX = transform.canvasToScreenRoundX(x);
        int screenY = transform.canvasToScreenRoundY(y);
        float scale = transform.scale();
        withCanvasTextRenderer(graphics, () -> drawScreenScaledText(graphics, text, screenX, screenY, color, scale));
    }

    private void drawScreenScaledText(GuiGraphicsExtractor graphics, String text, int x, int y, int color, float scale) {
        // Near scale 1 it draws directly. Otherwise it moves to the rounded point and scales
        // around it, so the origin stays where it was rounded to.
        if (Math.abs(scale - 1.0F) < 0.001F) {
            graphics.text(font, text, x, y, color, false);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    private void drawScreenScaledText(GuiGraphicsExtractor graphics, Component text, int x, int y, int color, float scale) {
        if (Math.abs(scale - 1.0F) < 0.001F) {
            graphics.text(font, text, x, y, color, false);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    private void drawScreenScaledText(GuiGraphicsExtractor graphics, FormattedCharSequence text, int x, int y, int color, float scale) {
        if (Math.abs(scale - 1.0F) < 0.001F) {
            graphics.text(font, text, x, y, color, false);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    /**
     * An inner class so it can use the screen's font and text helpers; its label goes through
     * drawSnappedString like all other text here.
     */
    private final class UiButton extends Button {
        private UiButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            extractDefaultSprite(graphics);
            int textWidth = font.width(this.getMessage());
            // Centres the label and clamps at the left edge when the text is wider than the
            // button. For example, a 30-unit label in a 112-unit button starts 41 units in.
            int textX = this.getX() + Math.max(0, (this.getWidth() - textWidth) / 2);
            // With a height of 20 and a line height of 9 this gives (20 − 9) / 2 = 5.
            int textY = this.getY() + Math.max(0, (this.getHeight() - font.lineHeight) / 2);
            // Inactive buttons get a dimmer label colour.
            drawSnappedString(graphics, this.getMessage(), textX, textY, this.active ? 0xFFF4F1E6 : 0xFF97A5B0);
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // Plays the standard click at pitch 1.18 and volume 0.16.
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.18F, 0.16F));
        }
    }

    /**
     * Holds the geometry in canvas units. Every derived row position starts from cardsY, so moving
     * CARD_TOP shifts all rows and buttons together.
     */
    private record Layout(
            int panelX,
            int panelY,
            int panelWidth,
            int panelHeight,
            int headerX,
            int headerTitleY,
            int headerSubtitleY,
            int cardsY,
            int cardWidth,
            int cardHeight,
            int overallX,
            int placedX,
            int thrownX
    ) {
        private int contentX(int cardX) {
            return cardX + CARD_CONTENT_INSET;
        }

        private int contentWidth() {
            // Uses the CARD_WIDTH constant rather than the cardWidth component: 292 − 2·16 = 260.
            return CARD_WIDTH - (CARD_CONTENT_INSET * 2);
        }

        private int headerActionsY() {
            return headerTitleY - 6;
        }

        private int headerButtonY() {
            return cardsY + 7;
        }

        private int overallRestoreX() {
            return overallX + cardWidth - CARD_CONTENT_INSET - SECTION_RESTORE_WIDTH;
        }

        private int placedRestoreX() {
            return placedX + cardWidth - CARD_CONTENT_INSET - SECTION_RESTORE_WIDTH;
        }

        private int thrownRestoreX() {
            return thrownX + cardWidth - CARD_CONTENT_INSET - SECTION_RESTORE_WIDTH;
        }

        private int controlWidth() {
            return contentWidth();
        }

        private int overallButtonX() {
            return contentX(overallX);
        }

        private int buttonX(int cardX) {
            return contentX(cardX);
        }

        private int overallFirstRowY() {
            // 68 + 28 + 22 = 118, and the button sits 38 units below at 156.
            return cardsY + CARD_HEADER_HEIGHT + 22;
        }

        private int overallFirstButtonY() {
            return overallFirstRowY() + 38;
        }

        private int overallSummaryY() {
            // 156 + 20 + 14 = 190.
            return overallFirstButtonY() + ROW_BUTTON_HEIGHT + NOTE_TOP_GAP;
        }

        private int summaryHeight() {
            // 68 + 334 − 190 − 12 = 200, so the 92 minimum only matters if the card shrinks or its
            // rows move down.
            return Math.max(92, cardsY + cardHeight - overallSummaryY() - NOTE_BOTTOM_GAP);
        }

        private int placedFirstRowY() {
            return cardsY + CARD_HEADER_HEIGHT + 22;
        }

        private int placedFirstButtonY() {
            return placedFirstRowY() + 38;
        }

        private int placedSecondRowY() {
            // Rows repeat every 66 + 10 = 76 units, at 118, 194 and 270, with buttons at 156, 232
            // and 308.
            return placedFirstRowY() + SIDE_ROW_HEIGHT + ROW_VERTICAL_GAP;
        }

        private int placedSecondButtonY() {
            return placedSecondRowY() + 38;
        }

        private int placedThirdRowY() {
            return placedSecondRowY() + SIDE_ROW_HEIGHT + ROW_VERTICAL_GAP;
        }

        private int placedThirdButtonY() {
            return placedThirdRowY() + 38;
        }

        /**
         * The thrown card reuses the placed card's vertical positions, so the two side cards
         * always line up row for row.
         */
        private int thrownFirstRowY() {
            return placedFirstRowY();
        }

        private int thrownFirstButtonY() {
            return thrownFirstRowY() + 38;
        }

        private int thrownSecondRowY() {
            return thrownFirstRowY() + SIDE_ROW_HEIGHT + ROW_VERTICAL_GAP;
        }

        private int thrownSecondButtonY() {
            return thrownSecondRowY() + 38;
        }

        private int thrownThirdRowY() {
            return thrownSecondRowY() + SIDE_ROW_HEIGHT + ROW_VERTICAL_GAP;
        }

        private int thrownThirdButtonY() {
            return thrownThirdRowY() + 38;
        }

        private int sideNoteY() {
            // Derived from the placed card only: 308 + 20 + 14 = 342, and the result serves both
            // side cards.
            return placedThirdButtonY() + ROW_BUTTON_HEIGHT + NOTE_TOP_GAP;
        }

        private int sideNoteHeight() {
            // 402 − 342 − 12 = 48, which is above the 44 minimum.
            return Math.max(44, cardsY + cardHeight - sideNoteY() - NOTE_BOTTOM_GAP);
        }
    }

    /**
     * Maps between window coordinates and canvas coordinates, where screen = translate +
     * canvas·scale.
     */
    private record CanvasTransform(float scale, float translateX, float translateY) {
        private int screenToCanvasX(double mouseX) {
            // Floors, so a point between two canvas units maps to the lower one. At offset 6 and
            // scale 0.889, screen x 300 gives floor(330.75) = 330.
            return (int) Math.floor((mouseX - translateX) / scale);
        }

        private int screenToCanvasY(double mouseY) {
            return (int) Math.floor((mouseY - translateY) / scale);
        }

        private double screenDeltaToCanvas(double delta) {
            return delta / scale;
        }

        private int canvasToScreenRoundX(int x) {
            // Rounds to the nearest unit rather than flooring, because it positions text rather
            // than hit-testing.
            return Math.round(translateX + (x * scale));
        }

        private int canvasToScreenRoundY(int y) {
            return Math.round(translateY + (y * scale));
        }
    }
}
