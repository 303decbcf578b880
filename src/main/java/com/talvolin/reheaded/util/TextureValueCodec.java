/*
 * Reads and builds texture values, which are base64 of JSON shaped as
 * {"textures":{"SKIN":{"url":...}}}. extractSkinUrl only decodes values that TextureValidator
 * accepts, so any URL it returns is on a host the validator recognises. encodeSkinUrl builds the
 * minimal payload without any host check.
 */
package com.talvolin.reheaded.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

public final class TextureValueCodec {
    private TextureValueCodec() {
    }

    /**
     * The validator runs the same trim-and-decode first, so invalid base64 never reaches decode
     * here. That is why the catch below does not list IllegalArgumentException.
     */
    public static Optional<String> extractSkinUrl(String textureValue) {
        if (!TextureValidator.isTextureValueRenderable(textureValue)) {
            return Optional.empty();
        }

        try {
            String json = decode(textureValue);
            JsonObject payload = JsonParser.parseString(json).getAsJsonObject();
            JsonObject textures = payload.getAsJsonObject("textures");
            if (textures == null) {
                return Optional.empty();
            }

            JsonObject skin = textures.getAsJsonObject("SKIN");
            if (skin == null || !skin.has("url")) {
                return Optional.empty();
            }

            String url = skin.get("url").getAsString().trim();
            return url.isBlank() ? Optional.empty() : Optional.of(url);
        } catch (IllegalStateException | JsonParseException exception) {
            return Optional.empty();
        }
    }

    /**
     * The output only round-trips through extractSkinUrl when the URL is on a host
     * TextureValidator accepts and the encoded text reaches its 80-character minimum.
     */
    public static String encodeSkinUrl(String skinUrl) {
        String normalizedUrl = skinUrl == null ? "" : skinUrl.trim();
        if (normalizedUrl.isBlank()) {
            throw new IllegalArgumentException("Skin URL must not be blank");
        }

        JsonObject skin = new JsonObject();
        skin.addProperty("url", normalizedUrl);

        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);

        JsonObject payload = new JsonObject();
        payload.add("textures", textures);

        return Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException on invalid base64, so callers must validate first, as
     * extractSkinUrl does.
     */
    private static String decode(String textureValue) {
        byte[] decoded = Base64.getDecoder().decode(textureValue.trim());
        return new String(decoded, StandardCharsets.UTF_8);
    }
}
