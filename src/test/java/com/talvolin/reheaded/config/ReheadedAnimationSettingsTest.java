/*
 * Checks that ReheadedAnimationSettings saves its three preview toggles under a temporary game
 * directory and reads them back after reload. FabricLoader.setup points the loader at that
 * directory as a server environment. The finally block runs save(null) even when an assertion
 * fails.
 */
package com.talvolin.reheaded.config;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReheadedAnimationSettingsTest {
    @Test
    void savedPreviewTogglesSurviveAReload(@TempDir Path gameDir) {
        FabricLoader.setup(EnvType.SERVER, gameDir);
        try {
            ReheadedAnimationSettings.save(ReheadedAnimationSettings.defaults().toBuilder()
                    .previewTurnEnabled(false).previewTipEnabled(false).previewSpinEnabled(false).build());
            // Reading after reload makes the assertion depend on what reload produces from the
            // saved settings.
            ReheadedAnimationSettings.reload();
            ReheadedAnimationSettings reloaded = ReheadedAnimationSettings.current();
            // One assertFalse over an OR: it fails if any of the three toggles came back on.
            assertFalse(reloaded.previewTurnEnabled() || reloaded.previewTipEnabled() || reloaded.previewSpinEnabled());
        } finally {
            ReheadedAnimationSettings.save(null);
        }
    }
}
