/*
 * Fixed set of head categories, each with a lower-case id used in the catalog JSON, a display name
 * and a path segment; only FOOD_AND_DRINKS has a segment that differs from its id.
 */
package com.talvolin.reheaded.catalog;

import java.util.Locale;
import java.util.Optional;

public enum HeadCategory {
    ALPHABET("alphabet", "Alphabet", "alphabet"),
    ANIMALS("animals", "Animals", "animals"),
    BLOCKS("blocks", "Blocks", "blocks"),
    DECORATION("decoration", "Decoration", "decoration"),
    FOOD_AND_DRINKS("food_and_drinks", "Food and Drinks", "food-drinks"),
    HELMETS("helmets", "Helmets", "helmets"),
    HUMANOID("humanoid", "Humanoid", "humanoid"),
    HUMANS("humans", "Humans", "humans"),
    MISCELLANEOUS("miscellaneous", "Miscellaneous", "miscellaneous"),
    MONSTERS("monsters", "Monsters", "monsters"),
    PLANTS("plants", "Plants", "plants");

    private final String id;
    private final String displayName;
    private final String websitePathSegment;

    HeadCategory(final String id, final String displayName, final String websitePathSegment) {
        this.id = id;
        this.displayName = displayName;
        this.websitePathSegment = websitePathSegment;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String websitePathSegment() {
        return websitePathSegment;
    }

    public static Optional<HeadCategory> fromId(final String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }

        // The input is trimmed and lower-cased before an exact match on id, so ' Animals ' finds
        // ANIMALS but 'food-drinks' finds nothing.
        final String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (final HeadCategory category : values()) {
            if (category.id.equals(normalized)) {
                return Optional.of(category);
            }
        }

        return Optional.empty();
    }
}
