/*
 * Search scopes for catalog queries, each carrying the label shown on its button; NAMES_FIRST is
 * labelled Both.
 */
package com.talvolin.reheaded.catalog;

public enum HeadSearchScope {
    NAMES_FIRST("Both"),
    NAMES_ONLY("Names Only"),
    TAGS_ONLY("Tags Only");

    private final String buttonLabel;

    HeadSearchScope(final String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public String buttonLabel() {
        return buttonLabel;
    }
}
