// Stand-in for the game's ServerAdvancementManager: advancements read from data/<namespace>/advancement/*.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementManager");

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(Collection<AdvancementHolder> loaded) {
        for (AdvancementHolder holder : loaded) {
            advancements.put(holder.id(), holder);
        }
    }

    /** Reads every data/NAMESPACE/advancement/PATH.json found on the classpath (directories and jars). */
    public static ServerAdvancementManager loadFromClasspath() {
        // The game fills its advancements from data packs during a resource reload; this stub
        // reads them straight from the classpath.
        List<AdvancementHolder> loaded = new ArrayList<>();
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException exception) {
                        jar = FileSystems.getFileSystem(uri);
                    }
                    readTree(jar.getPath("data"), loaded);
                } else if ("file".equals(uri.getScheme())) {
                    readTree(Path.of(uri), loaded);
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Cannot list advancements on the classpath", exception);
        }
        LOGGER.info("Loaded {} advancements", loaded.size());
        return new ServerAdvancementManager(loaded);
    }

    private static void readTree(Path dataRoot, List<AdvancementHolder> loaded) throws IOException {
        if (!Files.isDirectory(dataRoot)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(dataRoot)) {
            for (Path namespaceDir : namespaces.sorted().toList()) {
                Path advancementDir = namespaceDir.resolve("advancement");
                if (!Files.isDirectory(advancementDir)) {
                    continue;
                }
                String namespace = namespaceDir.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(advancementDir)) {
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                        String relative = advancementDir.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.fromNamespaceAndPath(namespace, relative.substring(0, relative.length() - 5));
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            // A malformed file throws out of the whole load here, whereas the game
                            // logs it and skips it.
                            loaded.add(new AdvancementHolder(id, parse(JsonParser.parseReader(reader).getAsJsonObject())));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the parent, a title string and criterion names are kept, unlike the game, which also
     * decodes display, rewards, requirements and each criterion's trigger.
     */
    private static Advancement parse(JsonObject json) {
        Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        Optional<String> title = Optional.empty();
        if (json.has("display") && json.getAsJsonObject("display").has("title")) {
            JsonElement element = json.getAsJsonObject("display").get("title");
            if (element.isJsonPrimitive()) {
                title = Optional.of(element.getAsString());
            } else if (element.isJsonObject()) {
                JsonObject text = element.getAsJsonObject();
                title = Optional.of(text.has("text") ? text.get("text").getAsString()
                        : text.has("translate") ? text.get("translate").getAsString() : text.toString());
            }
        }
        List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
        return new Advancement(parent, title, criteria);
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return Collections.unmodifiableCollection(advancements.values());
    }
}
