/*
 * Checks that the player-name lookup client, run against the web services set up by
 * WebServicesTestSupport, turns a known name into a textured player head and fails on a name it
 * cannot find. resolve is asynchronous, so each result is waited on with a ten-second limit, and a
 * failure surfaces as an ExecutionException whose cause carries the message.
 */
package com.talvolin.reheaded.client.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.service.WebServicesTestSupport;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(WebServicesTestSupport.class)
class PlayerHeadLookupClientTest {
    @Test
    void knownNameResolvesToATexturedPlayerHeadAndUnknownOneIsNotFound() throws Exception {
        PlayerHeadLookupClient lookup = new PlayerHeadLookupClient();

        HeadSelectionData head = lookup.resolve("jimmybob").get(10, TimeUnit.SECONDS);
        assertEquals("player_username:jimmybob", head.internalId());
        // The display name takes the capitalisation the service reports, not the lowercase
        // spelling that was asked for.
        assertEquals("JimmyBob", head.displayName());
        // Both flags hold at once: the head carries a texture value and is still marked as coming
        // from a player name.
        assertTrue(head.usesTextureValue() && head.usesPlayerUsername());
        assertEquals("http://textures.minecraft.net/texture/42ee3fd3f9b1a8e14c5170f22ff2ef9ae610287da7fb2f98cd79ba3225c40266",
                TextureValueCodec.extractSkinUrl(head.textureValue()).orElseThrow());

        ExecutionException missing = assertThrows(ExecutionException.class,
                () -> lookup.resolve("NoSuchPlayer").get(10, TimeUnit.SECONDS));
        // Only a fragment of the wording is checked, and the full message is passed as the failure
        // text so a mismatch shows what came back.
        assertTrue(missing.getCause().getMessage().contains("could not be found"), missing.getCause().getMessage());
    }
}
