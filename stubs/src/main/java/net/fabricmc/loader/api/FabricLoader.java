// Stand-in for Fabric Loader: environment, game/config directories, fabric.mod.json entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.EnvType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Only the fabric.mod.json files on the class path are read, once, when setup builds the loader;
 * the real loader also lists built-in mods such as minecraft and fabricloader, and supports
 * language adapters.
 */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final EnvType environment;
    private final Path gameDir;
    /** Entrypoint key -> class names, in classpath order, from every fabric.mod.json. */
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final List<String> modIds = new ArrayList<>();
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoader(EnvType environment, Path gameDir) {
        this.environment = environment;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        readModDescriptors();
    }

    /** Called once by a launcher or a test before any mod code runs; replaces an earlier setup. */
    public static synchronized FabricLoader setup(EnvType environment, Path gameDir) {
        FabricLoader loader = new FabricLoader(environment, gameDir);
        try {
            Files.createDirectories(loader.getConfigDir());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot create " + loader.getConfigDir(), exception);
        }
        instance = loader;
        return loader;
    }

    /**
     * Throws until setup has run, whereas the real loader is ready before any mod code runs.
     */
    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("FabricLoader stand-in is not set up (FabricLoader.setup(EnvType, Path))");
        }
        return loader;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    public List<String> getModIds() {
        return Collections.unmodifiableList(modIds);
    }

    /** Creates (once per class) and returns the entrypoints registered under the key. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String className : entrypoints.getOrDefault(key, List.of())) {
            Object entrypoint = instances.computeIfAbsent(className, FabricLoader::instantiate);
            result.add(type.cast(entrypoint));
        }
        return result;
    }

    /** Calls every entrypoint under the key, as the loader does for "main" and "client". */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        for (T entrypoint : getEntrypoints(key, type)) {
            invoker.accept(entrypoint);
        }
    }

    /**
     * Only a no-argument constructor is used, and a failure becomes IllegalStateException;
     * Fabric's default adapter also accepts Class::member entries and throws EntrypointException.
     */
    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create entrypoint " + className, exception);
        }
    }

    private void readModDescriptors() {
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    readModDescriptor(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read fabric.mod.json", exception);
        }
    }

    private void readModDescriptor(JsonObject json) {
        String modEnvironment = json.has("environment") ? json.get("environment").getAsString() : "*";
        if (!modEnvironment.equals("*") && !modEnvironment.equalsIgnoreCase(environment.name())) {
            return;
        }
        modIds.add(json.get("id").getAsString());
        if (!json.has("entrypoints")) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
            List<String> classes = entrypoints.computeIfAbsent(entry.getKey(), key -> new ArrayList<>());
            for (JsonElement value : entry.getValue().getAsJsonArray()) {
                // The adapter field of an object entry is ignored; only value is read.
                classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
            }
        }
    }
}
