package com.talvolin.reheaded.client.lookup;

import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.VanillaSignedBookConversionService;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks up a player's head by name through the server's player-name lookup (name to account id,
 * then id to session profile, whose textures property becomes the head's texture value), off the
 * render thread and once per name at a time.
 */
public final class PlayerHeadLookupClient {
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
            ignored -> CompletableFuture.supplyAsync(() -> VanillaSignedBookConversionService.lookUpPlayerHead(normalizedUsername), LOOKUP_EXECUTOR));
        lookup.whenComplete((selection, error) -> {
            if (error != null) {
                lookups.remove(key, lookup);
            }
        });
        return lookup;
    }
}
