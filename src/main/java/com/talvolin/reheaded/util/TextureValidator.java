/*
 * Classifies a base64 texture value by decoding its JSON and checking the textures.SKIN.url
 * string. Three checks are answered from that: renderable means any supported host, vanilla-safe
 * means the Mojang textures host only, and needing an embedded skin means Minecraft-Heads skinfile
 * URLs only. Any value that fails to decode, parse or match is classified as empty, so all three
 * checks return false for it.
 */
package com.talvolin.reheaded.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

public final class TextureValidator {
    private TextureValidator() {
    }

    public static boolean isTextureValueRenderable(String textureValue) {
        return supportedTextureValueKind(textureValue).isPresent();
    }

    public static boolean isTextureValueVanillaSafe(String textureValue) {
        return supportedTextureValueKind(textureValue)
            .filter(SkinUrlKind.MOJANG_TEXTURE::equals)
            .isPresent();
    }

    public static boolean requiresEmbeddedSkin(String textureValue) {
        return supportedTextureValueKind(textureValue)
            .filter(SkinUrlKind.MINECRAFT_HEADS_SKINFILE::equals)
            .isPresent();
    }

    /**
     * Trims the value, rejects short input, decodes base64 to UTF-8 JSON, walks textures then SKIN
     * then url, and hands the trimmed url to supportedSkinUrlKind.
     */
    private static Optional<SkinUrlKind> supportedTextureValueKind(String textureValue) {
        if (textureValue == null) {
            return Optional.empty();
        }

        String normalized = textureValue.trim();
        // Too short to hold a base64 textures payload.
        if (normalized.length() < 80) {
            return Optional.empty();
        }

        try {
            // The catch below covers bad base64 (IllegalArgumentException), a top level that is
            // not a JSON object (IllegalStateException), a textures or SKIN member that is not an
            // object (ClassCastException) and a url that is null or an object
            // (UnsupportedOperationException).
            String decoded = new String(Base64.getDecoder().decode(normalized), StandardCharsets.UTF_8);
            JsonObject payload = JsonParser.parseString(decoded).getAsJsonObject();
            JsonObject textures = payload.getAsJsonObject("textures");
            if (textures == null) {
                return Optional.empty();
            }

            JsonObject skin = textures.getAsJsonObject("SKIN");
            if (skin == null || !skin.has("url")) {
                return Optional.empty();
            }

            return supportedSkinUrlKind(skin.get("url").getAsString().trim());
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | UnsupportedOperationException
            | JsonParseException exception) {
            return Optional.empty();
        }
    }

    private static Optional<SkinUrlKind> supportedSkinUrlKind(String skinUrl) {
        if (skinUrl == null || skinUrl.isBlank()) {
            return Optional.empty();
        }

        try {
            URI uri = new URI(skinUrl.trim());
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || path == null) {
                return Optional.empty();
            }

            String normalizedHost = host.toLowerCase(Locale.ROOT);
            // The length check demands at least one character after the prefix, so a bare
            // /texture/ is rejected.
            if ("textures.minecraft.net".equals(normalizedHost) && path.startsWith("/texture/") && path.length() > "/texture/".length()) {
                return Optional.of(SkinUrlKind.MOJANG_TEXTURE);
            }

            // The three accepted hosts must also have a /skinfile/ path with something after the
            // prefix.
            if (("images.minecraft-heads.com".equals(normalizedHost)
                || "minecraft-heads.com".equals(normalizedHost)
                || "www.minecraft-heads.com".equals(normalizedHost))
                && path.startsWith("/skinfile/")
                && path.length() > "/skinfile/".length()) {
                return Optional.of(SkinUrlKind.MINECRAFT_HEADS_SKINFILE);
            }

            return Optional.empty();
        } catch (URISyntaxException exception) {
            return Optional.empty();
        }
    }

    /**
     * Internal classification; unsupported values are represented by an empty Optional, not by a
     * constant.
     */
    private enum SkinUrlKind {
        MOJANG_TEXTURE,
        MINECRAFT_HEADS_SKINFILE
    }
}
