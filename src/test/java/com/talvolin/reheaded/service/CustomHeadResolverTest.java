/*
 * Checks MinecraftHeadsCustomHeadResolver and MinecraftHeadsApiV2Settings against files in a
 * temporary server config directory. The resolver is used first with no snapshot, then after a
 * two-entry snapshot is written, to resolve ids and links. The settings are loaded with the file
 * missing, then with edited values.
 */
package com.talvolin.reheaded.service;

import static com.talvolin.reheaded.ServerTestSupport.TEXTURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.ServerTestSupport;
import com.talvolin.reheaded.gameplay.HeadSelectionData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server snapshot resolver and the API v2 settings file, read from the config directory. */
class CustomHeadResolverTest {
    private static final String BASE = "https://minecraft-heads.com/custom-heads/head/";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setUpLoader() {
        // Sets up FabricLoader as a server with this game directory, so both classes read and
        // write their files under it.
        FabricLoader.setup(EnvType.SERVER, gameDir);
    }

    @Test
    void resolvesIdsByNumberAndLinksBySlugOrLeadingIdOnceTheSnapshotExists() {
        MinecraftHeadsCustomHeadResolver resolver = new MinecraftHeadsCustomHeadResolver();
        // No persisted snapshot exists yet, so warm-up reports false and lookups throw the
        // not-ready error.
        assertFalse(resolver.warmupSnapshotFromPersistedCache());
        assertEquals("The server custom-head catalog is not ready yet.",
                assertThrows(IllegalStateException.class, () -> resolver.resolveCustomHeadId("7")).getMessage());

        ServerTestSupport.writeServerSnapshot(gameDir, new String[] {"1234", "red-apple", "Red Apple"}, new String[] {"7", "blue-pear", "Blue Pear"});
        // "007" finds head 7, so leading zeros in an id are ignored.
        HeadSelectionData pear = resolver.resolveCustomHeadId("007");
        assertEquals(new HeadSelectionData("7-blue-pear", "Blue Pear", "7", TEXTURE, "food_and_drinks", "", "", BASE + "7-blue-pear", "fruit, food"), pear);
        assertTrue(pear.isValid());
        // A link resolves by its slug whatever the case, and by its leading number when the slug
        // no longer matches.
        assertEquals("Red Apple", resolver.resolveCustomHeadUrl(BASE + "1234-Red-Apple").displayName());
        assertEquals("Red Apple", resolver.resolveCustomHeadUrl(BASE + "1234-renamed-since").displayName());
        assertEquals("That custom head link was not found in the synced catalog.",
                assertThrows(IllegalStateException.class, () -> resolver.resolveCustomHeadUrl(BASE + "green-fig")).getMessage());
        assertEquals("That custom head ID was not found in the synced catalog.",
                assertThrows(IllegalStateException.class, () -> resolver.resolveCustomHeadId("1235")).getMessage());
    }

    @Test
    void apiV2SettingsReadTheirKeysAndKeepDefaultsForMissingOrBadValues() throws Exception {
        Path file = gameDir.resolve("config/reheaded/minecraft_heads_api_v2.properties");
        Files.deleteIfExists(file);
        // With the file missing, defaults apply and the file is written out with demo_mode=false.
        MinecraftHeadsApiV2Settings defaults = MinecraftHeadsApiV2Settings.load();
        assertTrue(defaults.useApiV2() && defaults.appUuid().isEmpty() && defaults.apiKey().isEmpty() && !defaults.demoMode());
        assertTrue(Files.readString(file).contains("demo_mode=false"));

        // "FALSE" reads as false, app_uuid is trimmed, a missing api_key becomes empty, and "yes"
        // does not turn demo mode on.
        Files.writeString(file, "use_api_v2=FALSE\napp_uuid=  5e7a1c42  \ndemo_mode=yes\n");
        MinecraftHeadsApiV2Settings loaded = MinecraftHeadsApiV2Settings.load();
        assertFalse(loaded.useApiV2());
        assertEquals("5e7a1c42", loaded.appUuid());
        assertEquals("", loaded.apiKey());
        assertFalse(loaded.demoMode());
    }
}
