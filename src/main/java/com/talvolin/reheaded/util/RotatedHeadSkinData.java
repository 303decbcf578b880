/*
 * Helpers that carry a rotated head skin PNG as a base64 string in game profile properties and
 * derive a stable texture identifier from it. encode produces the string. key hashes its trimmed
 * form with SHA-256, and textureId places that hash under the reheaded namespace's
 * dynamic_rotated_heads/ path. propertyValue reads such values back from a profile by property
 * name, for example the two names declared here.
 */
package com.talvolin.reheaded.util;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RotatedHeadSkinData {
    public static final String PROFILE_SKIN_PROPERTY = "reheaded_rotated_skin";
    public static final String PROFILE_KEY_PROPERTY = "reheaded_rotated_skin_key";

    private static final String TEXTURE_NAMESPACE = "reheaded";
    private static final String TEXTURE_PATH_PREFIX = "dynamic_rotated_heads/";

    private RotatedHeadSkinData() {
    }

    /**
     * True for any non-null string with a non-whitespace character; it does not check that the
     * text is valid base64.
     */
    public static boolean isEncoded(String skinData) {
        return skinData != null && !skinData.trim().isBlank();
    }

    public static String encode(byte[] skinBytes) {
        if (skinBytes == null || skinBytes.length == 0) {
            throw new IllegalArgumentException("Rotated skin PNG bytes must not be empty");
        }
        return Base64.getEncoder().encodeToString(skinBytes);
    }

    /**
     * Empty for blank input or for text the standard (not URL-safe) base64 decoder rejects, such
     * as text containing '-' or '_'.
     */
    public static Optional<byte[]> decode(String skinData) {
        if (!isEncoded(skinData)) {
            return Optional.empty();
        }

        try {
            return Optional.of(Base64.getDecoder().decode(skinData.trim()));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Trims first, so the same data with surrounding whitespace maps to the same key. The result
     * is 64 lowercase hex digits, which are valid in an identifier path.
     */
    public static String key(String skinData) {
        if (!isEncoded(skinData)) {
            throw new IllegalArgumentException("Rotated skin data must not be blank");
        }

        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(skinData.trim().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("Missing SHA-256 support for rotated head keys", exception);
        }
    }

    public static Identifier textureId(String key) {
        return Identifier.fromNamespaceAndPath(TEXTURE_NAMESPACE, TEXTURE_PATH_PREFIX + key);
    }

    /**
     * Returns the first non-blank value stored under the name. It is empty for a null profile, a
     * null or blank name, or a name with no such value.
     */
    public static Optional<String> propertyValue(GameProfile profile, String propertyName) {
        if (profile == null || propertyName == null || propertyName.isBlank()) {
            return Optional.empty();
        }

        Collection<Property> properties = profile.properties().get(propertyName);
        if (properties == null || properties.isEmpty()) {
            return Optional.empty();
        }

        return properties.stream()
            .map(Property::value)
            .filter(value -> value != null && !value.isBlank())
            .findFirst();
    }
}
