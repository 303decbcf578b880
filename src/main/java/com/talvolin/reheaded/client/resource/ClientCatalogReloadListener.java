/*
 * Hooks a refresh of the client head catalog into the client resource reload cycle. register adds
 * a listener under a fixed identifier. On each reload, load starts
 * ReheadedClient.HEAD_CATALOG.refreshSnapshotAsync(false) and returns that future as the load
 * result, and apply completes at once without using the result.
 */
package com.talvolin.reheaded.client.resource;

import com.talvolin.reheaded.client.ReheadedClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.NonNull;

public final class ClientCatalogReloadListener implements SimpleResourceReloadListener<Boolean> {
    private static final @NonNull Identifier ID = Identifier.fromNamespaceAndPath("reheaded", "client_catalog_startup");

    private ClientCatalogReloadListener() {
    }

    /**
     * A reload only triggers the refresh if this call has already run.
     */
    public static void register() {
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new ClientCatalogReloadListener());
    }

    @Override
    public @NonNull Identifier getFabricId() {
        return ID;
    }

    @Override
    public @NonNull CompletableFuture<Boolean> load(@NonNull ResourceManager resourceManager, @NonNull Executor executor) {
        return nonNullFuture(ReheadedClient.HEAD_CATALOG.refreshSnapshotAsync(false));
    }

    @Override
    public @NonNull CompletableFuture<Void> apply(Boolean data, @NonNull ResourceManager manager, @NonNull Executor executor) {
        return nonNullFuture(CompletableFuture.completedFuture(null));
    }

    /**
     * Returns its argument unchanged; it only declares the result non-null for the annotation
     * checker, and the suppression silences the data-flow warning.
     */
    @SuppressWarnings("DataFlowIssue")
    private <T> @NonNull CompletableFuture<T> nonNullFuture(CompletableFuture<T> future) {
        return future;
    }
}
