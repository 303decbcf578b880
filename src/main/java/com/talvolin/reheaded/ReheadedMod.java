/*
 * Fabric entry point that installs the crash monitor, loads the bundled JSON head catalog into the
 * shared HEAD_CATALOG, and then registers networking and event handlers on a dedicated server
 * only. The catalog load runs before the server-only setup, so a failed load ends initialization
 * before any handler is registered.
 */
package com.talvolin.reheaded;

import com.talvolin.reheaded.catalog.HeadCatalogLoader;
import com.talvolin.reheaded.catalog.HeadCatalogManager;
import com.talvolin.reheaded.diagnostics.ReheadedCrashMonitor;
import com.talvolin.reheaded.event.ModEvents;
import com.talvolin.reheaded.network.ModNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReheadedMod implements ModInitializer {
    public static final String MOD_ID = "reheaded";
    public static final String DEFAULT_CATALOG_RESOURCE = "data/reheaded/catalog/default_head_catalog.json";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final HeadCatalogManager HEAD_CATALOG = new HeadCatalogManager();

    @Override
    public void onInitialize() {
        // Installed before the catalog load, which can throw.
        ReheadedCrashMonitor.install();
        loadBundledCatalog();
        // Networking and events are only registered on dedicated servers.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
            ModNetworking.initialize();
            ModEvents.initialize();
        }
    }

    private static void loadBundledCatalog() {
        try {
            // HEAD_CATALOG starts with empty collections, so until this call succeeds every lookup
            // and search finds nothing.
            HEAD_CATALOG.replaceEntries(HeadCatalogLoader.loadBundledCatalog(DEFAULT_CATALOG_RESOURCE));
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to load bundled head catalog from {}", DEFAULT_CATALOG_RESOURCE, exception);
            // Rethrown after logging so a broken bundled catalog stops mod initialization instead
            // of leaving the catalog empty.
            throw exception;
        }
    }
}
