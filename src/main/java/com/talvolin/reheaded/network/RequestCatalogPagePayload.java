/*
 * Carries a client's request for one catalog page: the search text, category, search scope, sort
 * order and page index. The enums travel as their constant names in plain strings, and the
 * accessors parse them back. An empty or unknown value yields a default (no category, NAMES_FIRST,
 * ID_DESCENDING) instead of an error.
 */
package com.talvolin.reheaded.network;

import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadSearchScope;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RequestCatalogPagePayload(int requestId, String searchTerm, String categoryId, String searchScopeId, String sortId, int pageIndex) implements CustomPacketPayload {
    private static final int MAX_SEARCH_TERM_LENGTH = 256;
    private static final int MAX_CATEGORY_ID_LENGTH = 64;
    private static final int MAX_SCOPE_ID_LENGTH = 32;
    private static final int MAX_SORT_ID_LENGTH = 32;
    public static final Type<RequestCatalogPagePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("reheaded", "request_catalog_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestCatalogPagePayload> STREAM_CODEC = CustomPacketPayload.codec(RequestCatalogPagePayload::encode, RequestCatalogPagePayload::decode);

    /**
     * Every string is trimmed, with null becoming "", and a negative page index becomes 0.
     */
    public RequestCatalogPagePayload {
        searchTerm = normalize(searchTerm);
        categoryId = normalize(categoryId);
        searchScopeId = normalize(searchScopeId);
        sortId = normalize(sortId);
        pageIndex = Math.max(0, pageIndex);
    }

    /**
     * A null category becomes "", and a null scope or sort becomes the name of the same default
     * that parseEnum falls back to. A null value and a missing value therefore resolve to the same
     * result.
     */
    public RequestCatalogPagePayload(int requestId, String searchTerm, HeadCategory category, HeadSearchScope searchScope, HeadCatalogSort sort, int pageIndex) {
        this(
                requestId,
                searchTerm,
                category == null ? "" : category.id(),
                serializedName(searchScope, HeadSearchScope.NAMES_FIRST.name()),
                serializedName(sort, HeadCatalogSort.ID_DESCENDING.name()),
                pageIndex
        );
    }

    public Type<RequestCatalogPagePayload> type() {
        return TYPE;
    }

    /**
     * An empty or unknown id gives null, which means no category filter.
     */
    public HeadCategory category() {
        return HeadCategory.fromId(this.categoryId).orElse(null);
    }

    public HeadSearchScope searchScope() {
        return parseEnum(this.searchScopeId, HeadSearchScope.NAMES_FIRST, HeadSearchScope.values());
    }

    public HeadCatalogSort sort() {
        return parseEnum(this.sortId, HeadCatalogSort.ID_DESCENDING, HeadCatalogSort.values());
    }

    private static void encode(RequestCatalogPagePayload payload, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(payload.requestId);
        // decode reads the fields with the same length limits and in this same order.
        buf.writeUtf(payload.searchTerm, MAX_SEARCH_TERM_LENGTH);
        buf.writeUtf(payload.categoryId, MAX_CATEGORY_ID_LENGTH);
        buf.writeUtf(payload.searchScopeId, MAX_SCOPE_ID_LENGTH);
        buf.writeUtf(payload.sortId, MAX_SORT_ID_LENGTH);
        buf.writeVarInt(payload.pageIndex);
    }

    private static RequestCatalogPagePayload decode(RegistryFriendlyByteBuf buf) {
        // Going through the canonical constructor re-applies trimming and the page clamp to the
        // received values.
        return new RequestCatalogPagePayload(
                buf.readVarInt(),
                buf.readUtf(MAX_SEARCH_TERM_LENGTH),
                buf.readUtf(MAX_CATEGORY_ID_LENGTH),
                buf.readUtf(MAX_SCOPE_ID_LENGTH),
                buf.readUtf(MAX_SORT_ID_LENGTH),
                buf.readVarInt()
        );
    }

    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "").trim();
    }

    private static String serializedName(Enum<?> value, String fallback) {
        return value == null ? fallback : value.name();
    }

    /**
     * Returns the fallback for a null or blank id; otherwise it trims the id, upper-cases it and
     * compares it case-insensitively with each constant's name. For example, " id_descending "
     * gives ID_DESCENDING and "bogus" gives the fallback.
     */
    private static <T extends Enum<T>> T parseEnum(String id, T fallback, T[] values) {
        if (id == null || id.isBlank()) {
            return fallback;
        }
        String normalizedId = id.trim().toUpperCase(Locale.ROOT);
        for (T candidate : values) {
            if (candidate.name().equalsIgnoreCase(normalizedId)) {
                return candidate;
            }
        }
        return fallback;
    }
}
