/*
 * Holds the mod's animation and effect toggles as an immutable snapshot, cached in one shared
 * static field and backed by a properties file under the Fabric config directory. The first call
 * to current() loads the file and writes a defaults template first if the file is absent. reload()
 * rereads the file, and save() replaces the cached snapshot and rewrites the file. Any missing,
 * unreadable or unrecognised value falls back to the matching entry of defaults(), which enables
 * everything and uses the animated transition. To change settings, callers copy a snapshot with
 * toBuilder(), adjust it, build a new instance and pass it to save().
 */
package com.talvolin.reheaded.config;

import com.talvolin.reheaded.ReheadedMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * All ten values are fixed at construction, so a snapshot returned by current() never changes
 * under a caller, even while another thread saves or reloads.
 */
public final class ReheadedAnimationSettings {
    /**
     * Resolved inside a "reheaded" subfolder of the config directory by configPath().
     */
    private static final String FILE_NAME = "animation_settings.properties";

    // The transformation key takes precedence; the preview key is still read as a fallback.
    private static final String TRANSFORMATION_TRANSITION_MODE_KEY = "transformation_transition_mode";
    /**
     * Only read, never written: writeToDisk stores just the transformation key, so the first save
     * drops this key from the file.
     */
    private static final String PREVIEW_TRANSITION_MODE_KEY = "preview_transition_mode";

    /**
     * Each of these keys maps to one boolean field. loadFromDisk reads them through parseBoolean
     * and writeToDisk writes them as true or false, so a key renamed in one place stops
     * round-tripping.
     */
    private static final String PREVIEW_TURN_ENABLED_KEY = "preview_turn_enabled";
    private static final String PREVIEW_TIP_ENABLED_KEY = "preview_tip_enabled";
    private static final String PREVIEW_SPIN_ENABLED_KEY = "preview_spin_enabled";
    private static final String PLACED_HEAD_ANIMATION_ENABLED_KEY = "placed_head_animation_enabled";
    private static final String PLACED_HEAD_PARTICLES_ENABLED_KEY = "placed_head_particles_enabled";
    private static final String PLACED_HEAD_SOUND_ENABLED_KEY = "placed_head_sound_enabled";
    private static final String THROWN_HEAD_ANIMATION_ENABLED_KEY = "thrown_head_animation_enabled";
    private static final String THROWN_HEAD_PARTICLES_ENABLED_KEY = "thrown_head_particles_enabled";
    private static final String THROWN_HEAD_SOUND_ENABLED_KEY = "thrown_head_sound_enabled";

    /**
     * Guards every assignment to current and every file write, so a reload and a save cannot
     * interleave their disk access or leave the cache out of step with the last write.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so that current() can return a published snapshot without taking the lock; it is
     * null only until the first load.
     */
    private static volatile ReheadedAnimationSettings current = null;

    private final PreviewTransitionMode previewTransitionMode;
    private final boolean previewTurnEnabled;
    private final boolean previewTipEnabled;
    private final boolean previewSpinEnabled;
    private final boolean placedHeadAnimationEnabled;
    private final boolean placedHeadParticlesEnabled;
    private final boolean placedHeadSoundEnabled;
    private final boolean thrownHeadAnimationEnabled;
    private final boolean thrownHeadParticlesEnabled;
    private final boolean thrownHeadSoundEnabled;

    private ReheadedAnimationSettings(
            PreviewTransitionMode previewTransitionMode,
            boolean previewTurnEnabled,
            boolean previewTipEnabled,
            boolean previewSpinEnabled,
            boolean placedHeadAnimationEnabled,
            boolean placedHeadParticlesEnabled,
            boolean placedHeadSoundEnabled,
            boolean thrownHeadAnimationEnabled,
            boolean thrownHeadParticlesEnabled,
            boolean thrownHeadSoundEnabled
    ) {
        // Builder.previewTransitionMode accepts null, and this line turns it into ANIMATED, so
        // previewTransitionMode() never returns null.
        this.previewTransitionMode = previewTransitionMode == null ? PreviewTransitionMode.ANIMATED : previewTransitionMode;
        this.previewTurnEnabled = previewTurnEnabled;
        this.previewTipEnabled = previewTipEnabled;
        this.previewSpinEnabled = previewSpinEnabled;

        this.placedHeadAnimationEnabled = placedHeadAnimationEnabled;
        this.placedHeadParticlesEnabled = placedHeadParticlesEnabled;
        this.placedHeadSoundEnabled = placedHeadSoundEnabled;
        this.thrownHeadAnimationEnabled = thrownHeadAnimationEnabled;
        this.thrownHeadParticlesEnabled = thrownHeadParticlesEnabled;
        this.thrownHeadSoundEnabled = thrownHeadSoundEnabled;
    }

    /**
     * Double-checked lazy load: the unlocked read serves every call after the first, and the
     * second null check under LOCK stops two racing first callers from both reading the file.
     */
    public static ReheadedAnimationSettings current() {
        ReheadedAnimationSettings local = current;
        if (local != null) {
            return local;
        }

        synchronized (LOCK) {
            if (current == null) {
                current = loadFromDisk();
            }
            return current;
        }
    }

    /**
     * Builds a fresh instance on each call. These values are also the fallback for every key that
     * loadFromDisk cannot parse, and they are the content of the template file.
     */
    public static ReheadedAnimationSettings defaults() {
        return new ReheadedAnimationSettings(
                PreviewTransitionMode.ANIMATED,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true
        );
    }

    /**
     * Rereads the file without checking the cache first, replacing whatever snapshot is cached,
     * including one set by save() whose write failed.
     */
    public static void reload() {
        synchronized (LOCK) {
            current = loadFromDisk();
        }
    }

    /**
     * The cache is updated before the write and stays updated even when writeToDisk fails and only
     * logs. The running game then uses the new values while the file may still hold the old ones.
     * A null argument saves and publishes defaults().
     */
    public static void save(ReheadedAnimationSettings settings) {
        ReheadedAnimationSettings safeSettings = settings == null ? defaults() : settings;

        synchronized (LOCK) {
            current = safeSettings;
            writeToDisk(safeSettings);
        }
    }

    /**
     * Returns a mutable copy; changes to it have no effect until build() and save() are called.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public PreviewTransitionMode previewTransitionMode() { return previewTransitionMode; }
    /**
     * Alias of previewTransitionMode(); both read the same field, just as transitionsInstant()
     * forwards to previewTransitionsInstant().
     */
    public PreviewTransitionMode transitionMode() { return previewTransitionMode; }
    public boolean previewTurnEnabled() { return previewTurnEnabled; }
    public boolean previewTipEnabled() { return previewTipEnabled; }
    public boolean previewSpinEnabled() { return previewSpinEnabled; }

    public boolean placedHeadAnimationEnabled() { return placedHeadAnimationEnabled; }
    public boolean placedHeadParticlesEnabled() { return placedHeadParticlesEnabled; }
    public boolean placedHeadSoundEnabled() { return placedHeadSoundEnabled; }

    public boolean thrownHeadAnimationEnabled() { return thrownHeadAnimationEnabled; }
    public boolean thrownHeadParticlesEnabled() { return thrownHeadParticlesEnabled; }
    public boolean thrownHeadSoundEnabled() { return thrownHeadSoundEnabled; }

    /**
     * True only for INSTANT_POP; with the two existing modes, this is the same as not ANIMATED.
     */
    public boolean previewTransitionsInstant() {
        return previewTransitionMode == PreviewTransitionMode.INSTANT_POP;
    }

    public boolean transitionsInstant() {
        return previewTransitionsInstant();
    }

    private static ReheadedAnimationSettings loadFromDisk() {
        Path path = configPath();
        // If no config directory can be resolved, the disk is skipped entirely and the defaults
        // are used.
        if (path == null) {
            return defaults();
        }

        // Writes a defaults template first when no file exists, so the read below normally finds a
        // file listing every key.
        ensureTemplateExists(path);

        Properties properties = new Properties();
        // If the template write failed or the path is not a regular file, properties stays empty
        // and every value below falls back to its default.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException ex) {
                // A read failure is logged and not rethrown; any key that did not get loaded falls
                // back to its default below.
                ReheadedMod.LOGGER.warn("Unable to read animation settings from {}", path, ex);
            }
        }

        ReheadedAnimationSettings defaults = defaults();
        // The newer key wins whenever it is non-blank. For example, a blank
        // transformation_transition_mode with preview_transition_mode = " Instant_Pop " gives
        // "Instant_Pop" from firstNonBlank, which parse lowercases to instant_pop and maps to
        // INSTANT_POP. If neither key is set, the result is "", which matches no mode and yields
        // ANIMATED.
        PreviewTransitionMode transitionMode = PreviewTransitionMode.parse(
                firstNonBlank(
                        properties.getProperty(TRANSFORMATION_TRANSITION_MODE_KEY),
                        properties.getProperty(PREVIEW_TRANSITION_MODE_KEY)
                ),
                defaults.previewTransitionMode()
        );

        return new ReheadedAnimationSettings(
                transitionMode,
                parseBoolean(properties.getProperty(PREVIEW_TURN_ENABLED_KEY), defaults.previewTurnEnabled()),
                parseBoolean(properties.getProperty(PREVIEW_TIP_ENABLED_KEY), defaults.previewTipEnabled()),
                parseBoolean(properties.getProperty(PREVIEW_SPIN_ENABLED_KEY), defaults.previewSpinEnabled()),
                parseBoolean(properties.getProperty(PLACED_HEAD_ANIMATION_ENABLED_KEY), defaults.placedHeadAnimationEnabled()),
                parseBoolean(properties.getProperty(PLACED_HEAD_PARTICLES_ENABLED_KEY), defaults.placedHeadParticlesEnabled()),
                parseBoolean(properties.getProperty(PLACED_HEAD_SOUND_ENABLED_KEY), defaults.placedHeadSoundEnabled()),
                parseBoolean(properties.getProperty(THROWN_HEAD_ANIMATION_ENABLED_KEY), defaults.thrownHeadAnimationEnabled()),
                parseBoolean(properties.getProperty(THROWN_HEAD_PARTICLES_ENABLED_KEY), defaults.thrownHeadParticlesEnabled()),
                parseBoolean(properties.getProperty(THROWN_HEAD_SOUND_ENABLED_KEY), defaults.thrownHeadSoundEnabled())
        );
    }

    private static void writeToDisk(ReheadedAnimationSettings settings) {
        Path path = configPath();
        if (path == null) {
            return;
        }

        try {
            // Creates the reheaded folder on the first write; configPath always resolves two
            // levels below the config directory, so getParent() is not null.
            Files.createDirectories(path.getParent());
            Properties properties = new Properties();
            // Only the transformation key is written, using serializedName so that
            // PreviewTransitionMode.parse can read it back.
            properties.setProperty(TRANSFORMATION_TRANSITION_MODE_KEY, settings.transitionMode().serializedName());
            properties.setProperty(PREVIEW_TURN_ENABLED_KEY, Boolean.toString(settings.previewTurnEnabled()));
            properties.setProperty(PREVIEW_TIP_ENABLED_KEY, Boolean.toString(settings.previewTipEnabled()));
            properties.setProperty(PREVIEW_SPIN_ENABLED_KEY, Boolean.toString(settings.previewSpinEnabled()));
            properties.setProperty(PLACED_HEAD_ANIMATION_ENABLED_KEY, Boolean.toString(settings.placedHeadAnimationEnabled()));
            properties.setProperty(PLACED_HEAD_PARTICLES_ENABLED_KEY, Boolean.toString(settings.placedHeadParticlesEnabled()));
            properties.setProperty(PLACED_HEAD_SOUND_ENABLED_KEY, Boolean.toString(settings.placedHeadSoundEnabled()));
            properties.setProperty(THROWN_HEAD_ANIMATION_ENABLED_KEY, Boolean.toString(settings.thrownHeadAnimationEnabled()));
            properties.setProperty(THROWN_HEAD_PARTICLES_ENABLED_KEY, Boolean.toString(settings.thrownHeadParticlesEnabled()));
            properties.setProperty(THROWN_HEAD_SOUND_ENABLED_KEY, Boolean.toString(settings.thrownHeadSoundEnabled()));

            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // These header lines come before the output of Properties.store, which adds its
                // own date comment line after them because no comment text is passed.
                writer.write("# ReHeaded animation settings\n");
                writer.write("# transformation_transition_mode = animated | instant_pop\n");
                writer.write("# placed_head_* controls the placed skull swap effect, including sound\n");
                writer.write("# thrown_head_* controls the dropped-item swap effect, including sound\n");
                properties.store(writer, null);
            }
        } catch (IOException ex) {
            // Write failures are only logged. Callers get no signal, and save() has already
            // updated the cache by this point.
            ReheadedMod.LOGGER.warn("Unable to write animation settings to {}", path, ex);
        }
    }

    private static Path configPath() {
        // A null directory, or any runtime failure from the loader, yields null; loadFromDisk
        // treats that as "use defaults" and writeToDisk treats it as "skip".
        try {
            Path configDir = FabricLoader.getInstance().getConfigDir();
            if (configDir == null) {
                return null;
            }
            return configDir.resolve("reheaded").resolve(FILE_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void ensureTemplateExists(Path path) {
        // An existing file is never overwritten here, even an unreadable or malformed one; only a
        // missing path gets the template.
        if (path == null || Files.exists(path)) {
            return;
        }
        writeToDisk(defaults());
    }

    /**
     * Accepts only true or false, ignoring case and surrounding whitespace. For example, " TRUE "
     * gives true, while null, "yes", "1" and "" all return the fallback.
     */
    public static boolean parseBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        return fallback;
    }

    /**
     * Returns the first argument with non-whitespace content, trimmed. If there is none, it
     * returns "" rather than null, and parse treats that as unrecognised.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Each mode has a label for display and a lowercase name used as the file value; parse matches
     * only the lowercase name.
     */
    public enum PreviewTransitionMode {
        ANIMATED("Animated", "animated"),
        INSTANT_POP("Instant Pop", "instant_pop");

        private final String displayLabel;
        private final String serializedName;

        PreviewTransitionMode(String displayLabel, String serializedName) {
            this.displayLabel = displayLabel;
            this.serializedName = serializedName;
        }

        public String displayLabel() {
            return displayLabel;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Flips ANIMATED to INSTANT_POP and any other mode back to ANIMATED.
         */
        public PreviewTransitionMode next() {
            return this == ANIMATED ? INSTANT_POP : ANIMATED;
        }

        /**
         * Trims and lowercases before comparing, so " INSTANT_POP " matches instant_pop. A null or
         * unknown value returns fallback, which loadFromDisk sets to the default mode.
         */
        private static PreviewTransitionMode parse(String value, PreviewTransitionMode fallback) {
            if (value != null) {
                String normalized = value.trim().toLowerCase(Locale.ROOT);
                for (PreviewTransitionMode mode : values()) {
                    if (mode.serializedName.equals(normalized)) {
                        return mode;
                    }
                }
            }
            return fallback;
        }
    }

    /**
     * Starts from a copy of an existing snapshot, so callers only set the values they change. Each
     * setter returns the builder so calls can be chained.
     */
    public static final class Builder {
        private PreviewTransitionMode previewTransitionMode;
        private boolean previewTurnEnabled;
        private boolean previewTipEnabled;
        private boolean previewSpinEnabled;
        private boolean placedHeadAnimationEnabled;
        private boolean placedHeadParticlesEnabled;
        private boolean placedHeadSoundEnabled;
        private boolean thrownHeadAnimationEnabled;
        private boolean thrownHeadParticlesEnabled;
        private boolean thrownHeadSoundEnabled;

        private Builder(ReheadedAnimationSettings source) {
            this.previewTransitionMode = source.previewTransitionMode();
            this.previewTurnEnabled = source.previewTurnEnabled();
            this.previewTipEnabled = source.previewTipEnabled();
            this.previewSpinEnabled = source.previewSpinEnabled();
            this.placedHeadAnimationEnabled = source.placedHeadAnimationEnabled();
            this.placedHeadParticlesEnabled = source.placedHeadParticlesEnabled();
            this.placedHeadSoundEnabled = source.placedHeadSoundEnabled();
            this.thrownHeadAnimationEnabled = source.thrownHeadAnimationEnabled();
            this.thrownHeadParticlesEnabled = source.thrownHeadParticlesEnabled();
            this.thrownHeadSoundEnabled = source.thrownHeadSoundEnabled();
        }

        /**
         * Null is accepted here; the constructor turns it into ANIMATED when build() runs.
         */
        public Builder previewTransitionMode(PreviewTransitionMode value) {
            this.previewTransitionMode = value;
            return this;
        }

        public Builder transitionMode(PreviewTransitionMode value) {
            return previewTransitionMode(value);
        }

        public Builder previewTurnEnabled(boolean value) {
            this.previewTurnEnabled = value;
            return this;
        }

        public Builder previewTipEnabled(boolean value) {
            this.previewTipEnabled = value;
            return this;
        }

        public Builder previewSpinEnabled(boolean value) {
            this.previewSpinEnabled = value;
            return this;
        }

        public Builder placedHeadAnimationEnabled(boolean value) {
            this.placedHeadAnimationEnabled = value;
            return this;
        }

        public Builder placedHeadParticlesEnabled(boolean value) {
            this.placedHeadParticlesEnabled = value;
            return this;
        }

        public Builder placedHeadSoundEnabled(boolean value) {
            this.placedHeadSoundEnabled = value;
            return this;
        }

        public Builder thrownHeadAnimationEnabled(boolean value) {
            this.thrownHeadAnimationEnabled = value;
            return this;
        }

        public Builder thrownHeadParticlesEnabled(boolean value) {
            this.thrownHeadParticlesEnabled = value;
            return this;
        }

        public Builder thrownHeadSoundEnabled(boolean value) {
            this.thrownHeadSoundEnabled = value;
            return this;
        }

        /**
         * Each call creates a new, independent snapshot; the builder can be reused, and its source
         * instance is left unchanged.
         */
        public ReheadedAnimationSettings build() {
            return new ReheadedAnimationSettings(
                    previewTransitionMode,
                    previewTurnEnabled,
                    previewTipEnabled,
                    previewSpinEnabled,
                    placedHeadAnimationEnabled,
                    placedHeadParticlesEnabled,
                    placedHeadSoundEnabled,
                    thrownHeadAnimationEnabled,
                    thrownHeadParticlesEnabled,
                    thrownHeadSoundEnabled
            );
        }
    }
}
