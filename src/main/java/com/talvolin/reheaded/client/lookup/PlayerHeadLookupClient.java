package com.talvolin.reheaded.client.lookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.gameplay.HeadSelectionData;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks up a player's head by name: name to account id, then id to session profile, whose
 * textures property becomes the head's texture value. Same services and messages as the server's
 * player-name lookup.
 */
public final class PlayerHeadLookupClient {
    private static final String NOT_FOUND_MESSAGE = "That player account could not be found.";
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private static final ExecutorService LOOKUP_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "reheaded-player-lookup");
        thread.setDaemon(true);
        return thread;
    });

    // One lookup per lower-case name; failed lookups are dropped so they can be tried again.
    private final ConcurrentHashMap<String, CompletableFuture<HeadSelectionData>> lookups = new ConcurrentHashMap<>();

    public PlayerHeadLookupClient() {
    }

    /**
     * Fails with an IllegalStateException whose message the screen shows; "could not be found"
     * leaves the status blank.
     */
    public CompletableFuture<HeadSelectionData> resolve(String username) {
        String normalizedUsername = username == null ? "" : username.trim();
        if (!HeadSelectionData.isValidPlayerUsername(normalizedUsername)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("That player name is not valid."));
        }

        String key = normalizedUsername.toLowerCase(Locale.ROOT);
        CompletableFuture<HeadSelectionData> lookup = lookups.computeIfAbsent(key,
            ignored -> CompletableFuture.supplyAsync(() -> lookUp(normalizedUsername), LOOKUP_EXECUTOR));
        lookup.whenComplete((selection, error) -> {
            if (error != null) {
                lookups.remove(key, lookup);
            }
        });
        return lookup;
    }

    private static HeadSelectionData lookUp(String username) {
        String mojangApi = System.getProperty("reheaded.mojangApi", "https://api.mojang.com");
        String sessionServer = System.getProperty("reheaded.sessionServer", "https://sessionserver.mojang.com");
        JsonObject profile = fetchJson(URI.create(mojangApi + "/users/profiles/minecraft/" + URLEncoder.encode(username, StandardCharsets.UTF_8)));
        String playerId = requiredString(profile, "id", NOT_FOUND_MESSAGE);
        String exactUsername = requiredString(profile, "name", NOT_FOUND_MESSAGE);

        JsonObject sessionProfile = fetchJson(URI.create(sessionServer + "/session/minecraft/profile/" + playerId));
        return HeadSelectionData.forResolvedPlayerHead(exactUsername, texturesProperty(sessionProfile));
    }

    private static JsonObject fetchJson(URI uri) {
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "ReHeaded/1.0")
            .header("Accept", "application/json")
            .GET()
            .build();
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // 204 and 404 both mean the account does not exist.
            if (response.statusCode() == 204 || response.statusCode() == 404) {
                throw new IllegalStateException(NOT_FOUND_MESSAGE);
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Unexpected lookup status " + response.statusCode() + ".");
            }
            if (!(JsonParser.parseString(response.body()) instanceof JsonObject object)) {
                throw new IllegalStateException("The player lookup returned an invalid response.");
            }
            return object;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The lookup was interrupted.", exception);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to contact the lookup service right now.", exception);
        } catch (JsonParseException exception) {
            throw new IllegalStateException("The player lookup returned an invalid response.", exception);
        }
    }

    // The first "textures" property with a value.
    private static String texturesProperty(JsonObject sessionProfile) {
        JsonArray properties = sessionProfile.getAsJsonArray("properties");
        if (properties != null) {
            for (JsonElement element : properties) {
                if (element instanceof JsonObject property
                        && "textures".equals(optionalString(property, "name"))
                        && !optionalString(property, "value").isBlank()) {
                    return optionalString(property, "value");
                }
            }
        }
        throw new IllegalStateException("That player does not have a usable skin texture.");
    }

    private static String requiredString(JsonObject object, String key, String missingMessage) {
        String value = optionalString(object, key);
        if (value.isBlank()) {
            throw new IllegalStateException(missingMessage);
        }
        return value;
    }

    private static String optionalString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }
}
