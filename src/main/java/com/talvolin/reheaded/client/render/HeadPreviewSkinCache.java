package com.talvolin.reheaded.client.render;

import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.util.RotatedHeadSkinData;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the skin named by a selection's texture value and hands the selection back with that
 * skin embedded (normalized to 64x64), so previews and the rotator need no further download.
 * Skins are kept per texture value, the most recently used first.
 */
public final class HeadPreviewSkinCache {
    private static final int MAX_CACHED_SKINS = 256;
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "reheaded-skin-download");
        thread.setDaemon(true);
        return thread;
    });

    // Texture value to base64 skin PNG, in access order so the least recently used goes first.
    private final Map<String, String> skins = new LinkedHashMap<>(16, 0.75F, true);
    private final ConcurrentHashMap<String, CompletableFuture<String>> downloads = new ConcurrentHashMap<>();

    public HeadPreviewSkinCache() {
    }

    /**
     * Called several times a frame: the selection with its cached skin, or unchanged on a miss.
     */
    public HeadSelectionData cachedSelection(HeadSelectionData selection) {
        if (selection == null || selection.hasRotatedSkin()) {
            return selection;
        }
        String skin;
        synchronized (skins) {
            skin = skins.get(selection.textureValue());
        }
        return skin == null ? selection : withSkin(selection, skin);
    }

    /**
     * Completes with the selection carrying its skin. Selections that already have one, or have no
     * renderable texture, come back unchanged; a failed download fails the future.
     */
    public CompletableFuture<HeadSelectionData> prefetch(HeadSelectionData selection) {
        HeadSelectionData cached = cachedSelection(selection);
        if (cached == null || cached.hasRotatedSkin() || !cached.usesTextureValue()) {
            return CompletableFuture.completedFuture(cached);
        }

        String textureValue = selection.textureValue();
        CompletableFuture<String> download = downloads.computeIfAbsent(textureValue,
            ignored -> CompletableFuture.supplyAsync(() -> downloadSkin(textureValue), DOWNLOAD_EXECUTOR));
        download.whenComplete((skin, error) -> downloads.remove(textureValue, download));
        return download.thenApply(skin -> withSkin(selection, skin));
    }

    private String downloadSkin(String textureValue) {
        String skinUrl = TextureValueCodec.extractSkinUrl(textureValue)
            .orElseThrow(() -> new IllegalStateException("That head does not have a usable skin URL."));
        String skin = RotatedHeadSkinData.encode(normalizeSkin(fetchSkin(skinUrl)));
        synchronized (skins) {
            skins.put(textureValue, skin);
            if (skins.size() > MAX_CACHED_SKINS) {
                skins.remove(skins.keySet().iterator().next());
            }
        }
        return skin;
    }

    /**
     * SkinPngProcessor.normalizeSkinPng, with its size error worded as an unsupported skin, as the
     * screen reads it.
     */
    public static byte[] normalizeSkin(byte[] skinBytes) {
        try {
            return SkinPngProcessor.normalizeSkinPng(skinBytes);
        } catch (IllegalStateException exception) {
            // Only the size check throws without a cause; decode and encode failures keep theirs.
            if (exception.getCause() != null) {
                throw exception;
            }
            throw new IllegalStateException("The head uses an unsupported skin size. " + exception.getMessage(), exception);
        }
    }

    private static byte[] fetchSkin(String skinUrl) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(skinUrl))
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "ReHeaded/1.0")
            .header("Accept", "image/png,image/*;q=0.8,*/*;q=0.5")
            .GET()
            .build();
        try {
            HttpResponse<byte[]> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200 || response.body() == null || response.body().length == 0) {
                throw new IllegalStateException("Unable to download the head skin (status " + response.statusCode() + ").");
            }
            return response.body();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The head skin download was interrupted.", exception);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to download the head skin right now.", exception);
        }
    }

    private static HeadSelectionData withSkin(HeadSelectionData selection, String skin) {
        return new HeadSelectionData(
            selection.internalId(),
            selection.displayName(),
            selection.visibleCode(),
            selection.textureValue(),
            selection.categoryId(),
            selection.playerUsername(),
            skin,
            selection.sourceUrl(),
            selection.tagSummary()
        );
    }
}
