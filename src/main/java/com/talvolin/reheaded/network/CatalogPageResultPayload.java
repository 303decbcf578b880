/*
 * Carries one page of the head catalog from server to client, or an error message in its place.
 * success flattens each HeadEntry into a NetworkHeadEntry that carries its category as an id
 * string, and toPage reverses this on the client by resolving that id through HeadCategory.fromId.
 * Both compact constructors normalize every field, so values built locally and values read from
 * the buffer get the same trimming and clamping. encode and decode must handle the fields,
 * including each nested entry's fields, in exactly the same order.
 */
package com.talvolin.reheaded.network;

import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CatalogPageResultPayload(int requestId, String error, int pageNumber, int pageSize, int totalEntries, int totalPages, List<NetworkHeadEntry> entries) implements CustomPacketPayload {
    private static final int MAX_ERROR_LENGTH = 1024;
    /**
     * Only decode applies this cap on the entry count; encode writes whatever size the list has.
     */
    private static final int MAX_ENTRIES_PER_PAGE = 120;
    public static final Type<CatalogPageResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("reheaded", "catalog_page_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalogPageResultPayload> STREAM_CODEC = CustomPacketPayload.codec(CatalogPageResultPayload::encode, CatalogPageResultPayload::decode);

    /**
     * Null error becomes "" and null entries become an empty list, and the counts are clamped. For
     * example, pageNumber -3 becomes 0 and totalPages 0 becomes 1, so even an empty or failed page
     * reports one page.
     */
    public CatalogPageResultPayload {
        error = normalize(error);
        // List.copyOf makes an unmodifiable copy and throws on a null element, so callers must not
        // pass lists that contain nulls.
        entries = entries == null ? List.of() : List.copyOf(entries);
        pageNumber = Math.max(0, pageNumber);
        pageSize = Math.max(0, pageSize);
        totalEntries = Math.max(0, totalEntries);
        totalPages = Math.max(1, totalPages);
    }

    public static CatalogPageResultPayload success(int requestId, HeadCatalogPage page) {
        // A null page is replaced by an empty page with one total page, the same counts that
        // failure uses.
        HeadCatalogPage resultPage = page == null ? new HeadCatalogPage(0, 0, 0, 1, List.of()) : page;
        return new CatalogPageResultPayload(requestId, "", resultPage.pageNumber(), resultPage.pageSize(), resultPage.totalEntries(), resultPage.totalPages(), resultPage.entries().stream().map(NetworkHeadEntry::fromEntry).toList());
    }

    /**
     * The constructor trims the error, so a blank message here gives a payload whose failed()
     * returns false.
     */
    public static CatalogPageResultPayload failure(int requestId, String error) {
        return new CatalogPageResultPayload(requestId, error, 0, 0, 0, 1, List.of());
    }

    public Type<CatalogPageResultPayload> type() {
        return TYPE;
    }

    /**
     * success always passes "", so only a non-blank trimmed error marks a failure.
     */
    public boolean failed() {
        return !this.error.isBlank();
    }

    /**
     * Entries whose category id no longer matches a known category come back with a null category.
     */
    public HeadCatalogPage toPage() {
        return new HeadCatalogPage(this.pageNumber, this.pageSize, this.totalEntries, this.totalPages, this.entries.stream().map(NetworkHeadEntry::toEntry).toList());
    }

    private static void encode(CatalogPageResultPayload payload, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(payload.requestId);
        // writeUtf and readUtf both enforce this length limit, so an error message over 1024
        // characters cannot be encoded.
        buf.writeUtf(payload.error, MAX_ERROR_LENGTH);
        // The constructor has already clamped these counts to zero or more before they are written
        // as VarInts.
        buf.writeVarInt(payload.pageNumber);
        buf.writeVarInt(payload.pageSize);
        buf.writeVarInt(payload.totalEntries);
        buf.writeVarInt(payload.totalPages);
        // The count prefix tells decode how many nested entries follow.
        buf.writeVarInt(payload.entries.size());
        for (NetworkHeadEntry entry : payload.entries) {
            NetworkHeadEntry.encode(entry, buf);
        }
    }

    private static CatalogPageResultPayload decode(RegistryFriendlyByteBuf buf) {
        int requestId = buf.readVarInt();
        String error = buf.readUtf(MAX_ERROR_LENGTH);
        int pageNumber = buf.readVarInt();
        int pageSize = buf.readVarInt();
        int totalEntries = buf.readVarInt();
        int totalPages = buf.readVarInt();
        // The clamp keeps the count in the range 0 to 120, so a sent count of 500 reads only 120
        // entries and a negative count reads none. The clamp also bounds the list's initial
        // capacity.
        int entryCount = Math.max(0, Math.min(MAX_ENTRIES_PER_PAGE, buf.readVarInt()));
        List<NetworkHeadEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            entries.add(NetworkHeadEntry.decode(buf));
        }
        // Building through the canonical constructor re-applies normalization to the decoded
        // values.
        return new CatalogPageResultPayload(requestId, error, pageNumber, pageSize, totalEntries, totalPages, entries);
    }

    /**
     * Turns null into "" and otherwise trims the value; the nested entry record uses it as well.
     */
    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "").trim();
    }

    /**
     * Wire form of HeadEntry that carries the category as its id string instead of the category
     * object.
     */
    record NetworkHeadEntry(
            String internalId,
            String displayName,
            String author,
            String categoryId,
            List<String> tags,
            String visibleCode,
            String textureValue,
            String sourceUrl,
            String thumbnailUrl,
            int sortWeight,
            boolean enabled
    ) {
        /**
         * Each limit is used by both writeUtf in encode and readUtf in decode, so the two must
         * stay equal.
         */
        private static final int MAX_ID_LENGTH = 160;
        private static final int MAX_NAME_LENGTH = 128;
        private static final int MAX_AUTHOR_LENGTH = 128;
        private static final int MAX_CATEGORY_ID_LENGTH = 64;
        private static final int MAX_TAGS = 32;
        private static final int MAX_TAG_LENGTH = 64;
        private static final int MAX_VISIBLE_CODE_LENGTH = 64;
        private static final int MAX_TEXTURE_LENGTH = 8192;
        private static final int MAX_SOURCE_URL_LENGTH = 320;
        private static final int MAX_THUMBNAIL_URL_LENGTH = 320;

        NetworkHeadEntry {
            internalId = CatalogPageResultPayload.normalize(internalId);
            displayName = CatalogPageResultPayload.normalize(displayName);
            author = CatalogPageResultPayload.normalize(author);
            categoryId = CatalogPageResultPayload.normalize(categoryId);
            // Drops null tags, trims the rest, drops empty ones and keeps the first 32. For
            // example, [" a ", null, "", "b"] becomes ["a", "b"].
            tags = tags == null ? List.of() : tags.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(tag -> !tag.isEmpty())
                    .limit(MAX_TAGS)
                    .toList();
            visibleCode = CatalogPageResultPayload.normalize(visibleCode);
            textureValue = CatalogPageResultPayload.normalize(textureValue);
            sourceUrl = CatalogPageResultPayload.normalize(sourceUrl);
            thumbnailUrl = CatalogPageResultPayload.normalize(thumbnailUrl);
        }

        static NetworkHeadEntry fromEntry(HeadEntry entry) {
            // A null entry is replaced by a blank, disabled entry with no category, so the
            // accessor calls below never see null.
            HeadEntry safeEntry = entry == null
                    ? new HeadEntry("", "", "", null, List.of(), "", "", "", "", 0, false)
                    : entry;
            return new NetworkHeadEntry(
                    safeEntry.internalId(),
                    safeEntry.displayName(),
                    safeEntry.author(),
                    safeEntry.category() == null ? "" : safeEntry.category().id(),
                    safeEntry.tags(),
                    safeEntry.visibleCode(),
                    safeEntry.textureValue(),
                    safeEntry.sourceUrl(),
                    safeEntry.thumbnailUrl(),
                    safeEntry.sortWeight(),
                    safeEntry.enabled()
            );
        }

        HeadEntry toEntry() {
            return new HeadEntry(
                    this.internalId,
                    this.displayName,
                    this.author,
                    HeadCategory.fromId(this.categoryId).orElse(null),
                    this.tags,
                    this.visibleCode,
                    this.textureValue,
                    this.sourceUrl,
                    this.thumbnailUrl,
                    this.sortWeight,
                    this.enabled
            );
        }

        static void encode(NetworkHeadEntry entry, RegistryFriendlyByteBuf buf) {
            buf.writeUtf(entry.internalId, MAX_ID_LENGTH);
            buf.writeUtf(entry.displayName, MAX_NAME_LENGTH);
            buf.writeUtf(entry.author, MAX_AUTHOR_LENGTH);
            buf.writeUtf(entry.categoryId, MAX_CATEGORY_ID_LENGTH);
            // Because the constructor caps tags at 32, this prefix never exceeds the 32 that
            // decode accepts.
            buf.writeVarInt(entry.tags.size());
            for (String tag : entry.tags) {
                buf.writeUtf(tag, MAX_TAG_LENGTH);
            }
            buf.writeUtf(entry.visibleCode, MAX_VISIBLE_CODE_LENGTH);
            buf.writeUtf(entry.textureValue, MAX_TEXTURE_LENGTH);
            buf.writeUtf(entry.sourceUrl, MAX_SOURCE_URL_LENGTH);
            buf.writeUtf(entry.thumbnailUrl, MAX_THUMBNAIL_URL_LENGTH);
            buf.writeVarInt(entry.sortWeight);
            buf.writeBoolean(entry.enabled);
        }

        static NetworkHeadEntry decode(RegistryFriendlyByteBuf buf) {
            String internalId = buf.readUtf(MAX_ID_LENGTH);
            String displayName = buf.readUtf(MAX_NAME_LENGTH);
            String author = buf.readUtf(MAX_AUTHOR_LENGTH);
            String categoryId = buf.readUtf(MAX_CATEGORY_ID_LENGTH);
            // Clamps the count to 0 through 32, matching the constructor's cap.
            int tagCount = Math.max(0, Math.min(MAX_TAGS, buf.readVarInt()));
            List<String> tags = new ArrayList<>(tagCount);
            for (int i = 0; i < tagCount; i++) {
                tags.add(buf.readUtf(MAX_TAG_LENGTH));
            }
            String visibleCode = buf.readUtf(MAX_VISIBLE_CODE_LENGTH);
            String textureValue = buf.readUtf(MAX_TEXTURE_LENGTH);
            String sourceUrl = buf.readUtf(MAX_SOURCE_URL_LENGTH);
            String thumbnailUrl = buf.readUtf(MAX_THUMBNAIL_URL_LENGTH);
            int sortWeight = buf.readVarInt();
            boolean enabled = buf.readBoolean();
            // The constructor re-trims and filters the decoded strings and tags.
            return new NetworkHeadEntry(internalId, displayName, author, categoryId, tags, visibleCode, textureValue, sourceUrl, thumbnailUrl, sortWeight, enabled);
        }
    }
}
