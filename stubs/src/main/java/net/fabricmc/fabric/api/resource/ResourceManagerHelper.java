// Stand-in for Fabric API's per-pack-type list of mod reload listeners, which the game's resource reload runs.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.packs.PackType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceManagerHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResourceManagerHelper");
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    /** A second listener with an id already registered is left out with a warning. */
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(listener.getFabricId())) {
                LOGGER.warn("Tried to register resource reload listener {} twice!", listener.getFabricId());
                return;
            }
        }
        listeners.add(listener);
    }

    /** The listeners in registration order; the game's reload runs them. */
    public List<IdentifiableResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }
}
