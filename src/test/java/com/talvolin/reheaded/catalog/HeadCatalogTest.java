/*
 * Checks the catalog layer in two parts. The first is the loader reading the bundled catalog
 * resource and failing with a set message for each broken one. The second is the manager answering
 * paged queries over a small fixed list. Every query test builds a fresh manager from manager(),
 * whose four entries include one disabled head, so each expected id list can be traced by hand
 * against that list.
 */
package com.talvolin.reheaded.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.util.TextureValidator;
import java.util.List;
import org.junit.jupiter.api.Test;

class HeadCatalogTest {
    private static final String BUNDLED = "data/reheaded/catalog/default_head_catalog.json";

    @Test
    void shippedCatalogLoadsEveryEntryWithARenderableTexture() {
        List<HeadEntry> entries = HeadCatalogLoader.loadBundledCatalog(BUNDLED);
        // Pins the shipped catalog at 13 entries, so adding or removing a bundled head means
        // updating this count.
        assertEquals(13, entries.size());
        assertTrue(entries.stream().allMatch(entry -> TextureValidator.isTextureValueRenderable(entry.textureValue())));
        assertTrue(entries.stream().map(HeadEntry::category).distinct().count() > 5);
    }

    @Test
    void brokenCatalogsFailWithTheirMessage() {
        assertMessage("Unknown category 'vehicles'", "catalog/unknown_category.json");
        assertMessage("Duplicate bundled head id 'a'", "catalog/duplicate_id.json");
        assertMessage("Unsupported bundled catalog schema version 2", "catalog/wrong_schema.json");
        assertMessage("Missing bundled catalog resource", "catalog/absent.json");
    }

    private static void assertMessage(String expected, String resource) {
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> HeadCatalogLoader.loadBundledCatalog(resource));
        // Compares with startsWith rather than equals, so a message may carry detail after the
        // pinned prefix; the full message is the assertion's failure text.
        assertTrue(failure.getMessage().startsWith(expected), failure.getMessage());
    }

    private static HeadEntry entry(String id, String name, HeadCategory category, String code, List<String> tags) {
        // Builds an enabled head with the fixed texture string "texture"; only the id, name,
        // category, code and tags vary between entries.
        return new HeadEntry(id, name, "", category, tags, code, "texture", "", "", 0, true);
    }

    private static HeadCatalogManager manager() {
        HeadCatalogManager manager = new HeadCatalogManager();
        manager.replaceEntries(List.of(
                entry("stone_face", "Stone Face", HeadCategory.BLOCKS, "42", List.of("rock")),
                entry("rocket", "Rocket", HeadCategory.DECORATION, "7", List.of("space")),
                entry("pebble", "Pebble", HeadCategory.BLOCKS, "100", List.of("rock", "stone")),
                new HeadEntry("hidden", "Hidden Stone", "", HeadCategory.BLOCKS, List.of(), "9", "texture", "", "", 0, false)));
        return manager;
    }

    private static List<String> ids(HeadCatalogPage page) {
        return page.entries().stream().map(HeadEntry::internalId).toList();
    }

    @Test
    void exactIdQueryFindsOnlyThatEnabledCodeWithinTheCategory() {
        HeadCatalogManager manager = manager();
        // Only one entry has code 42, so there is a single page, and asking for page 3 is clamped
        // back to it.
        assertEquals(List.of("stone_face"), ids(manager.page("id 42", null, 3, 10)));
        assertEquals(List.of("rocket"), ids(manager.page("ID:7", null, 0, 10)));
        // rocket has code 7 but is DECORATION, so the BLOCKS filter removes it.
        assertEquals(List.of(), ids(manager.page("id 7", HeadCategory.BLOCKS, 0, 10)));
        // Code 9 belongs only to the disabled entry, so nothing is found.
        assertEquals(List.of(), ids(manager.page("id 9", null, 0, 10)));
    }

    @Test
    void searchScopesRankNamesBeforeTagsOrKeepOnlyOne() {
        HeadCatalogManager manager = manager();
        // Stone Face matches by name and Pebble only by its "stone" tag, so NAMES_FIRST puts
        // stone_face first.
        assertEquals(List.of("stone_face", "pebble"), ids(manager.page("stone", null, 0, 10, false, HeadSearchScope.NAMES_FIRST)));
        assertEquals(List.of("stone_face"), ids(manager.page("stone", null, 0, 10, false, HeadSearchScope.NAMES_ONLY)));
        assertEquals(List.of("pebble"), ids(manager.page("stone", null, 0, 10, false, HeadSearchScope.TAGS_ONLY)));
        assertEquals(List.of("pebble", "stone_face"), ids(manager.page("rock", null, 0, 10, false, HeadSearchScope.TAGS_ONLY)));
    }

    @Test
    void sortOrdersUseNumericCodesAndNames() {
        HeadCatalogManager manager = manager();
        // Codes compare as numbers: 100 > 42 > 7. Compared as strings, descending order would put
        // "7" first, giving rocket.
        assertEquals(List.of("pebble", "stone_face", "rocket"), ids(manager.page("", null, 0, 10, false, null, HeadCatalogSort.ID_DESCENDING)));
        assertEquals(List.of("rocket", "stone_face", "pebble"), ids(manager.page("", null, 0, 10, false, null, HeadCatalogSort.ID_ASCENDING)));
        assertEquals(List.of("pebble", "rocket", "stone_face"), ids(manager.page("", null, 0, 10, false, null, HeadCatalogSort.NAME_ASCENDING)));
        assertEquals(List.of("stone_face", "rocket", "pebble"), ids(manager.page("", null, 0, 10, false, null, HeadCatalogSort.NAME_DESCENDING)));
    }

    @Test
    void categoryFilterAndPageClamping() {
        HeadCatalogManager manager = manager();
        // The list is sorted before comparing, so only membership is checked here.
        assertEquals(List.of("pebble", "stone_face"), ids(manager.page("", HeadCategory.BLOCKS, 0, 10)).stream().sorted().toList());
        // Three enabled entries at 2 a page make 2 pages; page 9 is clamped to the last,
        // zero-based page 1, which holds the one remaining entry.
        HeadCatalogPage last = manager.page("", null, 9, 2);
        assertEquals(1, last.pageNumber());
        assertEquals(2, last.totalPages());
        assertEquals(3, last.totalEntries());
        assertEquals(1, last.entries().size());
        assertEquals(0, manager.page("", null, -4, 0).pageNumber());
        // A page size of 0 still gives 3 pages for 3 entries, that is one entry a page; the line
        // above shows that a negative page clamps to 0.
        assertEquals(3, manager.page("", null, 0, 0).totalPages());
    }
}
