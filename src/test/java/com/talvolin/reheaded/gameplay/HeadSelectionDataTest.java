/*
 * Checks how HeadSelectionData trims its fields, picks a visible code and a category label,
 * decides validity and shortens titles. Both the nine-argument constructor, which adds a website
 * link and one more field, and the seven-argument one are used. Argument order is id, name, code,
 * texture, category, username, embedded skin, and then the extra two.
 */
package com.talvolin.reheaded.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class HeadSelectionDataTest {
    /**
     * Built in the test as Base64 of a small JSON holding a SKIN url, the shape that counts as a
     * texture value.
     */
    private static final String TEXTURE = Base64.getEncoder().encodeToString(
            "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/0a1b2c3d4e5f60718293\"}}}"
                    .getBytes(StandardCharsets.UTF_8));

    @Test
    void fieldsAreTrimmedAndBlankCodeFallsBackToUsernameThenHeadIdThenInternalId() {
        // Every field is padded or null, so this case shows the trimming and the null-to-empty
        // handling together.
        HeadSelectionData username = new HeadSelectionData(" id ", " Steve ", null, null, null, " Steve_1 ", null, null, null);
        assertEquals("id", username.internalId());
        assertEquals("", username.textureValue());
        assertEquals("Steve_1", username.visibleCode());
        // With no category but a username, the category becomes player_username.
        assertEquals("player_username", username.categoryId());
        assertTrue(username.isValid());
        assertEquals("Player Username", username.categoryLabel());

        HeadSelectionData linked = new HeadSelectionData("x", "Apple", "", TEXTURE, "", "", "",
                "https://minecraft-heads.com/custom-heads/head/1234-red-apple", "");
        // With no code, no username and a head link, the code comes from the digits that open the
        // link's last path part, "1234-red-apple", giving "1234".
        assertEquals("1234", linked.visibleCode());
        assertEquals("", linked.categoryId());
        // No category plus a link gives the "Website" label.
        assertEquals("Website", linked.categoryLabel());
        assertTrue(linked.usesTextureValue());

        HeadSelectionData plain = new HeadSelectionData("apple", "Apple", "", TEXTURE, "food_and_drinks", "", "");
        // With nothing else to use, the code falls back to the internal id, and "food_and_drinks"
        // turns into a title-cased label.
        assertEquals("apple", plain.visibleCode());
        assertEquals("Food and Drinks", plain.categoryLabel());
    }

    @Test
    void validityNeedsIdNameAndATextureOrUsername() {
        // "not-a-texture" is not a texture value and there is no username, so the selection is
        // invalid.
        assertFalse(new HeadSelectionData("id", "Name", "", "not-a-texture", "", "", "").isValid());
        assertFalse(new HeadSelectionData("id", " ", "", TEXTURE, "", "", "").isValid());
        // A username with a space and "!" is refused, so the name's form is checked, not just its
        // presence.
        assertFalse(new HeadSelectionData("id", "Name", "", "", "", "bad name!", "").isValid());
        // A null name gives an invalid selection rather than an exception.
        assertFalse(HeadSelectionData.forPlayerUsername(null).isValid());
        HeadSelectionData resolved = HeadSelectionData.forResolvedPlayerHead(" Alex ", TEXTURE);
        // The resolved player name is trimmed and lowercased for the id.
        assertEquals("player_username:alex", resolved.internalId());
        assertTrue(resolved.usesTextureValue() && resolved.usesPlayerUsername());
    }

    @Test
    void titlesAreCutToBookLength() {
        HeadSelectionData longName = new HeadSelectionData("id", "A".repeat(40), "C".repeat(40), TEXTURE, "", "", "");
        // A 40-character name is cut to 32 for the book title, while the selector title marks its
        // cut with "...".
        assertEquals(32, longName.bookTitle().length());
        assertTrue(longName.selectorTitle().endsWith("..."));
        // An id ending in "_rot_rnn" is not by itself read as a rotated variant.
        assertFalse(new HeadSelectionData("id_rot_rnn", "X", "", TEXTURE, "", "", "").isRotatedVariant());
    }
}
