// Stand-in for Fabric API's two-step reload listener: load off-thread, then apply on the game thread.
package net.fabricmc.fabric.api.resource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleResourceReloadListener<T> extends IdentifiableResourceReloadListener {
    CompletableFuture<T> load(ResourceManager manager, Executor executor);

    CompletableFuture<Void> apply(T data, ResourceManager manager, Executor executor);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor) {
        return load(manager, backgroundExecutor).thenCompose(barrier::wait).thenCompose(data -> apply(data, manager, gameExecutor));
    }
}
