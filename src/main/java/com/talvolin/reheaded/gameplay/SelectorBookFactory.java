/*
 * Builds written-book items that carry a chosen head selection and its transformation settings,
 * and reads both back from such books. createSelectorBook fills three components from the same
 * inputs: the pages and title, the tooltip lore, and a custom-data compound nested under
 * DATA_ROOT_KEY. The read methods parse that compound. The data version decides which fields are
 * read, and settings are read only from books at the current version or above. Page and title
 * layout uses a per-character pixel-width estimate to wrap words, move words onto a short last
 * line and add ellipses. Each line is centered by a prefix of spaces plus one small glyph from a
 * spacing font. Package-visible wrappers let other classes in the package lay out book pages the
 * same way.
 */
package com.talvolin.reheaded.gameplay;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class SelectorBookFactory {
    /**
     * Every field the book stores sits in one compound under this key inside the custom data, and
     * the readers reject stacks that lack it.
     */
    public static final String DATA_ROOT_KEY = "reheaded";

    /**
     * Width that leftPaddingText centers within: a line is shifted right by half the gap between
     * this value and the line's estimated width.
     */
    private static final int BOOK_CENTER_PIXEL_WIDTH = 108;
    /**
     * Estimated width of one plain space, so padding is counted as whole spaces plus a remainder
     * of 1 to 3 pixels.
     */
    private static final int SPACE_PIXEL_WIDTH = 4;
    /**
     * Wrap width for body, ID and style lines on the pages.
     */
    private static final int BOOK_TEXT_MAX_PIXELS = 92;
    /**
     * Narrower wrap width used for the book name and its qualifier lines.
     */
    private static final int BOOK_NAME_MAX_PIXELS = 88;
    /**
     * Character cap for the item title string; a longer title is compacted to one shortened line.
     */
    private static final int BOOK_ITEM_TITLE_MAX_LENGTH = 32;
    /**
     * Pixel width used to split the item title into at most two lines.
     */
    private static final int BOOK_ITEM_TITLE_MAX_PIXELS = 112;
    /**
     * Applied only to the padding run, so the padding glyphs come from this font while the visible
     * text keeps its own style.
     */
    private static final FontDescription.Resource BOOK_SPACING_FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("reheaded", "book_spacing"));
    // Padding glyphs from the spacing font, used for offsets smaller than a space
    private static final char PAD_1PX = '\uE000';
    private static final char PAD_2PX = '\uE001';
    private static final char PAD_3PX = '\uE002';

    /**
     * Keys inside the root compound; renaming any of them makes books already written unreadable
     * by the parsers below.
     */
    private static final String DATA_VERSION_KEY = "data_version";
    private static final String INTERNAL_ID_KEY = "internal_id";
    private static final String DISPLAY_NAME_KEY = "display_name";
    private static final String VISIBLE_CODE_KEY = "visible_code";
    private static final String TEXTURE_VALUE_KEY = "texture_value";
    private static final String CATEGORY_ID_KEY = "category_id";
    private static final String PLAYER_USERNAME_KEY = "player_username";
    private static final String ROTATED_SKIN_KEY = "rotated_skin_base64";
    private static final String SOURCE_URL_KEY = "source_url";
    private static final String TAG_SUMMARY_KEY = "tag_summary";
    private static final String TRANSFORMATION_SETTINGS_KEY = "transformation_settings";
    private static final String TRANSITION_MODE_KEY = "transition_mode";
    private static final String PLACED_HEAD_ANIMATION_KEY = "placed_head_animation_enabled";
    private static final String PLACED_HEAD_PARTICLES_KEY = "placed_head_particles_enabled";
    private static final String PLACED_HEAD_SOUND_KEY = "placed_head_sound_enabled";
    private static final String THROWN_HEAD_ANIMATION_KEY = "thrown_head_animation_enabled";
    private static final String THROWN_HEAD_PARTICLES_KEY = "thrown_head_particles_enabled";
    private static final String THROWN_HEAD_SOUND_KEY = "thrown_head_sound_enabled";
    private static final String BOOK_AUTHOR = "ReHeaded";
    private static final int BOOK_GENERATION = 0;
    /**
     * Version from which the source URL and tag summary are read; the rotated skin is read from
     * version 2 on.
     */
    private static final int METADATA_DATA_VERSION = 3;
    /**
     * Stamped on every new book. readSelection accepts versions 1 through this value, and
     * readTransformationSettings accepts only this value or higher.
     */
    private static final int DATA_VERSION = 5;

    private SelectorBookFactory() {
    }

    /**
     * Snapshots the animation settings current at creation time through fromAnimationSettings, so
     * later config changes do not alter this book.
     */
    public static ItemStack createSelectorBook(HeadSelectionData selectedHeadData) {
        return createSelectorBook(
                selectedHeadData,
                HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
        );
    }

    /**
     * Returns ItemStack.EMPTY for a null or invalid selection, so callers must check isEmpty. A
     * null settings argument falls back to the defaults, not to the current config.
     */
    public static ItemStack createSelectorBook(
            HeadSelectionData selectedHeadData,
            HeadTransformationSettings transformationSettings
    ) {
        if (selectedHeadData == null || !selectedHeadData.isValid()) {
            return ItemStack.EMPTY;
        }

        HeadTransformationSettings settings = transformationSettings == null
                ? HeadTransformationSettings.defaults()
                : transformationSettings;
        ItemStack bookStack = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = buildPages(selectedHeadData, settings);
        bookStack.set(
                DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(
                        Filterable.passThrough(bookTitle(selectedHeadData)),
                        BOOK_AUTHOR,
                        BOOK_GENERATION,
                        pages,
                        true
                )
        );
        // Lore and custom data are built from the same settings object, so the tooltip's mode
        // label always matches the stored settings.
        bookStack.set(DataComponents.LORE, new ItemLore(buildTooltipLore(selectedHeadData, settings)));
        bookStack.set(DataComponents.CUSTOM_DATA, CustomData.of(buildCustomData(selectedHeadData, settings)));
        return bookStack;
    }

    /**
     * Relies on a full parse, so a book whose stored data fails isValid does not count. Unlike
     * readSelection, it calls isEmpty on the argument without a null check first.
     */
    public static boolean isSelectorBook(ItemStack bookStack) {
        return !bookStack.isEmpty()
                && bookStack.is(Items.WRITTEN_BOOK)
                && readSelection(bookStack).isPresent();
    }

    public static Optional<HeadSelectionData> readSelection(ItemStack bookStack) {
        if (bookStack == null || bookStack.isEmpty() || !bookStack.is(Items.WRITTEN_BOOK)) {
            return Optional.empty();
        }

        // A stack without custom data gets CustomData.EMPTY, whose tag lacks the root key and is
        // rejected on the next line.
        CompoundTag rootTag = bookStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!rootTag.contains(DATA_ROOT_KEY)) {
            return Optional.empty();
        }

        // A root key holding a non-compound value yields null here and is rejected below.
        CompoundTag reheadedTag = rootTag.getCompound(DATA_ROOT_KEY).orElse(null);
        int dataVersion = reheadedTag == null ? 0 : reheadedTag.getInt(DATA_VERSION_KEY).orElse(0);
        // A version of 0 means the value is missing or not an int. Versions newer than
        // DATA_VERSION are refused as well.
        if (reheadedTag == null || dataVersion < 1 || dataVersion > DATA_VERSION) {
            return Optional.empty();
        }

        // Fields added in later versions are read only when the stored version includes them;
        // otherwise they become empty strings. For example, a version 2 book keeps its rotated
        // skin but gets an empty source URL and tag summary.
        HeadSelectionData data = new HeadSelectionData(
                reheadedTag.getString(INTERNAL_ID_KEY).orElse(""),
                reheadedTag.getString(DISPLAY_NAME_KEY).orElse(""),
                reheadedTag.getString(VISIBLE_CODE_KEY).orElse(""),
                reheadedTag.getString(TEXTURE_VALUE_KEY).orElse(""),
                reheadedTag.getString(CATEGORY_ID_KEY).orElse(""),
                reheadedTag.getString(PLAYER_USERNAME_KEY).orElse(""),
                dataVersion >= 2 ? reheadedTag.getString(ROTATED_SKIN_KEY).orElse("") : "",
                dataVersion >= METADATA_DATA_VERSION ? reheadedTag.getString(SOURCE_URL_KEY).orElse("") : "",
                dataVersion >= METADATA_DATA_VERSION ? reheadedTag.getString(TAG_SUMMARY_KEY).orElse("") : ""
        );
        // The rebuilt record must still pass isValid, so a compound with empty required strings
        // reads as empty.
        return data.isValid() ? Optional.of(data) : Optional.empty();
    }

    public static Optional<HeadTransformationSettings> readTransformationSettings(ItemStack bookStack) {
        if (bookStack == null || bookStack.isEmpty() || !bookStack.is(Items.WRITTEN_BOOK)) {
            return Optional.empty();
        }

        CompoundTag rootTag = bookStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!rootTag.contains(DATA_ROOT_KEY)) {
            return Optional.empty();
        }

        CompoundTag reheadedTag = rootTag.getCompound(DATA_ROOT_KEY).orElse(null);
        int dataVersion = reheadedTag == null ? 0 : reheadedTag.getInt(DATA_VERSION_KEY).orElse(0);
        // Books below version 5, or missing the settings compound, yield empty, and
        // readTransformationSettingsOrCurrent then substitutes the current config.
        if (reheadedTag == null || dataVersion < DATA_VERSION || !reheadedTag.contains(TRANSFORMATION_SETTINGS_KEY)) {
            return Optional.empty();
        }

        CompoundTag settingsTag = reheadedTag.getCompound(TRANSFORMATION_SETTINGS_KEY).orElse(null);
        if (settingsTag == null) {
            return Optional.empty();
        }

        // Each missing or mistyped field falls back to its own default, so a partial settings
        // compound still produces complete settings.
        HeadTransformationSettings defaults = HeadTransformationSettings.defaults();
        return Optional.of(new HeadTransformationSettings(
                parseTransitionMode(settingsTag.getString(TRANSITION_MODE_KEY).orElse(""), defaults.transitionMode()),
                settingsTag.getBoolean(PLACED_HEAD_ANIMATION_KEY).orElse(defaults.placedHeadAnimationEnabled()),
                settingsTag.getBoolean(PLACED_HEAD_PARTICLES_KEY).orElse(defaults.placedHeadParticlesEnabled()),
                settingsTag.getBoolean(PLACED_HEAD_SOUND_KEY).orElse(defaults.placedHeadSoundEnabled()),
                settingsTag.getBoolean(THROWN_HEAD_ANIMATION_KEY).orElse(defaults.thrownHeadAnimationEnabled()),
                settingsTag.getBoolean(THROWN_HEAD_PARTICLES_KEY).orElse(defaults.thrownHeadParticlesEnabled()),
                settingsTag.getBoolean(THROWN_HEAD_SOUND_KEY).orElse(defaults.thrownHeadSoundEnabled())
        ));
    }

    /**
     * Books without stored settings use the configuration current at read time, not the
     * configuration current when they were created.
     */
    public static HeadTransformationSettings readTransformationSettingsOrCurrent(ItemStack bookStack) {
        return readTransformationSettings(bookStack)
                .orElse(HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current()));
    }

    /**
     * Writes every field at the current version, empty strings included, so a reader finds all
     * keys present whatever the data holds.
     */
    private static CompoundTag buildCustomData(HeadSelectionData data, HeadTransformationSettings transformationSettings) {
        CompoundTag reheadedTag = new CompoundTag();
        reheadedTag.putInt(DATA_VERSION_KEY, DATA_VERSION);
        reheadedTag.putString(INTERNAL_ID_KEY, data.internalId());
        reheadedTag.putString(DISPLAY_NAME_KEY, data.displayName());
        reheadedTag.putString(VISIBLE_CODE_KEY, data.visibleCode());
        reheadedTag.putString(TEXTURE_VALUE_KEY, data.textureValue());
        reheadedTag.putString(CATEGORY_ID_KEY, data.categoryId());
        reheadedTag.putString(PLAYER_USERNAME_KEY, data.playerUsername());
        reheadedTag.putString(ROTATED_SKIN_KEY, data.rotatedSkinBase64());
        reheadedTag.putString(SOURCE_URL_KEY, data.sourceUrl());
        reheadedTag.putString(TAG_SUMMARY_KEY, data.tagSummary());
        reheadedTag.put(TRANSFORMATION_SETTINGS_KEY, buildTransformationData(transformationSettings));

        CompoundTag rootTag = new CompoundTag();
        rootTag.put(DATA_ROOT_KEY, reheadedTag);
        return rootTag;
    }

    /**
     * A null argument falls back to the defaults. The mode is stored by serializedName, which
     * parseTransitionMode matches back on read.
     */
    private static CompoundTag buildTransformationData(HeadTransformationSettings transformationSettings) {
        HeadTransformationSettings settings = transformationSettings == null
                ? HeadTransformationSettings.defaults()
                : transformationSettings;
        CompoundTag settingsTag = new CompoundTag();
        settingsTag.putString(TRANSITION_MODE_KEY, settings.transitionMode().serializedName());
        settingsTag.putBoolean(PLACED_HEAD_ANIMATION_KEY, settings.placedHeadAnimationEnabled());
        settingsTag.putBoolean(PLACED_HEAD_PARTICLES_KEY, settings.placedHeadParticlesEnabled());
        settingsTag.putBoolean(PLACED_HEAD_SOUND_KEY, settings.placedHeadSoundEnabled());
        settingsTag.putBoolean(THROWN_HEAD_ANIMATION_KEY, settings.thrownHeadAnimationEnabled());
        settingsTag.putBoolean(THROWN_HEAD_PARTICLES_KEY, settings.thrownHeadParticlesEnabled());
        settingsTag.putBoolean(THROWN_HEAD_SOUND_KEY, settings.thrownHeadSoundEnabled());
        return settingsTag;
    }

    /**
     * Compares the trimmed text case-insensitively with each mode's serializedName, so a value
     * differing only in case or surrounding spaces still matches. Null, empty or unknown text
     * returns the fallback.
     */
    private static ReheadedAnimationSettings.PreviewTransitionMode parseTransitionMode(
            String raw,
            ReheadedAnimationSettings.PreviewTransitionMode fallback
    ) {
        if (raw != null) {
            String normalized = raw.trim();
            for (ReheadedAnimationSettings.PreviewTransitionMode mode
                    : ReheadedAnimationSettings.PreviewTransitionMode.values()) {
                if (mode.serializedName().equalsIgnoreCase(normalized)) {
                    return mode;
                }
            }
        }

        return fallback;
    }

    /**
     * Always two pages, overview then usage; List.copyOf returns an unmodifiable list for the book
     * content.
     */
    private static List<Filterable<Component>> buildPages(
            HeadSelectionData data,
            HeadTransformationSettings transformationSettings
    ) {
        List<Filterable<Component>> pages = new ArrayList<>();
        pages.add(Filterable.passThrough(buildOverviewPage(data, transformationSettings)));
        pages.add(Filterable.passThrough(buildUsagePage()));
        return List.copyOf(pages);
    }

    /**
     * Stacks centered lines in order: title, name lines, optional ID, optional Rotated marker,
     * transition style, and a hint. Empty components add the blank lines between blocks.
     */
    private static Component buildOverviewPage(
            HeadSelectionData data,
            HeadTransformationSettings transformationSettings
    ) {
        List<Component> lines = new ArrayList<>();

        lines.add(centeredTitle("Conversion Book"));
        lines.add(Component.empty());
        lines.addAll(buildBookNameLines(bookDisplayName(data)));
        lines.add(Component.empty());

        // Empty when the head is identified by a player username, which skips both the ID block
        // and its spacer.
        String codeLabel = visibleIdLabel(data);
        if (!codeLabel.isBlank()) {
            lines.addAll(centeredWrappedLinesRebalanced(
                    "ID: " + codeLabel,
                    BOOK_TEXT_MAX_PIXELS,
                    1,
                    ChatFormatting.BLACK
            ));
            lines.add(Component.empty());
        }

        if (data != null && data.isRotatedVariant()) {
            lines.addAll(centeredWrappedLinesRebalanced("Rotated", BOOK_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        }

        lines.addAll(centeredWrappedLinesRebalanced(
                transformationSettings.transitionMode().displayLabel() + " Style",
                BOOK_TEXT_MAX_PIXELS,
                1,
                ChatFormatting.BLACK
        ));

        lines.add(Component.empty());
        lines.add(centeredHint("See next page."));
        return composePage(lines);
    }

    /**
     * Fixed text. Each paragraph may wrap to at most three lines before its last kept line is
     * ellipsized.
     */
    private static Component buildUsagePage() {
        List<Component> lines = new ArrayList<>();
        lines.add(centeredTitle("How To Use"));
        lines.add(Component.empty());
        lines.addAll(centeredWrappedLinesRebalanced(
                "Throw this book onto a placed or thrown head.",
                BOOK_TEXT_MAX_PIXELS,
                3,
                ChatFormatting.BLACK
        ));
        lines.add(Component.empty());
        lines.addAll(centeredWrappedLinesRebalanced(
                "That head will change into the head you picked.",
                BOOK_TEXT_MAX_PIXELS,
                3,
                ChatFormatting.BLACK
        ));
        return composePage(lines);
    }

    /**
     * Tooltip lines in order: the title-cased qualifier from a trailing parenthesized suffix, a
     * Rotated marker, the mode label in its color, and a pointer to the book pages.
     */
    private static List<Component> buildTooltipLore(
            HeadSelectionData data,
            HeadTransformationSettings transformationSettings
    ) {
        List<Component> lines = new ArrayList<>();
        String qualifier = bookTitleQualifier(data);
        if (!qualifier.isBlank()) {
            lines.add(tooltipLoreLine(qualifier, ChatFormatting.GRAY));
        }
        if (data != null && data.isRotatedVariant()) {
            lines.add(tooltipLoreLine("Rotated", ChatFormatting.AQUA));
        }
        lines.add(tooltipLoreLine(tooltipModeLabel(transformationSettings), tooltipModeColor(transformationSettings)));
        lines.add(tooltipLoreLine("Open book for more details.", ChatFormatting.DARK_GRAY));
        return List.copyOf(lines);
    }

    /**
     * Uses bookDisplayName unless it is blank and not a valid username, in which case it falls
     * back to selectorTitle. Both paths go through multilineBookTitle with the item-title limits.
     */
    private static String bookTitle(HeadSelectionData data) {
        String fallbackTitle = data == null ? "" : data.selectorTitle();
        String displayName = bookDisplayName(data);
        if (!HeadSelectionData.isValidPlayerUsername(displayName) && displayName.isBlank()) {
            return multilineBookTitle(fallbackTitle, BOOK_ITEM_TITLE_MAX_LENGTH, BOOK_ITEM_TITLE_MAX_PIXELS);
        }

        return multilineBookTitle(displayName, BOOK_ITEM_TITLE_MAX_LENGTH, BOOK_ITEM_TITLE_MAX_PIXELS);
    }

    /**
     * Checks exact equality with the instant and nothing presets before the defaults, and anything
     * else counts as custom. tooltipModeColor uses the same order, so each label keeps its color.
     */
    private static String tooltipModeLabel(HeadTransformationSettings transformationSettings) {
        HeadTransformationSettings settings = transformationSettings == null
                ? HeadTransformationSettings.defaults()
                : transformationSettings;
        if (HeadTransformationSettings.instant().equals(settings)) {
            return "Mode: Instant";
        }
        if (HeadTransformationSettings.nothing().equals(settings)) {
            return "Mode: Nothing";
        }
        return usesDefaultTransformationSettings(settings) ? "Normal Settings" : "Custom Settings";
    }

    private static ChatFormatting tooltipModeColor(HeadTransformationSettings transformationSettings) {
        HeadTransformationSettings settings = transformationSettings == null
                ? HeadTransformationSettings.defaults()
                : transformationSettings;
        if (HeadTransformationSettings.instant().equals(settings)) {
            return ChatFormatting.GREEN;
        }
        if (HeadTransformationSettings.nothing().equals(settings)) {
            return ChatFormatting.GRAY;
        }
        return usesDefaultTransformationSettings(settings) ? ChatFormatting.BLUE : ChatFormatting.GOLD;
    }

    private static boolean usesDefaultTransformationSettings(HeadTransformationSettings transformationSettings) {
        HeadTransformationSettings settings = transformationSettings == null
                ? HeadTransformationSettings.defaults()
                : transformationSettings;
        return HeadTransformationSettings.defaults().equals(settings);
    }

    /**
     * Item lore renders italic unless told otherwise, so italics are switched off explicitly after
     * the color is applied.
     */
    private static Component tooltipLoreLine(String text, ChatFormatting color) {
        return Component.literal(text)
                .withStyle(color)
                .withStyle(style -> style.withItalic(false));
    }

    /**
     * Prefers displayName, then selectorTitle. For rotated variants a trailing " (Rotated)" is
     * removed, e.g. "Creeper (Rotated)" becomes "Creeper", because the rotation gets its own line
     * and lore entry.
     */
    private static String bookDisplayName(HeadSelectionData data) {
        if (data == null) {
            return "";
        }

        String displayName = firstNonBlank(data.displayName(), data.selectorTitle());
        if (!data.isRotatedVariant()) {
            return displayName;
        }

        String suffix = " (Rotated)";
        if (displayName.endsWith(suffix)) {
            return displayName.substring(0, displayName.length() - suffix.length()).trim();
        }

        return displayName;
    }

    /**
     * Prefers visibleCode and falls back to internalId; both blank gives an empty label.
     */
    private static String visibleIdLabel(HeadSelectionData data) {
        if (data == null || data.usesPlayerUsername()) {
            return "";
        }

        return firstNonBlank(data.visibleCode(), data.internalId());
    }

    /**
     * Requires " (" after index 0 and a closing ")" at the very end; otherwise it returns empty.
     * For example, "Zombie (baby green)" gives "Baby Green".
     */
    private static String bookTitleQualifier(HeadSelectionData data) {
        String displayName = firstNonBlank(bookDisplayName(data), "");
        int openParen = displayName.indexOf(" (");
        if (openParen > 0 && displayName.endsWith(")")) {
            return titleCaseWords(displayName.substring(openParen + 2, displayName.length() - 1).trim());
        }

        return "";
    }

    /**
     * The result never exceeds maxLength characters, ellipsis included. A 40-character value with
     * max 32 becomes its first 29 characters plus "...". With maxLength of 3 or less it cuts
     * without an ellipsis.
     */
    private static String truncateBookValue(String value, int maxLength) {
        String normalized = firstNonBlank(value, "");
        if (normalized.length() <= maxLength) {
            return normalized;
        }

        if (maxLength <= 3) {
            return normalized.substring(0, maxLength);
        }

        return normalized.substring(0, maxLength - 3) + "...";
    }

    /**
     * Drops a parenthesized suffix first. If the result is still too long, it prefers to cut at
     * the last space at or before maxLength minus 3, provided that space lies past max(4, half
     * that limit). With max 32 the space must come after index 14, or a hard character cut is used
     * instead.
     */
    private static String compactBookTitle(String value, int maxLength) {
        String primary = firstNonBlank(value, "");
        if (primary.isBlank()) {
            return primary;
        }

        int openParen = primary.indexOf(" (");
        if (openParen > 0 && primary.endsWith(")")) {
            primary = primary.substring(0, openParen).trim();
        }

        if (primary.length() <= maxLength) {
            return primary;
        }

        int searchLimit = Math.max(1, maxLength - 3);
        int splitIndex = primary.lastIndexOf(' ', searchLimit);
        if (splitIndex > Math.max(4, searchLimit / 2)) {
            return primary.substring(0, splitIndex).trim() + "...";
        }

        return truncateBookValue(primary, maxLength);
    }

    /**
     * Builds the item title: the suffix is removed, then the text is wrapped by pixel width into
     * one or two lines joined with a newline. Text over maxLength characters, text that wraps to
     * three or more lines, or a joined two-line form over maxLength falls back to
     * compactBookTitle's single line.
     */
    private static String multilineBookTitle(String value, int maxLength, int maxPixels) {
        String primary = firstNonBlank(value, "");
        if (primary.isBlank()) {
            return primary;
        }

        int openParen = primary.indexOf(" (");
        if (openParen > 0 && primary.endsWith(")")) {
            primary = primary.substring(0, openParen).trim();
        }

        if (primary.length() > maxLength) {
            return compactBookTitle(primary, maxLength);
        }

        List<String> wrappedLines = wrapText(primary, maxPixels, false);
        rebalanceTrailingShortLine(wrappedLines, maxPixels, false);
        if (wrappedLines.isEmpty()) {
            return compactBookTitle(primary, maxLength);
        }
        if (wrappedLines.size() == 1) {
            return wrappedLines.getFirst();
        }
        if (wrappedLines.size() > 2) {
            return compactBookTitle(primary, maxLength);
        }

        String multiline = wrappedLines.get(0) + "\n" + wrappedLines.get(1);
        return multiline.length() <= maxLength ? multiline : compactBookTitle(primary, maxLength);
    }

    /**
     * Joins the lines with newline literals between them, with no trailing newline after the last
     * line.
     */
    private static Component composePage(List<Component> lines) {
        MutableComponent page = Component.empty();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) {
                page.append(Component.literal("\n"));
            }
            page.append(lines.get(index));
        }

        return page;
    }

    /**
     * These package-visible wrappers expose the private centering and wrapping helpers unchanged.
     */
    static Component composeCenteredBookPage(List<Component> lines) {
        return composePage(lines);
    }

    static Component centeredBookTitle(String text) {
        return centeredTitle(text);
    }

    static Component centeredBookHint(String text) {
        return centeredHint(text);
    }

    static List<Component> centeredBookLines(
            String text,
            int maxPixels,
            int maxLines,
            ChatFormatting... formatting
    ) {
        return centeredWrappedLinesRebalanced(text, maxPixels, maxLines, formatting);
    }

    private static Component centeredTitle(String text) {
        return centeredStyledLine(text, ChatFormatting.BLUE, ChatFormatting.BOLD);
    }

    private static Component centeredHint(String text) {
        return centeredStyledLine(text, ChatFormatting.DARK_GRAY);
    }

    /**
     * Width is estimated on the trimmed text, with bold adding a pixel per non-space character.
     * The formatting is applied only to the text run, never to the padding run.
     */
    private static Component centeredStyledLine(String text, ChatFormatting... formatting) {
        String displayText = firstNonBlank(text, "");
        boolean bold = hasBoldFormatting(formatting);

        MutableComponent line = Component.empty();
        String leftPadding = leftPaddingText(displayText, bold);
        if (!leftPadding.isEmpty()) {
            line.append(Component.literal(leftPadding).withStyle(style -> style.withFont(BOOK_SPACING_FONT)));
        }
        line.append(Component.literal(displayText).withStyle(formatting));
        return line;
    }

    /**
     * Splits "Name (qualifier)" into a bold base name of up to three lines and a title-cased gray
     * qualifier of up to two. A blank name shows "-".
     */
    private static List<Component> buildBookNameLines(String name) {
        String displayName = firstNonBlank(name, "-");
        String baseName = displayName;
        String qualifier = "";
        int openParen = displayName.indexOf(" (");
        if (openParen > 0 && displayName.endsWith(")")) {
            baseName = displayName.substring(0, openParen).trim();
            qualifier = titleCaseWords(displayName.substring(openParen + 2, displayName.length() - 1).trim());
        }

        List<Component> lines = new ArrayList<>();
        lines.addAll(centeredWrappedLinesRebalanced(
                baseName,
                BOOK_NAME_MAX_PIXELS,
                3,
                ChatFormatting.BLACK,
                ChatFormatting.BOLD
        ));
        if (!qualifier.isBlank()) {
            lines.addAll(centeredWrappedLinesRebalanced(
                    qualifier,
                    BOOK_NAME_MAX_PIXELS,
                    2,
                    ChatFormatting.DARK_GRAY
            ));
        }
        return lines;
    }

    /**
     * Wraps the text, rebalances the last line, and then, if more than maxLines lines remain,
     * keeps the first maxLines and ellipsizes the last kept line so the cut is visible.
     */
    private static List<Component> centeredWrappedLinesRebalanced(
            String text,
            int maxPixels,
            int maxLines,
            ChatFormatting... formatting
    ) {
        // Bold widens every non-space glyph by one pixel in the estimate, so wrapping and
        // centering must both use the same flag.
        boolean bold = hasBoldFormatting(formatting);
        List<String> wrappedLines = wrapText(firstNonBlank(text, "-"), maxPixels, bold);
        rebalanceTrailingShortLine(wrappedLines, maxPixels, bold);
        if (wrappedLines.size() > maxLines) {
            wrappedLines = new ArrayList<>(wrappedLines.subList(0, maxLines));
            int lastIndex = wrappedLines.size() - 1;
            wrappedLines.set(lastIndex, ellipsize(wrappedLines.get(lastIndex), maxPixels, bold));
        }

        List<Component> lines = new ArrayList<>();
        for (String wrappedLine : wrappedLines) {
            lines.add(centeredStyledLine(wrappedLine, formatting));
        }
        return lines;
    }

    /**
     * Example: "Rotated" estimates to 38 pixels, giving (108 - 38) / 2 = 35 pixels of padding,
     * which becomes 8 spaces plus PAD_3PX. Bold "Conversion Book" estimates to 98, giving 5
     * pixels, which becomes 1 space plus PAD_1PX. Text at least 108 pixels wide gets no padding.
     */
    private static String leftPaddingText(String text, boolean bold) {
        int textPixels = estimatedMinecraftTextWidth(firstNonBlank(text, ""), bold);
        int leftPadding = Math.max(0, (BOOK_CENTER_PIXEL_WIDTH - textPixels) / 2);
        int spaceCount = Math.max(0, leftPadding / SPACE_PIXEL_WIDTH);
        int extraPadding = Math.max(0, leftPadding % SPACE_PIXEL_WIDTH);

        StringBuilder prefix = new StringBuilder(spaceCount + 1);
        prefix.append(" ".repeat(spaceCount));
        if (extraPadding == 1) {
            prefix.append(PAD_1PX);
        } else if (extraPadding == 2) {
            prefix.append(PAD_2PX);
        } else if (extraPadding == 3) {
            prefix.append(PAD_3PX);
        }
        return prefix.toString();
    }

    private static boolean hasBoldFormatting(ChatFormatting... formatting) {
        for (ChatFormatting formattingValue : formatting) {
            if (formattingValue == ChatFormatting.BOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed, or the empty string when
     * all are blank. Callers pass a literal last value such as "-" to pick their placeholder.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }

        return "";
    }

    /**
     * Greedy word wrap: whitespace-separated words join the current line while the estimated width
     * fits. A word wider than maxPixels on its own is broken by appendSplitWord into pieces, each
     * added as its own line. Blank input adds a single "-".
     */
    private static void appendWrapped(List<String> lines, String text, int maxPixels, boolean bold) {
        String normalized = text == null ? "" : text.trim();
        if (normalized.isBlank()) {
            lines.add("-");
            return;
        }

        String[] words = normalized.split("\\s+");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }

            if (line.isEmpty()) {
                if (estimatedMinecraftTextWidth(word, bold) <= maxPixels) {
                    line.append(word);
                } else {
                    appendSplitWord(lines, word, maxPixels, bold);
                }
                continue;
            }

            String candidate = line + " " + word;
            if (estimatedMinecraftTextWidth(candidate, bold) <= maxPixels) {
                line.append(' ').append(word);
                continue;
            }

            // Flushes the full line, and the word that did not fit starts the next one.
            lines.add(line.toString());
            line.setLength(0);
            if (estimatedMinecraftTextWidth(word, bold) <= maxPixels) {
                line.append(word);
            } else {
                appendSplitWord(lines, word, maxPixels, bold);
            }
        }

        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
    }

    /**
     * Example: twenty "m" characters at 92 pixels are 6 pixels each, so fittingPrefixLength
     * returns 15. That gives a 15-character line and then a 5-character line that fits whole.
     */
    private static void appendSplitWord(List<String> lines, String word, int maxPixels, boolean bold) {
        String remaining = word;
        while (!remaining.isBlank()) {
            int split = fittingPrefixLength(remaining, maxPixels, bold);
            // fittingPrefixLength returns at least 1, so each pass shrinks the remainder. A split
            // equal to the length means the remainder fits and is emitted as is.
            if (split <= 0 || split >= remaining.length()) {
                lines.add(remaining);
                return;
            }

            lines.add(remaining.substring(0, split));
            remaining = remaining.substring(split);
        }
    }

    /**
     * Accumulates glyph widths until the running width exceeds maxPixels and returns how many
     * characters came before the overflowing one. It returns at least 1, so a single glyph wider
     * than the limit still makes progress.
     */
    private static int fittingPrefixLength(String text, int maxPixels, boolean bold) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            int glyphWidth = estimatedGlyphWidth(character);
            if (bold && character != ' ') {
                glyphWidth++;
            }

            width += glyphWidth;
            if (width > maxPixels) {
                return Math.max(1, index);
            }
        }

        return text.length();
    }

    private static List<String> wrapText(String text, int maxPixels, boolean bold) {
        List<String> lines = new ArrayList<>();
        appendWrapped(lines, text, maxPixels, bold);
        return lines;
    }

    /**
     * When the last line is under 28 pixels, words move from the end of the previous line to the
     * front of the last line. This stops once the last line reaches 28, the previous line would
     * become empty, or the moved-to line would exceed maxPixels. For example, with "Throw this
     * book onto a" over "head", "head" is 24 pixels, "a" moves, and "a head" is 34 pixels, so the
     * loop stops.
     */
    private static void rebalanceTrailingShortLine(List<String> lines, int maxPixels, boolean bold) {
        if (lines.size() < 2) {
            return;
        }

        int lastIndex = lines.size() - 1;
        String lastLine = lines.get(lastIndex);
        String previousLine = lines.get(lastIndex - 1);
        // Nothing changes if the last line is already wide enough or the previous line is a single
        // word with nothing to give.
        if (estimatedMinecraftTextWidth(lastLine, bold) >= 28 || !previousLine.contains(" ")) {
            return;
        }

        while (estimatedMinecraftTextWidth(lastLine, bold) < 28) {
            int splitIndex = previousLine.lastIndexOf(' ');
            if (splitIndex < 0) {
                break;
            }

            String movedWord = previousLine.substring(splitIndex + 1).trim();
            String nextPrevious = previousLine.substring(0, splitIndex).trim();
            String candidate = movedWord + " " + lastLine;
            if (nextPrevious.isBlank() || estimatedMinecraftTextWidth(candidate, bold) > maxPixels) {
                break;
            }

            previousLine = nextPrevious;
            lastLine = candidate;
        }

        lines.set(lastIndex - 1, previousLine);
        lines.set(lastIndex, lastLine);
    }

    /**
     * Returns fitting text unchanged. Otherwise it drops characters from the end, trimming
     * trailing spaces before appending "...", until the candidate fits. It stops at one character
     * even if that candidate is still wider than maxPixels.
     */
    private static String ellipsize(String text, int maxPixels, boolean bold) {
        String normalized = firstNonBlank(text, "-");
        if (estimatedMinecraftTextWidth(normalized, bold) <= maxPixels) {
            return normalized;
        }

        String ellipsis = "...";
        if (estimatedMinecraftTextWidth(ellipsis, bold) >= maxPixels) {
            return ellipsis;
        }

        int length = normalized.length();
        while (length > 1) {
            String candidate = normalized.substring(0, length).trim() + ellipsis;
            if (estimatedMinecraftTextWidth(candidate, bold) <= maxPixels) {
                break;
            }
            length--;
        }

        return normalized.substring(0, length).trim() + ellipsis;
    }

    /**
     * Sums per-glyph estimates over the trimmed text, plus one per non-space character when bold.
     * For example, "Book" in bold is 24 + 4 = 28.
     */
    private static int estimatedMinecraftTextWidth(String text, boolean bold) {
        int width = 0;
        String value = firstNonBlank(text, "");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            width += estimatedGlyphWidth(character);
            if (bold && character != ' ') {
                width += 1;
            }
        }
        return width;
    }

    /**
     * Fixed width table. Characters not listed, including letters outside ASCII, count as 6 pixels
     * through the default branch.
     */
    private static int estimatedGlyphWidth(char character) {
        return switch (character) {
            case 'i', '.', ',', ':', ';', '|', '!' -> 2;
            case 'l' -> 3;
            case 'I', 't', ' ', '[', ']' -> 4;
            case '"', 'f', 'k', '(', ')', '{', '}', '*', '<', '>' -> 5;
            case '\'', '`' -> 3;
            case '~', '@' -> 7;
            case '#', '$', '%', '&', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N',
                    'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '^', '_', '=', '+', '-',
                    '/', '\\', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '?',
                    'a', 'b', 'd', 'e', 'g', 'h', 'j', 'm', 'n', 'o', 'p', 'q', 'r', 's', 'u', 'v', 'w', 'x', 'y', 'z' -> 6;
            default -> 6;
        };
    }

    /**
     * Uppercases the first letter at the start and after whitespace, "-" or "/", and lowercases
     * every other letter. Any other non-letter, such as a digit, keeps the next letter lowercase,
     * so "old-style 2nd" gives "Old-Style 2nd".
     */
    private static String titleCaseWords(String value) {
        String normalized = firstNonBlank(value, "");
        if (normalized.isBlank()) {
            return normalized;
        }

        StringBuilder title = new StringBuilder(normalized.length());
        boolean capitalizeNext = true;
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (Character.isLetter(character)) {
                title.append(capitalizeNext ? Character.toUpperCase(character) : Character.toLowerCase(character));
                capitalizeNext = false;
                continue;
            }

            title.append(character);
            capitalizeNext = Character.isWhitespace(character) || character == '-' || character == '/';
        }

        return title.toString();
    }
}
