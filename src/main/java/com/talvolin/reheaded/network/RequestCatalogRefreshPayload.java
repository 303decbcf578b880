/*
 * Asks the server to refresh its head catalog snapshot and carries no data. encode writes nothing
 * and decode just creates a new instance, so the packet's arrival is the whole message.
 * ModNetworking acts on it only when the sender has gamemaster permission.
 */
package com.talvolin.reheaded.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RequestCatalogRefreshPayload() implements CustomPacketPayload {
    public static final Type<RequestCatalogRefreshPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("reheaded", "request_catalog_refresh"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestCatalogRefreshPayload> STREAM_CODEC = CustomPacketPayload.codec(RequestCatalogRefreshPayload::encode, RequestCatalogRefreshPayload::decode);

    public Type<RequestCatalogRefreshPayload> type() {
        return TYPE;
    }

    private static void encode(RequestCatalogRefreshPayload payload, RegistryFriendlyByteBuf buf) {
    }

    private static RequestCatalogRefreshPayload decode(RegistryFriendlyByteBuf buf) {
        return new RequestCatalogRefreshPayload();
    }
}
