package com.talvolin.reheaded.gameplay;

import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.util.RotatedHeadSkinData;
import com.talvolin.reheaded.util.TextureValidator;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canonical description of a head assignment.
 *
 * <p>One of two sources drives the head's texture:</p>
 * <ul>
 *     <li><b>Resolved texture value</b> — a base64-encoded JSON blob in the
 *         {@code textures.minecraft.net} format.</li>
 *     <li><b>Unresolved player profile</b> — a Minecraft username stored as an
 *         unresolved {@link net.minecraft.world.item.component.ResolvableProfile};
 *         the vanilla client fetches the skin at display time. Used for
 *         player-username records.</li>
 * </ul>
 *
 * <p>The record is fully normalized in the constructor: null fields become
 * empty strings, fields that semantically imply others are populated
 * automatically, and downstream code never needs to null-check.</p>
 *
 * <p>Inputs:
 *   <ul>
 *     <li>{@code internalId} — unique record key, non-blank.</li>
 *     <li>{@code displayName} — human-facing label (used to build the book title and selector caption).</li>
 *     <li>{@code visibleCode} — short code or username shown to the player.</li>
 *     <li>{@code textureValue} — base64 textures JSON, or blank if using player-username mode.</li>
 *     <li>{@code categoryId} — category id or blank (blank falls back to "Website" for display).</li>
 *     <li>{@code playerUsername} — vanilla username, or blank if using texture-value mode.</li>
 *   </ul>
 * </p>
 *
 * <p>Outputs: a normalized record, or "invalid" if neither texture nor username
 * is present. Callers check {@link #isValid()} before producing any stack.</p>
 */
public record HeadSelectionData(
        String internalId,
        String displayName,
        String visibleCode,
        String textureValue,
        String categoryId,
        String playerUsername,
        String rotatedSkinBase64,
        String sourceUrl,
        String tagSummary
) {
    private static final int BOOK_TITLE_LENGTH = 32;
    /**
     * Checked against the trimmed input, so the length limit applies after trimming.
     */
    private static final Pattern PLAYER_USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final String PLAYER_USERNAME_CATEGORY = "player_username";
    /**
     * Finds "custom-heads/head/<slug>" at the start or after any '/', case-insensitively. The slug
     * stops at '/', '?' or '#'.
     */
    private static final Pattern CUSTOM_HEAD_PATH_PATTERN = Pattern.compile(
            "(?i)(?:^|/)custom-heads/head/(?<slug>[^/?#]+)"
    );
    /**
     * The slug must start with digits: "12345-red-apple" gives "12345", while "red-apple" gives no
     * id.
     */
    private static final Pattern HEAD_ID_PATTERN = Pattern.compile("^(?<id>\\d+)(?:-.+)?$");

    public HeadSelectionData(
            String internalId,
            String displayName,
            String visibleCode,
            String textureValue,
            String categoryId,
            String playerUsername,
            String rotatedSkinBase64
    ) {
        // Convenience form; sourceUrl and tagSummary stay blank.
        this(internalId, displayName, visibleCode, textureValue, categoryId, playerUsername, rotatedSkinBase64, "", "");
    }

    /**
     * Canonical constructor. Coerces nulls to empty strings, derives the visible
     * code from other fields when blank, and auto-assigns the
     * {@value #PLAYER_USERNAME_CATEGORY} category for username-mode records. No
     * validation is performed here — call {@link #isValid()} to gate consumers.
     */
    public HeadSelectionData {
        // Every field is trimmed here, so all later blank and pattern checks see trimmed values.
        internalId = normalize(internalId);
        displayName = normalize(displayName);
        visibleCode = normalize(visibleCode);
        textureValue = normalize(textureValue);
        categoryId = normalize(categoryId);
        playerUsername = normalize(playerUsername);
        rotatedSkinBase64 = normalize(rotatedSkinBase64);
        sourceUrl = normalize(sourceUrl);
        tagSummary = normalize(tagSummary);

        // Fallback order for a blank code: valid username, then custom-head id from sourceUrl,
        // then internalId. It stays blank only if all three are blank.
        if (visibleCode.isBlank()) {
            String customHeadId = customHeadIdFromSourceUrl(sourceUrl);
            visibleCode = isValidPlayerUsername(playerUsername)
                    ? playerUsername
                    : !customHeadId.isBlank()
                            ? customHeadId
                            : internalId;
        }
        // Only a blank category is filled in. An explicit category is kept even in username mode.
        if (categoryId.isBlank() && isValidPlayerUsername(playerUsername)) {
            categoryId = PLAYER_USERNAME_CATEGORY;
        }
    }

    /** @return True when the record can produce a head stack (texture or username present). */
    public boolean isValid() {
        // Both internalId and displayName must be non-blank. forPlayerUsername(null) yields the id
        // "player_username:" but a blank name, so it is invalid.
        return !internalId.isBlank() && !displayName.isBlank() && (usesTextureValue() || usesPlayerUsername());
    }

    /** @return True for renderable texture-value-mode records. */
    public boolean usesTextureValue() {
        return TextureValidator.isTextureValueRenderable(textureValue);
    }

    /** @return True when the record is in player-username mode. */
    public boolean usesPlayerUsername() {
        return isValidPlayerUsername(playerUsername);
    }

    /** @return True when the record carries a rotated runtime-generated skin texture. */
    public boolean hasRotatedSkin() {
        return RotatedHeadSkinData.isEncoded(rotatedSkinBase64);
    }

    /** @return True when the source record explicitly identifies a rotated-heads variant. */
    public boolean isRotatedVariant() {
        if (!hasRotatedSkin()) {
            return false;
        }
        // Needs a decodable rotated skin plus a marker in the id or name. Both checks ignore case.
        if (internalId.toLowerCase(Locale.ROOT).contains("_rot_")) {
            return true;
        }
        return displayName.toLowerCase(Locale.ROOT).contains("(rotated)");
    }

    /** @return True when this record has a source URL. */
    public boolean hasSourceUrl() {
        return !sourceUrl.isBlank();
    }

    /** @return True when tag metadata is attached to this record. */
    public boolean hasTagSummary() {
        return !tagSummary.isBlank();
    }

    /** @return The title to write on the selector-book, truncated to 32 characters. */
    public String bookTitle() {
        // For valid records displayName is never blank, so the selectorTitle fallback only matters
        // for invalid ones.
        return truncate(displayName.isBlank() ? selectorTitle() : displayName, BOOK_TITLE_LENGTH);
    }

    /** @return Short caption for the selector. */
    public String selectorTitle() {
        // Example: a 40-char code is cut to 29 chars plus "...", making 32.
        return truncate(visibleCode.isBlank() ? (usesPlayerUsername() ? playerUsername : internalId) : visibleCode, BOOK_TITLE_LENGTH);
    }

    /** @return Human-facing category label, with "Player Username" for that mode. */
    public String categoryLabel() {
        // A valid username always labels the record "Player Username", even when categoryId holds
        // something else.
        if (usesPlayerUsername()) {
            return "Player Username";
        }
        // An unknown non-blank id is shown raw; only a blank id becomes "Website".
        return HeadCategory.fromId(categoryId)
                .map(HeadCategory::displayName)
                .orElse(categoryId.isBlank() ? "Website" : categoryId);
    }

    /**
     * Builds a player-username selection record from a vanilla Minecraft username.
     * The visible code and category are set automatically; the texture is left
     * blank because the client resolves it live.
     */
    public static HeadSelectionData forPlayerUsername(String username) {
        String normalizedUsername = normalize(username);
        return new HeadSelectionData(
                "player_username:" + normalizedUsername.toLowerCase(Locale.ROOT),
                normalizedUsername,
                normalizedUsername,
                "",
                PLAYER_USERNAME_CATEGORY,
                normalizedUsername,
                ""
        );
    }

    /**
     * Builds a player-username selection record whose texture value has already
     * been resolved for the given username.
     */
    public static HeadSelectionData forResolvedPlayerHead(String username, String textureValue) {
        String normalizedUsername = normalize(username);
        return new HeadSelectionData(
                "player_username:" + normalizedUsername.toLowerCase(Locale.ROOT),
                normalizedUsername,
                normalizedUsername,
                normalize(textureValue),
                PLAYER_USERNAME_CATEGORY,
                normalizedUsername,
                ""
        );
    }

    /** @return True when the input matches Minecraft's username grammar (1-16 alnum + underscore). */
    public static boolean isValidPlayerUsername(String username) {
        return username != null && PLAYER_USERNAME_PATTERN.matcher(username.trim()).matches();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String customHeadIdFromSourceUrl(String sourceUrl) {
        Matcher slugMatcher = CUSTOM_HEAD_PATH_PATTERN.matcher(sourceUrl);
        if (!slugMatcher.find()) {
            return "";
        }

        // matches() needs the whole slug to fit, so only slugs that begin with the numeric id
        // yield one.
        Matcher idMatcher = HEAD_ID_PATTERN.matcher(slugMatcher.group("slug"));
        return idMatcher.matches() ? idMatcher.group("id") : "";
    }

    /** Truncates {@code text} to {@code maxLength} — appends "..." when it fits. */
    private static String truncate(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // With no room for "..." the text is cut hard.
        if (maxLength <= 3) {
            return text.substring(0, maxLength);
        }
        return text.substring(0, maxLength - 3) + "...";
    }
}
