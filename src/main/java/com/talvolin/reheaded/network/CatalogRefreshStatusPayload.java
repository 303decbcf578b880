/*
 * Tells a client whether the server's catalog refresh is running and when the last sync finished,
 * sent as a boolean followed by an epoch-millisecond timestamp. This record accepts any timestamp;
 * ModNetworking clamps it to zero or more before sending.
 */
package com.talvolin.reheaded.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CatalogRefreshStatusPayload(boolean syncing, long syncedAtEpochMillis) implements CustomPacketPayload {
    public static final Type<CatalogRefreshStatusPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("reheaded", "catalog_refresh_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalogRefreshStatusPayload> STREAM_CODEC = CustomPacketPayload.codec(CatalogRefreshStatusPayload::encode, CatalogRefreshStatusPayload::decode);

    public Type<CatalogRefreshStatusPayload> type() {
        return TYPE;
    }

    private static void encode(CatalogRefreshStatusPayload payload, RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(payload.syncing);
        // writeLong always uses eight bytes, and decode reads the two fields back in the same
        // order.
        buf.writeLong(payload.syncedAtEpochMillis);
    }

    private static CatalogRefreshStatusPayload decode(RegistryFriendlyByteBuf buf) {
        return new CatalogRefreshStatusPayload(buf.readBoolean(), buf.readLong());
    }
}
