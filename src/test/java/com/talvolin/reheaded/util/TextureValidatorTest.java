/*
 * Tests TextureValidator's three verdicts on profile texture values, which are base64 text of a
 * textures JSON holding a SKIN url. Each case builds such a value, asks for all three verdicts
 * together and compares them as one list, so a failure shows every verdict at once.
 */
package com.talvolin.reheaded.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

class TextureValidatorTest {
    private static String value(String url) {
        return encoded("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}");
    }

    private static String encoded(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The list order is renderable, vanilla-safe, needs embedded skin, and each expected list
     * below follows it.
     */
    private static List<Boolean> answers(String textureValue) {
        return List.of(
                TextureValidator.isTextureValueRenderable(textureValue),
                TextureValidator.isTextureValueVanillaSafe(textureValue),
                TextureValidator.requiresEmbeddedSkin(textureValue));
    }

    @Test
    void mojangTextureIsRenderableAndVanillaSafe() {
        // The upper-case host still passes, so the host match ignores case.
        assertEquals(List.of(true, true, false), answers(value("http://TEXTURES.minecraft.net/texture/0a1b2c3d4e5f")));
    }

    @Test
    void minecraftHeadsSkinfileNeedsAnEmbeddedSkin() {
        // Renderable but not vanilla-safe, so the skin has to be embedded.
        assertEquals(List.of(true, false, true), answers(value("https://images.minecraft-heads.com/skinfile/12345.png")));
    }

    @Test
    void otherHostsBarePathsAndBrokenValuesAreRejected() {
        // Rejected in turn: a foreign host, an empty hash, a capitalised path segment, a corrupted
        // first base64 character, a JSON array, a string textures field, a null url and a null
        // value.
        for (String textureValue : new String[] {
                value("https://example.com/texture/0a1b2c3d4e5f0a1b2c3d4e5f"),
                value("http://textures.minecraft.net/texture/"),
                value("http://textures.minecraft.net/Texture/0a1b2c3d4e5f0a1b2c3d4e5f"),
                "%" + value("http://textures.minecraft.net/texture/0a1b2c3d4e5f").substring(1),
                encoded("[\"textures\", \"SKIN\", \"url\", \"http://textures.minecraft.net/texture/ab\"]"),
                encoded("{\"profileName\":\"TextureValidatorTester\",\"textures\":\"http://textures.minecraft.net/texture/ab\"}"),
                encoded("{\"profileName\":\"TextureValidatorTester\",\"textures\":{\"SKIN\":{\"url\":null}}}"),
                null}) {
            assertEquals(List.of(false, false, false), answers(textureValue), String.valueOf(textureValue));
        }
        // A value cut to 40 characters no longer holds the whole JSON, so it is not renderable.
        assertFalse(TextureValidator.isTextureValueRenderable(value("http://a.net/texture/1").substring(0, 40)));
        // The codec still finds the SKIN url in a whole value built the same way.
        assertTrue(TextureValueCodec.extractSkinUrl(value("http://textures.minecraft.net/texture/abc")).isPresent());
    }
}
