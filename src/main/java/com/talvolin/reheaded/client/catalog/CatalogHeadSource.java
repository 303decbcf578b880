/*
 * Defines the catalog head sources, each with a display label and a website path segment;
 * CUSTOM_HEADS is the only one.
 */
package com.talvolin.reheaded.client.catalog;

public enum CatalogHeadSource {
    CUSTOM_HEADS("Custom Heads API", "custom-heads");

    private final String label;
    private final String websitePathSegment;

    CatalogHeadSource(String label, String websitePathSegment) {
        this.label = label;
        this.websitePathSegment = websitePathSegment;
    }

    public String label() {
        return label;
    }

    public String websitePathSegment() {
        return websitePathSegment;
    }

    /**
     * Fixed string that MinecraftHeadsCatalogCache.pageKey puts first in every page key, whatever
     * the constant.
     */
    public String cacheKey() {
        return "custom-heads-api";
    }

    public CatalogHeadSource toggle() {
        return this;
    }
}
