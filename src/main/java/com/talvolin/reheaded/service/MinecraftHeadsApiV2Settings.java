package com.talvolin.reheaded.service;

import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.config.ReheadedAnimationSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Immutable Minecraft-Heads API v2 settings, read from a properties file under the Fabric config
 * directory. Loading never throws: any key that is absent or unparsable keeps its default.
 */
public final class MinecraftHeadsApiV2Settings {
    private static final String FILE_NAME = "minecraft_heads_api_v2.properties";

    private static final String USE_API_V2_KEY = "use_api_v2";
    private static final String APP_UUID_KEY = "app_uuid";
    private static final String API_KEY_KEY = "api_key";
    private static final String DEMO_MODE_KEY = "demo_mode";

    private final boolean useApiV2;
    private final String appUuid;
    private final String apiKey;
    private final boolean demoMode;

    private MinecraftHeadsApiV2Settings(boolean useApiV2, String appUuid, String apiKey, boolean demoMode) {
        this.useApiV2 = useApiV2;
        // Null text becomes "", so callers can test isBlank() directly.
        this.appUuid = appUuid == null ? "" : appUuid.trim();
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.demoMode = demoMode;
    }

    /**
     * API v2 on, no app UUID, no API key, demo mode off.
     */
    private static MinecraftHeadsApiV2Settings defaults() {
        return new MinecraftHeadsApiV2Settings(true, "", "", false);
    }

    /**
     * Reads the file on every call. A missing file is first written as a template with the
     * defaults; an unreadable one is logged and yields the defaults.
     */
    public static MinecraftHeadsApiV2Settings load() {
        Path path = configPath();
        if (path == null) {
            return defaults();
        }

        ensureTemplateExists(path);

        Properties properties = new Properties();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException ex) {
                ReheadedMod.LOGGER.warn("Unable to read Minecraft-Heads API v2 settings from {}", path, ex);
            }
        }

        MinecraftHeadsApiV2Settings defaults = defaults();
        return new MinecraftHeadsApiV2Settings(
                ReheadedAnimationSettings.parseBoolean(properties.getProperty(USE_API_V2_KEY), defaults.useApiV2()),
                properties.getProperty(APP_UUID_KEY, defaults.appUuid()),
                properties.getProperty(API_KEY_KEY, defaults.apiKey()),
                ReheadedAnimationSettings.parseBoolean(properties.getProperty(DEMO_MODE_KEY), defaults.demoMode())
        );
    }

    public boolean useApiV2() { return useApiV2; }
    public String appUuid() { return appUuid; }
    public String apiKey() { return apiKey; }
    public boolean demoMode() { return demoMode; }

    /**
     * Returns null when the loader gives no config directory or throws; loading then yields
     * defaults without touching the disk.
     */
    private static Path configPath() {
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir();
            if (configDir == null) {
                return null;
            }
            return configDir.resolve("reheaded").resolve(FILE_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void ensureTemplateExists(Path path) {
        // An existing file is never overwritten.
        if (Files.exists(path)) {
            return;
        }

        MinecraftHeadsApiV2Settings defaults = defaults();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                writer.write("# ReHeaded Minecraft-Heads API v2 settings\n");
                writer.write("# use_api_v2 = true | false\n");
                writer.write("# app_uuid = the app UUID the server catalog refresh sends as app_uuid\n");
                writer.write("# api_key = optional, sent as the api-key header when set\n");
                writer.write("# demo_mode = true asks the API for its demo catalog\n");
                writer.write(USE_API_V2_KEY + "=" + defaults.useApiV2() + "\n");
                writer.write(APP_UUID_KEY + "=" + defaults.appUuid() + "\n");
                writer.write(API_KEY_KEY + "=" + defaults.apiKey() + "\n");
                writer.write(DEMO_MODE_KEY + "=" + defaults.demoMode() + "\n");
            }
        } catch (IOException ex) {
            ReheadedMod.LOGGER.warn("Unable to write Minecraft-Heads API v2 settings to {}", path, ex);
        }
    }
}
