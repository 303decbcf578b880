/*
 * Holds how a head transformation plays: one transition mode plus separate animation, particle and
 * sound toggles for placed heads and for thrown ground heads. Instances come from the animation
 * configuration or from fixed presets. The compact constructor replaces a null mode with ANIMATED,
 * so transitionsInstant never compares against null.
 */
package com.talvolin.reheaded.gameplay;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;

/** Settings copied onto selector books for ground and placed head transformations. */
public record HeadTransformationSettings(
        ReheadedAnimationSettings.PreviewTransitionMode transitionMode,
        boolean placedHeadAnimationEnabled,
        boolean placedHeadParticlesEnabled,
        boolean placedHeadSoundEnabled,
        boolean thrownHeadAnimationEnabled,
        boolean thrownHeadParticlesEnabled,
        boolean thrownHeadSoundEnabled
) {
    public HeadTransformationSettings {
        transitionMode = transitionMode == null
                ? ReheadedAnimationSettings.PreviewTransitionMode.ANIMATED
                : transitionMode;
    }

    /**
     * Built from the configuration's default values rather than from fixed literals.
     */
    public static HeadTransformationSettings defaults() {
        return fromAnimationSettings(ReheadedAnimationSettings.defaults());
    }

    /**
     * Same INSTANT_POP mode as instant(); the only difference is that all six toggles are off here
     * and on there.
     */
    public static HeadTransformationSettings nothing() {
        return new HeadTransformationSettings(
                ReheadedAnimationSettings.PreviewTransitionMode.INSTANT_POP,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    public static HeadTransformationSettings instant() {
        return new HeadTransformationSettings(
                ReheadedAnimationSettings.PreviewTransitionMode.INSTANT_POP,
                true,
                true,
                true,
                true,
                true,
                true
        );
    }

    /**
     * A null configuration falls back to its defaults, and each field is copied one to one in
     * record order.
     */
    public static HeadTransformationSettings fromAnimationSettings(ReheadedAnimationSettings settings) {
        ReheadedAnimationSettings resolvedSettings = settings == null
                ? ReheadedAnimationSettings.defaults()
                : settings;
        return new HeadTransformationSettings(
                resolvedSettings.transitionMode(),
                resolvedSettings.placedHeadAnimationEnabled(),
                resolvedSettings.placedHeadParticlesEnabled(),
                resolvedSettings.placedHeadSoundEnabled(),
                resolvedSettings.thrownHeadAnimationEnabled(),
                resolvedSettings.thrownHeadParticlesEnabled(),
                resolvedSettings.thrownHeadSoundEnabled()
        );
    }

    /**
     * Only INSTANT_POP counts as instant; ANIMATED and any other mode return false.
     */
    public boolean transitionsInstant() {
        return transitionMode == ReheadedAnimationSettings.PreviewTransitionMode.INSTANT_POP;
    }
}
