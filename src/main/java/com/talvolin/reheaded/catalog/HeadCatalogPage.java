/*
 * Unmodifiable result for one catalog page: the clamped page index, the page size, the total match
 * count and page count, and the entries on that page.
 */
package com.talvolin.reheaded.catalog;

import java.util.List;

public record HeadCatalogPage(
        int pageNumber,
        int pageSize,
        int totalEntries,
        int totalPages,
        List<HeadEntry> entries
) {
    public HeadCatalogPage(
            final int pageNumber,
            final int pageSize,
            final int totalEntries,
            final int totalPages,
            final List<HeadEntry> entries
    ) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalEntries = totalEntries;
        this.totalPages = totalPages;
        // Copying detaches the page from the subList view that HeadCatalogManager.page passes in.
        this.entries = List.copyOf(entries);
    }
}
