/*
 * Checks the preview skin cache. Before any prefetch, a lookup hands back the very same selection.
 * prefetch downloads the skin for the selection's texture from the test web service, normalizes it
 * and embeds it as rotated-skin data, and later lookups with the same selection return that
 * enriched copy.
 */
package com.talvolin.reheaded.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.client.ClientWebTestSupport;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.service.WebServicesTestSupport;
import com.talvolin.reheaded.util.RotatedHeadSkinData;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import standin.web.WebServicesStandIn;

@ExtendWith(WebServicesTestSupport.class)
class HeadPreviewSkinCacheTest {
    /**
     * Texture hash for the selection and for asking WebServicesStandIn for the expected skin
     * bytes; the second selection swaps its first two characters for "ab" to get a texture that
     * was never fetched.
     */
    private static final String HASH = "370b3b84a41c5e74ca49f82e450272856304fb491b64abe4f72d3f770a8c7c38";

    @Test
    void prefetchEmbedsTheDownloadedSkinAndLaterLookupsAnswerFromTheCache() throws Exception {
        HeadPreviewSkinCache skins = new HeadPreviewSkinCache();
        HeadSelectionData selection = new HeadSelectionData("5210-sleepy-cat", "Sleepy Cat", "5210",
                ClientWebTestSupport.textureValue(HASH), "animals", "", "");
        // assertSame rather than assertEquals: a miss must return the input object itself.
        assertSame(selection, skins.cachedSelection(selection));

        HeadSelectionData prefetched = skins.prefetch(selection).get(10, TimeUnit.SECONDS);
        assertTrue(prefetched.hasRotatedSkin());
        // The embedded bytes must equal the normalized PNG, so the cache stores the processor's
        // output rather than the raw download.
        assertArrayEquals(SkinPngProcessor.normalizeSkinPng(WebServicesStandIn.skinPng(HASH)),
                RotatedHeadSkinData.decode(prefetched.rotatedSkinBase64()).orElseThrow());
        assertTrue(skins.cachedSelection(selection).hasRotatedSkin());
        // A selection with another id and texture still gets no rotated skin, so the cache hit
        // above is not handed to every selection.
        assertFalse(skins.cachedSelection(new HeadSelectionData("other", "Other", "", ClientWebTestSupport.textureValue("ab" + HASH.substring(2)), "", "", "")).hasRotatedSkin());
    }
}
