// Stand-in for the outside web services the mod calls (Minecraft-Heads API v2, Mojang profiles, skin textures), answering from stubs/web/.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * One small HTTP server on 127.0.0.1 that stands in for three outside services:
 * <ul>
 *   <li>Minecraft-Heads API v2: {@code /api/heads/categories}, {@code /api/heads/tags},
 *   {@code /api/heads/custom-heads} (paged, needs a known {@code app_uuid});</li>
 *   <li>Mojang profiles: {@code /users/profiles/minecraft/<name>} and
 *   {@code /session/minecraft/profile/<uuid>};</li>
 *   <li>skins, as an HTTP proxy: {@code GET http://textures.minecraft.net/texture/<hash>} gives a
 *   64x64 PNG drawn from the hash.</li>
 * </ul>
 * Every answer is computed from the JSON files in the data directory (apps, categories, tags,
 * heads, players). Start: {@code java stubs/src/main/java/standin/web/WebServicesStandIn.java --port 0}.
 */
public final class WebServicesStandIn implements AutoCloseable {
    /** Heads per API page; the mod reads pagination.last_page and per_page from each answer. */
    public static final int PER_PAGE = 40;
    private static final String SKIN_HOST = "textures.minecraft.net";
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{32,128}");
    private static final Pattern COMPACT_UUID = Pattern.compile("[0-9a-f]{32}");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Map<String, Object>> appsByUuid = new HashMap<>();
    private final List<Map<String, Object>> categories;
    private final List<Map<String, Object>> tags;
    private final List<Map<String, Object>> heads;
    private final List<Map<String, Object>> players;

    private WebServicesStandIn(int port, Path dataDir) throws IOException {
        for (Map<String, Object> app : objects(readJson(dataDir.resolve("apps.json")))) {
            appsByUuid.put(str(app.get("uuid")).toLowerCase(Locale.ROOT), app);
        }
        categories = objects(readJson(dataDir.resolve("categories.json")));
        tags = objects(readJson(dataDir.resolve("tags.json")));
        heads = objects(readJson(dataDir.resolve("heads.json")));
        players = objects(readJson(dataDir.resolve("players.json")));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 ({@code port} 0 picks a free one) with the data in {@code dataDir}. */
    public static WebServicesStandIn start(int port, Path dataDir) throws IOException {
        return new WebServicesStandIn(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path dataDir = Path.of("stubs", "web");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> dataDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port N, --data DIR)");
            }
        }
        WebServicesStandIn standIn = start(port, dataDir);
        int bound = standIn.port();
        System.out.println("Web services stand-in listening on http://127.0.0.1:" + bound);
        System.out.println("port=" + bound);
        System.out.println("-Dreheaded.minecraftHeadsApi=http://127.0.0.1:" + bound + "/api"
            + " -Dreheaded.mojangApi=http://127.0.0.1:" + bound
            + " -Dreheaded.sessionServer=http://127.0.0.1:" + bound
            + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + bound);
    }

    // ---- routing -----------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, Map.of("error", "Only GET is supported."));
                return;
            }
            // A proxied request carries an absolute URI: only skins on the skin host are served that way.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.isEmpty() && !(host.equals(SKIN_HOST) && path.startsWith("/texture/"))) {
                sendJson(exchange, 404, Map.of("error", "Not Found"));
                return;
            }
            if (path.startsWith("/texture/")) {
                String hash = path.substring("/texture/".length()).toLowerCase(Locale.ROOT);
                if (!HASH.matcher(hash).matches()) {
                    sendJson(exchange, 404, Map.of("error", "Not Found"));
                    return;
                }
                // Any well-formed hash gets a generated PNG here, while the real texture host
                // serves only skins that exist and answers other hashes with 404.
                send(exchange, 200, "image/png", skinPng(hash));
            } else if (path.startsWith("/users/profiles/minecraft/")) {
                profileByName(exchange, decode(path.substring("/users/profiles/minecraft/".length())));
            } else if (path.startsWith("/session/minecraft/profile/")) {
                sessionProfile(exchange, decode(path.substring("/session/minecraft/profile/".length())));
            } else if (path.equals("/api/heads/categories")) {
                withApp(exchange, query, () -> Map.of("data", named(categories)));
            } else if (path.equals("/api/heads/tags")) {
                withApp(exchange, query, () -> Map.of("data", named(tags)));
            } else if (path.equals("/api/heads/custom-heads")) {
                withApp(exchange, query, () -> customHeads(query));
            } else {
                sendJson(exchange, 404, Map.of("error", "Not Found"));
            }
        } catch (RuntimeException exception) {
            sendJson(exchange, 500, Map.of("error", String.valueOf(exception.getMessage())));
        } finally {
            exchange.close();
        }
    }

    // ---- Minecraft-Heads API v2 ----------------------------------------------

    private interface Answer {
        Map<String, Object> get();
    }

    /** API answers need a known app; problems come back as 200 with an "error" field. */
    private void withApp(HttpExchange exchange, Map<String, String> query, Answer answer) throws IOException {
        String appUuid = query.getOrDefault("app_uuid", "").trim().toLowerCase(Locale.ROOT);
        if (appUuid.isEmpty()) {
            sendJson(exchange, 200, Map.of("error", "The app_uuid parameter is required."));
            return;
        }
        Map<String, Object> app = appsByUuid.get(appUuid);
        if (app == null) {
            sendJson(exchange, 200, Map.of("error", "Unknown app_uuid. Register the app to use the API."));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>(answer.get());
        List<Object> warnings = new ArrayList<>();
        if (!Boolean.TRUE.equals(app.get("active"))) {
            warnings.add("This app is not active yet. Use demo=true for a small sample until it is activated.");
        }
        if (body.containsKey("demo_sample")) {
            warnings.add("Demo mode: showing a sample of " + body.remove("demo_sample") + " heads.");
        }
        body.put("warnings", warnings);
        sendJson(exchange, 200, body);
    }

    private static List<Object> named(List<Map<String, Object>> rows) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", row.get("id"));
            item.put("n", row.get("name"));
            data.add(item);
        }
        return data;
    }

    private Map<String, Object> customHeads(Map<String, String> query) {
        List<Map<String, Object>> selected = new ArrayList<>();
        String categoryParam = query.getOrDefault("category_id", "").trim();
        if (!categoryParam.isEmpty()) {
            long categoryId = parseLong(categoryParam, -1L);
            if (categories.stream().noneMatch(category -> number(category.get("id")) == categoryId)) {
                return Map.of("error", "Unknown category_id " + categoryParam + ".");
            }
            for (Map<String, Object> head : heads) {
                if (number(head.get("category")) == categoryId) {
                    selected.add(head);
                }
            }
        } else {
            selected.addAll(heads);
        }

        boolean demo = flag(query, "demo");
        Map<String, Object> body = new LinkedHashMap<>();
        if (demo) {
            // Demo answers are one page: the first PER_PAGE heads of the selection.
            selected = new ArrayList<>(selected.subList(0, Math.min(PER_PAGE, selected.size())));
            body.put("demo_sample", selected.size());
        }
        int lastPage = Math.max(1, (selected.size() + PER_PAGE - 1) / PER_PAGE);
        int page = (int) Math.max(1L, parseLong(query.getOrDefault("page", "1"), 1L));
        int from = Math.min(selected.size(), (page - 1) * PER_PAGE);
        int to = Math.min(selected.size(), from + PER_PAGE);

        boolean withId = flag(query, "id");
        boolean withUuid = flag(query, "uuid");
        boolean withTags = flag(query, "tags");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> head : selected.subList(from, to)) {
            long id = number(head.get("id"));
            String hash = str(head.get("hash"));
            Map<String, Object> item = new LinkedHashMap<>();
            if (withId) {
                item.put("id", id);
            }
            if (withUuid) {
                item.put("i", UUID.nameUUIDFromBytes(("standin-head:" + id).getBytes(StandardCharsets.UTF_8)).toString());
            }
            item.put("n", head.get("name"));
            item.put("c", head.get("category"));
            item.put("u", hash);
            item.put("v", textureValue(hash, null));
            if (withTags) {
                item.put("t", head.getOrDefault("tags", List.of()));
            }
            data.add(item);
        }

        body.put("data", data);
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("current_page", page);
        pagination.put("last_page", lastPage);
        pagination.put("per_page", PER_PAGE);
        pagination.put("total", selected.size());
        body.put("pagination", pagination);
        return body;
    }

    // ---- Mojang profiles ------------------------------------------------------

    private void profileByName(HttpExchange exchange, String name) throws IOException {
        Map<String, Object> player = players.stream()
            .filter(candidate -> str(candidate.get("name")).equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);
        if (player == null) {
            sendJson(exchange, 404, Map.of("path", "/users/profiles/minecraft/" + name,
                "errorMessage", "Couldn't find any profile with name " + name));
            return;
        }
        sendJson(exchange, 200, Map.of("id", compactUuid(player), "name", str(player.get("name"))));
    }

    private void sessionProfile(HttpExchange exchange, String rawId) throws IOException {
        String id = rawId.replace("-", "").toLowerCase(Locale.ROOT);
        if (!COMPACT_UUID.matcher(id).matches()) {
            sendJson(exchange, 400, Map.of("path", "/session/minecraft/profile/" + rawId,
                "errorMessage", "Not a valid UUID: " + rawId));
            return;
        }
        Map<String, Object> player = players.stream()
            .filter(candidate -> compactUuid(candidate).equals(id))
            .findFirst()
            .orElse(null);
        if (player == null) {
            send(exchange, 204, "application/json", new byte[0]);
            return;
        }
        Map<String, Object> textures = new LinkedHashMap<>();
        textures.put("name", "textures");
        textures.put("value", textureValue(str(player.get("skin")), player));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("name", str(player.get("name")));
        // No signature is ever sent, because the query is not read here, whereas the session
        // server adds one to the textures property when asked with unsigned=false.
        body.put("properties", List.of(textures));
        sendJson(exchange, 200, body);
    }

    private static String compactUuid(Map<String, Object> player) {
        return str(player.get("uuid")).replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** Base64 of {"textures":{"SKIN":{"url":"http://textures.minecraft.net/texture/<hash>"}}}, with the profile when given. */
    private static String textureValue(String hash, Map<String, Object> player) {
        // The payload never carries a timestamp, unlike the session server's textures value, which
        // always includes one.
        Map<String, Object> payload = new LinkedHashMap<>();
        if (player != null) {
            payload.put("profileId", compactUuid(player));
            payload.put("profileName", str(player.get("name")));
        }
        payload.put("textures", Map.of("SKIN", Map.of("url", "http://" + SKIN_HOST + "/texture/" + hash)));
        return Base64.getEncoder().encodeToString(toJson(payload).getBytes(StandardCharsets.UTF_8));
    }

    // ---- skins ----------------------------------------------------------------

    /** A 64x64 skin drawn from the hash: the same hash always gives the same PNG bytes. */
    public static byte[] skinPng(String hash) {
        long seed = 1125899906842597L;
        for (char character : hash.toLowerCase(Locale.ROOT).toCharArray()) {
            seed = 31 * seed + character;
        }
        Random random = new Random(seed);
        int skin = color(random, 150, 100);
        int hair = color(random, 20, 120);
        int shirt = color(random, 30, 200);
        int pants = color(random, 20, 140);
        int eyes = color(random, 20, 200);

        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, 32, 16, skin);          // head: top, bottom, four sides
        fill(image, 8, 0, 8, 8, hair);             // head top
        fill(image, 0, 8, 32, 2 + random.nextInt(2), hair); // fringe round the sides
        fill(image, 24, 8, 8, 6, hair);            // back of the head
        fill(image, 9, 12, 2, 1, 0xFFFFFFFF);      // eyes
        fill(image, 13, 12, 2, 1, 0xFFFFFFFF);
        fill(image, 10, 12, 1, 1, eyes);
        fill(image, 13, 12, 1, 1, eyes);
        fill(image, 11, 14, 2, 1, darker(skin));  // mouth
        fill(image, 16, 16, 24, 16, shirt);        // body
        fill(image, 40, 16, 16, 16, shirt);        // right arm
        fill(image, 32, 48, 16, 16, shirt);        // left arm
        fill(image, 0, 16, 16, 16, pants);         // right leg
        fill(image, 16, 48, 16, 16, pants);        // left leg
        fill(image, 44, 28, 4, 4, skin);           // hands
        fill(image, 36, 60, 4, 4, skin);
        // A hat-layer pattern on the front of the hat, also drawn from the hash.
        int hat = color(random, 40, 215);
        for (int bit = 0; bit < 32; bit++) {
            if (random.nextBoolean()) {
                image.setRGB(40 + bit % 8, 8 + bit / 8, hat);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return out.toByteArray();
    }

    private static int color(Random random, int base, int range) {
        return 0xFF000000 | (base + random.nextInt(range)) << 16 | (base + random.nextInt(range)) << 8 | (base + random.nextInt(range));
    }

    private static int darker(int argb) {
        return 0xFF000000 | ((argb >> 1) & 0x7F7F7F);
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height, int argb) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                image.setRGB(x + dx, y + dy, argb);
            }
        }
    }

    // ---- HTTP helpers ---------------------------------------------------------

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            query.putIfAbsent(key, equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static boolean flag(Map<String, String> query, String key) {
        String value = query.getOrDefault(key, "false").trim().toLowerCase(Locale.ROOT);
        return value.equals("true") || value.equals("1");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    // ---- minimal JSON ---------------------------------------------------------

    private static Object readJson(Path file) throws IOException {
        JsonReader reader = new JsonReader(Files.readString(file, StandardCharsets.UTF_8));
        Object value = reader.value();
        reader.skipSpace();
        if (reader.pos != reader.text.length()) {
            throw new IOException(file + ": trailing text at " + reader.pos);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(Object json) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : (List<Object>) json) {
            rows.add((Map<String, Object>) row);
        }
        return rows;
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private static long number(Object value) {
        return value instanceof Number number ? number.longValue() : -1L;
    }

    static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(first ? "" : ",");
                first = false;
                writeJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                out.append(i == 0 ? "" : ",");
                writeJson(out, list.get(i));
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char character : value.toString().toCharArray()) {
                switch (character) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    case '\r' -> out.append("\\r");
                    case '\t' -> out.append("\\t");
                    default -> {
                        if (character < 0x20) {
                            out.append(String.format("\\u%04x", (int) character));
                        } else {
                            out.append(character);
                        }
                    }
                }
            }
            out.append('"');
        }
    }

    /** Reads the data files: objects, arrays, strings, integers, true, false and null. */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        Object value() throws IOException {
            skipSpace();
            if (pos >= text.length()) {
                throw new IOException("Unexpected end of JSON");
            }
            char character = text.charAt(pos);
            if (character == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    Object key = value();
                    if (!(key instanceof String)) {
                        throw new IOException("Object key expected at " + pos);
                    }
                    skipSpace();
                    expect(':');
                    map.put((String) key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (character == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (character == '"') {
                StringBuilder out = new StringBuilder();
                pos++;
                while (pos < text.length() && text.charAt(pos) != '"') {
                    char next = text.charAt(pos++);
                    if (next == '\\') {
                        char escaped = text.charAt(pos++);
                        switch (escaped) {
                            case 'n' -> out.append('\n');
                            case 't' -> out.append('\t');
                            case 'r' -> out.append('\r');
                            case 'b' -> out.append('\b');
                            case 'f' -> out.append('\f');
                            case 'u' -> {
                                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                                pos += 4;
                            }
                            default -> out.append(escaped);
                        }
                    } else {
                        out.append(next);
                    }
                }
                expect('"');
                return out.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-')) {
                pos++;
            }
            if (start == pos) {
                throw new IOException("Unexpected '" + character + "' at " + pos);
            }
            return Long.parseLong(text.substring(start, pos));
        }

        private boolean peek(char expected) {
            if (pos < text.length() && text.charAt(pos) == expected) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char expected) throws IOException {
            if (!peek(expected)) {
                throw new IOException("Expected '" + expected + "' at " + pos);
            }
        }
    }
}
