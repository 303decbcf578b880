/*
 * Runs a timed particle-and-sound animation around a placed mob or player head while swapping it
 * for another head block. `start` checks its inputs, builds a pending effect (target state, a
 * one-item copy of the target stack, colour palettes derived from the source and target, the
 * head's shape and orientation) and either queues it or finishes it at once. `tick` must be called
 * once per server tick for each level: it advances every queued effect, plays stage sounds and
 * particles, tries the block swap from a fixed tick on, and completes and drops an effect when its
 * countdown ends. `flushWorld` and `flushAll` finish effects early, while `clearState` discards
 * them without touching the world. All particle positions come from a head-local frame (anchor
 * plus yaw) that `localPoint` turns into world coordinates.
 */
package com.talvolin.reheaded.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

public final class PlacedHeadSwapEffects {
    /**
     * Pending effects keyed first by dimension, then by block position, so each position in each
     * dimension has at most one running effect. Static and shared by every method, so it lives as
     * long as the class unless flushed or cleared.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, PendingPlacedHeadSwapEffect>> ACTIVE_EFFECTS = new HashMap<>();
    /**
     * Total animation length in ticks; `tick` derives elapsed time as this minus the effect's
     * remaining ticks, so elapsed runs from 0 to 59.
     */
    private static final int EFFECT_TICKS = 60;

    /**
     * Stage windows in elapsed ticks: stage 1 covers 0–11, stage 2 covers 12–27, stage 3 covers
     * 28–45, and stage 4 covers the remainder up to 59 (see `stageFor`).
     */
    private static final int STAGE_ONE_TICKS = 12;
    private static final int STAGE_TWO_TICKS = 16;
    private static final int STAGE_THREE_TICKS = 18;

    /**
     * The block swap is first attempted at elapsed tick 12 + 16 - 2 = 26, two ticks before stage 2
     * ends. The shield strength peaks at this tick and fades afterwards.
     */
    private static final int SWAP_TICK = STAGE_ONE_TICKS + STAGE_TWO_TICKS - 2;

    /**
     * Height of the particle anchor above the block's base, shared by floor and wall heads.
     */
    private static final double PARTICLE_CENTER_Y = 0.305D;
    /**
     * The shell is pushed outward from the head box by an amount between these two values, chosen
     * by the current shield strength.
     */
    private static final double SHELL_OUTSET_MIN = 0.006D;
    private static final double SHELL_OUTSET_MAX = 0.040D;

    /**
     * Half-extents of the shell box for ordinary heads; wall heads use a smaller box.
     */
    private static final double SIDE_HALF_WIDTH = 0.215D;
    private static final double WALL_HALF_WIDTH = 0.190D;
    private static final double SIDE_HALF_DEPTH = 0.215D;
    private static final double WALL_HALF_DEPTH = 0.160D;

    /**
     * The dragon shell box is much larger and extends equally in front of and behind the anchor.
     */
    private static final double DRAGON_HALF_WIDTH = 0.40D;
    private static final double DRAGON_FRONT_DEPTH = 0.72D;
    private static final double DRAGON_BACK_DEPTH = 0.72D;
    /**
     * Distance the dragon anchor is moved toward the head's front, so the shell centres on the
     * longer dragon head.
     */
    private static final double DRAGON_FORWARD_ANCHOR_SHIFT = 0.42D;

    /**
     * Dragon horn geometry in head-local units, used only by `sendDragonHornCaps`. The visual
     * scales shrink the raw half-extents, and the Y centres are measured from the block's base,
     * with the down shift subtracted from them.
     */
    private static final double DRAGON_HORN_CENTER_X = 0.1875D;
    private static final double DRAGON_HORN_CENTER_Z = -0.046875D;
    private static final double DRAGON_HORN_HALF_WIDTH = 0.046875D;
    private static final double DRAGON_HORN_HALF_DEPTH = 0.140625D;
    private static final double DRAGON_HORN_HALF_HEIGHT = 0.09375D;
    private static final double DRAGON_HORN_BACK_SHIFT = 0.46875D;
    private static final double DRAGON_HORN_DOWN_SHIFT = 0.34375D;
    private static final double DRAGON_HORN_VISUAL_WIDTH_SCALE = 0.82D;
    private static final double DRAGON_HORN_VISUAL_DEPTH_SCALE = 0.80D;
    private static final double DRAGON_HORN_VISUAL_HEIGHT_SCALE = 0.72D;
    private static final double DRAGON_HORN_CENTER_Y_FLOOR = 0.967916625D;
    private static final double DRAGON_HORN_CENTER_Y_WALL = 1.217916625D;

    /**
     * Piglin shell box half-extents and ear-line offsets. The ear X offsets are added to the shell
     * half-width: the outer line sits beyond it and the inner line sits just inside it.
     */
    private static final double PIGLIN_HALF_WIDTH = 0.39D;
    private static final double PIGLIN_HALF_DEPTH = 0.30D;
    private static final double PIGLIN_EAR_FRONT_Z = -0.21D;
    private static final double PIGLIN_EAR_BACK_Z = 0.21D;
    private static final double PIGLIN_EAR_OUTER_X_OFFSET = 0.035D;
    private static final double PIGLIN_EAR_INNER_X_OFFSET = -0.030D;

    private PlacedHeadSwapEffects() {
    }

    /**
     * Returns false and does nothing if any argument except `settings` is null, if either visual
     * stack is empty, or if an effect is already running at this position in this dimension.
     * Otherwise it returns true: either the effect is queued for `tick`, or the swap and the
     * completion burst happen immediately.
     */
    public static boolean start(
        ServerLevel level,
        BlockPos pos,
        BlockState sourceState,
        BlockState targetState,
        ItemStack sourceVisualStack,
        ItemStack targetVisualStack,
        HeadSelectionData headData,
        HeadTransformationSettings settings
    ) {
        if (
            level == null
                || pos == null
                || sourceState == null
                || targetState == null
                || sourceVisualStack == null
                || sourceVisualStack.isEmpty()
                || targetVisualStack == null
                || targetVisualStack.isEmpty()
                || headData == null
        ) {
            return false;
        }

        // A null settings object falls back to the defaults, so every later settings check can
        // call it directly.
        HeadTransformationSettings effectiveSettings = settings == null ? HeadTransformationSettings.defaults() : settings;

        // Positions are used as map keys, so an immutable copy keeps the key from changing if the
        // caller passes a mutable position.
        BlockPos immutablePos = pos.immutable();
        // The per-dimension map is created on first use. A second start at the same position is
        // rejected rather than restarting the running effect.
        Map<BlockPos, PendingPlacedHeadSwapEffect> worldEffects = ACTIVE_EFFECTS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        if (worldEffects.containsKey(immutablePos)) {
            return false;
        }

        PendingPlacedHeadSwapEffect effect = new PendingPlacedHeadSwapEffect(
            immutablePos,
            sourceState,
            targetState,
            singleItemCopy(targetVisualStack),
            buildSourcePalette(sourceState, sourceVisualStack),
            buildTargetPalette(headData),
            effectiveSettings
        );

        // The effect is animated only when transitions are not instant and placed-head animation
        // is enabled. The stage 1 opening sound plays here, because `currentStage` already starts
        // at 1 and `tick` only plays a stage start when the stage changes.
        if (!effectiveSettings.transitionsInstant() && effectiveSettings.placedHeadAnimationEnabled()) {
            worldEffects.put(immutablePos, effect);
            playStageStart(level, effect, 1);
            return true;
        }

        // In the instant case the effect is never stored: the block is swapped and the completion
        // particles and sounds play in the same call.
        completeEffect(level, effect);
        return true;
    }

    /**
     * Advances every effect of this level by one tick. For each effect it keeps this order: a
     * stage-change sound, a swap attempt, particles, ambient sounds, the countdown, and
     * completion. Completed effects are removed through the iterator, so the map can be modified
     * while it is being walked.
     */
    public static void tick(ServerLevel level) {
        Map<BlockPos, PendingPlacedHeadSwapEffect> worldEffects = ACTIVE_EFFECTS.get(level.dimension());
        if (worldEffects == null || worldEffects.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<BlockPos, PendingPlacedHeadSwapEffect>> iterator = worldEffects.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPlacedHeadSwapEffect effect = iterator.next().getValue();
            // The first tick after `start` sees remaining 60, so elapsed 0; the last sees
            // remaining 1, so elapsed 59.
            int elapsedTicks = EFFECT_TICKS - effect.remainingTicks;
            int stage = stageFor(elapsedTicks);

            // At most one stage start plays per tick. Stage 1's start is never replayed here
            // because the effect begins with `currentStage` set to 1.
            if (stage != effect.currentStage) {
                effect.currentStage = stage;
                playStageStart(level, effect, stage);
            }

            // Once elapsed reaches 26, the swap is retried every tick until `applyTargetBlock`
            // succeeds; the burst plays only on the successful tick. If the block was changed by
            // something else, the swap keeps failing and `swapped` stays false.
            if (!effect.swapped && elapsedTicks >= SWAP_TICK && applyTargetBlock(level, effect)) {
                effect.swapped = true;
                playSwapBurst(level, effect);
            }

            // Particles use the elapsed value from before the decrement, so they see the same
            // elapsed value as the stage and swap logic in this tick.
            playStageParticles(level, effect, elapsedTicks, stage);
            playAmbientSounds(level, effect, elapsedTicks, stage);
            effect.remainingTicks--;

            // After the tick with elapsed 59 the countdown reaches 0. `completeEffect` then calls
            // `applyTargetBlock` once more, so a swap that never succeeded gets one final attempt.
            if (effect.remainingTicks <= 0) {
                completeEffect(level, effect);
                iterator.remove();
            }
        }

        // The dimension's map is dropped once its last effect finishes, so later ticks for this
        // level return at the first check.
        if (worldEffects.isEmpty()) {
            ACTIVE_EFFECTS.remove(level.dimension());
        }
    }

    /**
     * Finishes every pending effect of this level at once: each gets the block swap and the
     * completion burst, skipping any remaining stages. The dimension's map is removed before the
     * loop runs, so effects are not completed twice.
     */
    public static void flushWorld(ServerLevel level) {
        if (level == null) {
            return;
        }

        Map<BlockPos, PendingPlacedHeadSwapEffect> worldEffects = ACTIVE_EFFECTS.remove(level.dimension());
        if (worldEffects == null || worldEffects.isEmpty()) {
            return;
        }

        for (PendingPlacedHeadSwapEffect effect : worldEffects.values()) {
            completeEffect(level, effect);
        }
    }

    /**
     * Runs `flushWorld` on every level of the server.
     */
    public static void flushAll(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.getAllLevels()) {
            flushWorld(level);
        }
    }

    /**
     * Drops all pending effects in all dimensions without swapping any block, so heads whose swap
     * has not yet happened keep their source state.
     */
    public static void clearState() {
        ACTIVE_EFFECTS.clear();
    }

    /**
     * Applies the target block and plays the closing burst. The burst plays even when
     * `applyTargetBlock` fails, for example when the head was broken during the animation. The
     * particles include one dust cloud per target palette colour, four in total.
     */
    private static void completeEffect(ServerLevel level, PendingPlacedHeadSwapEffect effect) {
        applyTargetBlock(level, effect);

        Vec3 anchorPos = effect.anchor();
        double x = anchorPos.x();
        double y = anchorPos.y();
        double z = anchorPos.z();

        if (effect.settings.placedHeadParticlesEnabled()) {
            level.sendParticles(ParticleTypes.GLOW, x, y + 0.05D, z, 10, 0.06D, 0.04D, 0.06D, 0.0D);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y + 0.04D, z, 8, 0.07D, 0.04D, 0.07D, 0.01D);
            for (int index = 0; index < effect.targetPalette.length; index++) {
                level.sendParticles(
                    new DustParticleOptions(effect.targetPalette[index], 1.18F),
                    x,
                    y + 0.05D,
                    z,
                    8,
                    0.06D,
                    0.04D,
                    0.06D,
                    0.01D
                );
            }
        }

        if (effect.settings.placedHeadSoundEnabled()) {
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.18F, 1.64F);
            level.playSound(null, x, y, z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.12F, 1.0F);
        }
    }

    /**
     * Returns true only when the block at the position is the target state (already, or after
     * being set from the source state) and has a skull block entity. On success, the target
     * stack's components are copied onto that entity.
     */
    private static boolean applyTargetBlock(ServerLevel level, PendingPlacedHeadSwapEffect effect) {
        BlockState liveState = level.getBlockState(effect.targetPos);
        // setBlock is skipped when the block already has the target state, so the retries and the
        // final call in completeEffect do not set it again. Only the source head is replaced: a
        // block broken or changed meanwhile is left as it is. Flag 3 notifies neighbours and sends
        // the change to clients. A false from setBlock, or a missing skull block entity, reports
        // failure so the caller can retry.
        if (!liveState.equals(effect.targetState)
            && (!liveState.equals(effect.sourceState) || !level.setBlock(effect.targetPos, effect.targetState, 3))) {
            return false;
        }

        // The block-entity check runs even when the state was already the target, so a repeat call
        // from `completeEffect` still reapplies the components to the skull.
        if (!(level.getBlockEntity(effect.targetPos) instanceof SkullBlockEntity skull)) {
            return false;
        }

        skull.applyComponentsFromItemStack(effect.targetVisualStack);
        skull.setChanged();
        // The old state passed here is the state read before any `setBlock`. Clients are told of
        // the change after the components are applied, so they redraw the head with its new look.
        level.sendBlockUpdated(effect.targetPos, liveState, effect.targetState, 3);
        return true;
    }

    /**
     * Plays the one-off sounds for entering a stage, rising in pitch from stage 1 to stage 4. Any
     * other stage number plays nothing.
     */
    private static void playStageStart(ServerLevel level, PendingPlacedHeadSwapEffect effect, int stage) {
        if (!effect.settings.placedHeadSoundEnabled()) {
            return;
        }

        Vec3 anchorPos = effect.anchor();
        double x = anchorPos.x();
        double y = anchorPos.y();
        double z = anchorPos.z();

        switch (stage) {
            case 1 -> {
                level.playSound(null, x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.05F, 0.92F);
                level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.04F, 1.18F);
            }
            case 2 -> {
                level.playSound(null, x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.06F, 0.98F);
                level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.05F, 1.28F);
            }
            case 3 -> level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.06F, 1.40F);
            case 4 -> level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.05F, 1.54F);
        }
    }

    /**
     * Marks the successful swap with a louder chime and a burst of glow and enchant particles.
     * Sound and particles are switched independently by the settings.
     */
    private static void playSwapBurst(ServerLevel level, PendingPlacedHeadSwapEffect effect) {
        Vec3 anchorPos = effect.anchor();
        double x = anchorPos.x();
        double y = anchorPos.y();
        double z = anchorPos.z();

        if (effect.settings.placedHeadSoundEnabled()) {
            level.playSound(null, x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.07F, 1.02F);
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.10F, 1.58F);
        }

        if (effect.settings.placedHeadParticlesEnabled()) {
            level.sendParticles(ParticleTypes.GLOW, x, y + 0.05D, z, 12, 0.07D, 0.05D, 0.07D, 0.0D);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y + 0.05D, z, 10, 0.08D, 0.05D, 0.08D, 0.01D);
        }
    }

    /**
     * Plays quiet repeating sounds, at most one per tick. Each stage has its own interval, counted
     * on the total elapsed ticks. In stage 1 (elapsed 0 and 10) the pitch rises with time: 0.96 at
     * tick 0 and 1.01 at tick 10.
     */
    private static void playAmbientSounds(ServerLevel level, PendingPlacedHeadSwapEffect effect, int elapsedTicks, int stage) {
        if (!effect.settings.placedHeadSoundEnabled()) {
            return;
        }

        Vec3 anchorPos = effect.anchor();
        double x = anchorPos.x();
        double y = anchorPos.y();
        double z = anchorPos.z();

        if (stage == 1 && elapsedTicks % 10 == 0) {
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.020F, 0.96F + elapsedTicks * 0.005F);
        }
        if (stage == 2 && elapsedTicks % 8 == 0) {
            level.playSound(null, x, y, z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.025F, 0.98F);
        }
        if (stage == 3 && elapsedTicks % 9 == 0) {
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.025F, 1.24F);
        }
        if (stage == 4 && elapsedTicks % 10 == 0) {
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.020F, 1.46F);
        }
    }

    /**
     * Chooses particle counts and sizes per stage and calls the shape emitters. The shield
     * strength scales the shell outset and gates the accent emitters. The profile-specific
     * emitters return early for profiles they do not handle, so calling all of them for every head
     * is harmless.
     */
    private static void playStageParticles(ServerLevel level, PendingPlacedHeadSwapEffect effect, int elapsedTicks, int stage) {
        if (!effect.settings.placedHeadParticlesEnabled()) {
            return;
        }

        double shieldStrength = shieldStrength(elapsedTicks);
        double revealProgress = revealProgress(elapsedTicks);
        // Before the swap, the shell uses the colours blended from the source and target palettes;
        // once `swapped` is set, it uses the pure target colours. Stage 4 always uses the target
        // palette, even if the swap failed.
        int[] palette = effect.swapped ? effect.targetPalette : effect.mixedPalette;
        // Dragon heads get extra shell, perimeter and glow particles to cover their larger box.
        // For every other profile these extras are zero.
        int dragonShellCount = effect.profile == ShieldProfile.DRAGON ? 12 : 0;
        int dragonPerimeterCount = effect.profile == ShieldProfile.DRAGON ? 4 : 0;
        int dragonGlowCount = effect.profile == ShieldProfile.DRAGON ? 3 : 0;

        switch (stage) {
            case 1 -> {
                sendShieldShell(level, effect, elapsedTicks, shieldStrength, palette, 20 + dragonShellCount, 0.82F);
                sendShieldRings(level, effect, elapsedTicks, shieldStrength, palette, 2, 10 + dragonPerimeterCount, 0.76F);
                sendProfileAccents(level, effect, shieldStrength, palette, 6, 0.78F);
                sendDragonMaskCloud(level, effect, elapsedTicks, shieldStrength, palette, 1, 4, 0.80F);
                sendDragonHornCaps(level, effect, shieldStrength, palette, 2, 0.82F);
                sendDragonFaceVeil(level, effect, shieldStrength, palette, 3, 3, 0.82F);
                // Only stage 1 places dust at the four bottom corners, already in the target
                // colours.
                sendSoftCorners(level, effect, effect.targetPalette, 1);
            }
            case 2 -> {
                sendShieldShell(level, effect, elapsedTicks, shieldStrength, palette, 44 + dragonShellCount, 1.02F);
                sendShieldRings(level, effect, elapsedTicks, shieldStrength, palette, 4, 14 + dragonPerimeterCount, 0.92F);
                sendProfileAccents(level, effect, shieldStrength, palette, 12, 0.90F);
                sendDragonMaskCloud(level, effect, elapsedTicks, shieldStrength, palette, 2, 6, 0.88F);
                sendDragonHornCaps(level, effect, shieldStrength, palette, 4, 0.94F);
                sendDragonFaceVeil(level, effect, shieldStrength, palette, 5, 4, 0.94F);
                sendShieldGlow(level, effect, palette, 12 + dragonGlowCount);
            }
            case 3 -> {
                // Stage 3 thins the shell as the reveal grows: at reveal 0 the shell gets 40
                // particles, at reveal 0.5 it gets 40 - 9 = 31, and the floors of 16 shell
                // particles and 8 particles per ring stop it from vanishing. The accents and
                // dragon layers fade by different fractions of the reveal.
                int shellCount = 40 - (int) Math.round(revealProgress * 18.0D);
                int ringCount = 14 - (int) Math.round(revealProgress * 6.0D);
                sendShieldShell(level, effect, elapsedTicks, shieldStrength, palette, Math.max(16, shellCount) + dragonShellCount, 0.96F);
                sendShieldRings(level, effect, elapsedTicks, shieldStrength, palette, 3, Math.max(8, ringCount) + dragonPerimeterCount, 0.86F);
                sendProfileAccents(level, effect, shieldStrength * (1.0D - revealProgress), palette, 8, 0.82F);
                sendDragonMaskCloud(level, effect, elapsedTicks, shieldStrength * (1.0D - revealProgress * 0.35D), palette, 2, 5, 0.84F);
                sendDragonHornCaps(level, effect, shieldStrength * (1.0D - revealProgress * 0.25D), palette, 3, 0.88F);
                sendDragonFaceVeil(level, effect, shieldStrength * (1.0D - revealProgress * 0.45D), palette, 4, 3, 0.88F);
                sendShieldGlow(level, effect, palette, Math.max(4, 10 - (int) Math.round(revealProgress * 6.0D)) + dragonGlowCount);
            }
            case 4 -> {
                // Stage 4 trims the dragon extras: 12 - 4 = 8 shell, 4 - 2 = 2 perimeter and 3 - 1
                // = 2 glow particles. `Math.max` keeps the extras at zero for other profiles.
                sendShieldShell(level, effect, elapsedTicks, shieldStrength, effect.targetPalette, 12 + Math.max(0, dragonShellCount - 4), 0.72F);
                sendShieldRings(level, effect, elapsedTicks, shieldStrength, effect.targetPalette, 1, 8 + Math.max(0, dragonPerimeterCount - 2), 0.70F);
                sendDragonMaskCloud(level, effect, elapsedTicks, shieldStrength, effect.targetPalette, 1, 3, 0.72F);
                sendDragonHornCaps(level, effect, shieldStrength, effect.targetPalette, 2, 0.74F);
                sendDragonFaceVeil(level, effect, shieldStrength, effect.targetPalette, 3, 2, 0.74F);
                sendShieldGlow(level, effect, effect.targetPalette, 4 + Math.max(0, dragonGlowCount - 1));
            }
            default -> {
            }
        }
    }

    /**
     * Puts a small dust cloud at each of the four bottom corners of the shell box. The colours are
     * taken from the palette in order, wrapping round if the palette is shorter than four.
     */
    private static void sendSoftCorners(ServerLevel level, PendingPlacedHeadSwapEffect effect, int[] palette, int particleCount) {
        double yCorner = headBaseY(effect) + 0.02D;
        double[][] corners = new double[][]{
            {-1.0D, -1.0D},
            {-1.0D, 1.0D},
            {1.0D, -1.0D},
            {1.0D, 1.0D}
        };
        for (int index = 0; index < corners.length; index++) {
            // Signs of -1 on Z pick the front depth and +1 pick the back depth, with X mirrored
            // the same way.
            Vec3 cornerPos = cornerPoint(effect, corners[index][0], corners[index][1], yCorner, 0.018D);
            int color = palette[index % palette.length];
            level.sendParticles(
                new DustParticleOptions(color, 0.78F),
                cornerPos.x(),
                cornerPos.y(),
                cornerPos.z(),
                particleCount,
                0.004D,
                0.010D,
                0.004D,
                0.010D
            );
        }
    }

    /**
     * Scatters single dust particles over five faces of the shell box: the top, front, back, left
     * and right (there is no bottom face). Every third particle also gets a glow particle at the
     * same spot.
     */
    private static void sendShieldShell(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        int elapsedTicks,
        double shieldStrength,
        int[] palette,
        int particleCount,
        float dustSize
    ) {
        // `faceFraction` steps evenly through the five faces from a per-effect phase that drifts
        // with time. For example, 20 particles give four per face, and the whole pattern slowly
        // rotates from face to face.
        double perimeterPhase = phaseOffsetFraction(effect, 0.045D);
        double outset = lerp(SHELL_OUTSET_MIN, SHELL_OUTSET_MAX, shieldStrength);

        for (int index = 0; index < particleCount; index++) {
            double faceFraction = perimeterPhase + index / (double) particleCount;
            // `u` and `v` pick the position within a face. The irrational multipliers spread
            // successive indices across [0, 1) without repeating, and the small time terms make
            // the points drift each tick.
            double u = positiveFraction(index * 0.61803398875D + elapsedTicks * 0.013D);
            double v = positiveFraction(index * 0.41421356237D + elapsedTicks * 0.009D);
            Vec3 particlePos = shieldSurfacePoint(effect, faceFraction, u, v, outset);
            int color = palette[index % palette.length];
            level.sendParticles(
                new DustParticleOptions(color, dustSize),
                particlePos.x(),
                particlePos.y(),
                particlePos.z(),
                1,
                0.002D,
                0.004D,
                0.002D,
                0.0D
            );

            if (index % 3 == 0) {
                level.sendParticles(
                    ParticleTypes.GLOW,
                    particlePos.x(),
                    particlePos.y(),
                    particlePos.z(),
                    1,
                    0.002D,
                    0.003D,
                    0.002D,
                    0.0D
                );
            }
        }
    }

    /**
     * Draws horizontal rings around the four sides of the shell box at evenly spaced heights. Each
     * ring gets `particlesPerRing` points spread evenly around the perimeter.
     */
    private static void sendShieldRings(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        int elapsedTicks,
        double shieldStrength,
        int[] palette,
        int ringCount,
        int particlesPerRing,
        float dustSize
    ) {
        double phase = phaseOffsetFraction(effect, 0.060D);
        double outset = lerp(SHELL_OUTSET_MIN, SHELL_OUTSET_MAX, shieldStrength);
        double bottomY = headBaseY(effect) + 0.03D;
        double topY = headTopY(effect) - 0.02D;

        for (int ring = 0; ring < ringCount; ring++) {
            // `(ring + 1) / (ringCount + 1)` leaves out both the bottom and top edges. For
            // example, 2 rings sit at 1/3 and 2/3 of the height.
            double ringFraction = (ring + 1) / (double) (ringCount + 1);
            double y = lerp(bottomY, topY, ringFraction);
            for (int index = 0; index < particlesPerRing; index++) {
                double perimeterFraction = phase + index / (double) particlesPerRing;
                Vec3 ringPos = sidePerimeterPoint(effect, perimeterFraction, y, outset);
                // Adding the ring number to the index shifts the colour sequence from ring to
                // ring, so colours do not line up vertically.
                int color = palette[(ring + index) % palette.length];
                level.sendParticles(
                    new DustParticleOptions(color, dustSize),
                    ringPos.x(),
                    ringPos.y(),
                    ringPos.z(),
                    1,
                    0.001D,
                    0.003D,
                    0.001D,
                    0.0D
                );
            }
        }
    }

    /**
     * Places one ring of glow particles at a single height. That height moves with the phase,
     * between just above the base and just below the top of the head. Dust in palette colours is
     * added only at even indices.
     */
    private static void sendShieldGlow(ServerLevel level, PendingPlacedHeadSwapEffect effect, int[] palette, int particleCount) {
        double phase = phaseOffsetFraction(effect, 0.030D);
        // The height uses 0.6 of the phase (then wrapped), so the glow ring moves up and down at a
        // different rate from its rotation around the head.
        double glowY = lerp(headBaseY(effect) + 0.05D, headTopY(effect) - 0.03D, positiveFraction(phase * 0.6D));

        for (int index = 0; index < particleCount; index++) {
            double perimeterFraction = phase + index / (double) particleCount;
            Vec3 glowPos = sidePerimeterPoint(effect, perimeterFraction, glowY, SHELL_OUTSET_MAX * 0.7D);
            level.sendParticles(ParticleTypes.GLOW, glowPos.x(), glowPos.y(), glowPos.z(), 1, 0.001D, 0.002D, 0.001D, 0.0D);
            if (index % 2 == 0) {
                int color = palette[index % palette.length];
                level.sendParticles(
                    new DustParticleOptions(color, 0.74F),
                    glowPos.x(),
                    glowPos.y(),
                    glowPos.z(),
                    1,
                    0.001D,
                    0.002D,
                    0.001D,
                    0.0D
                );
            }
        }
    }

    /**
     * Sends the extra shapes for dragon and piglin heads. Nothing is sent for standard heads, or
     * once the shield strength is 0.05 or less. The strength is clamped before it picks the
     * outset.
     */
    private static void sendProfileAccents(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double shieldStrength,
        int[] palette,
        int particleCount,
        float dustSize
    ) {
        if (shieldStrength <= 0.05D || effect.profile == ShieldProfile.STANDARD) {
            return;
        }

        double outset = lerp(SHELL_OUTSET_MIN, SHELL_OUTSET_MAX, clamp(shieldStrength));
        switch (effect.profile) {
            case DRAGON -> sendDragonAccents(level, effect, outset, palette, particleCount, dustSize);
            case PIGLIN -> sendPiglinAccents(level, effect, outset, palette, particleCount, dustSize);
            default -> {
            }
        }
    }

    /**
     * Draws two short slanted lines near the top at x = ±0.10, plus a horizontal crest line across
     * the front face. `spawnAccentDust` pushes each point outward by the outset along the signs of
     * its X and Z coordinates.
     */
    private static void sendDragonAccents(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double outset,
        int[] palette,
        int particleCount,
        float dustSize
    ) {
        double hornBaseY = headBaseY(effect) + 0.12D;
        double hornTopY = headTopY(effect) + 0.04D;
        // At least 2 points per slanted line, so `progress` reaches both ends. For example, a
        // count of 12 gives 6 points per line, at progress 0, 0.2, 0.4, 0.6, 0.8 and 1.
        int hornParticleCount = Math.max(2, particleCount / 2);

        for (int index = 0; index < hornParticleCount; index++) {
            double progress = hornParticleCount == 1 ? 0.0D : index / (double) (hornParticleCount - 1);
            double y = lerp(hornTopY - 0.06D, hornTopY, progress);
            double z = lerp(-0.08D, 0.06D, progress);
            spawnAccentDust(level, effect, -0.10D, y, z, outset, palette[index % palette.length], dustSize);
            spawnAccentDust(level, effect, 0.10D, y, z, outset, palette[(index + 1) % palette.length], dustSize);
        }

        for (int index = 0; index < particleCount; index++) {
            double crestProgress = particleCount == 1 ? 0.0D : index / (double) (particleCount - 1);
            double crestX = lerp(-0.055D, 0.055D, crestProgress);
            double crestY = lerp(hornBaseY, hornTopY - 0.10D, 0.5D + crestProgress * 0.2D);
            // The crest is already placed in front of the shell face plus the outset, so it passes
            // 0 as the accent outset to avoid pushing it twice.
            spawnAccentDust(level, effect, crestX, crestY, -(shellFrontDepth(effect) + outset + 0.03D), 0.0D, palette[index % palette.length], dustSize);
        }
    }

    /**
     * Lays a rows × columns grid of dust and glow particles just in front of the dragon shell's
     * front face. Rows go from base to top, get wider as they rise, and stand further forward as
     * they rise.
     */
    private static void sendDragonFaceVeil(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double shieldStrength,
        int[] palette,
        int rows,
        int columns,
        float dustSize
    ) {
        if (shieldStrength <= 0.05D || effect.profile != ShieldProfile.DRAGON) {
            return;
        }

        // The veil's outset can reach 0.06, more than the shell's own maximum of 0.04, so the veil
        // stays in front of the shell.
        double outset = lerp(SHELL_OUTSET_MIN, 0.06D, clamp(shieldStrength));
        double faceZ = -(shellFrontDepth(effect) + outset);
        double headBaseY = headBaseY(effect) + 0.06D;
        double headTopY = headTopY(effect) - 0.06D;

        for (int row = 0; row < rows; row++) {
            // A single row or column is centred at progress 0.5, which also avoids dividing by
            // zero.
            double rowProgress = rows == 1 ? 0.5D : row / (double) (rows - 1);
            double y = lerp(headBaseY, headTopY, rowProgress);
            // The row half-span grows from 0.62 to 0.88 of the shell half-width. For the dragon's
            // 0.40 half-width that is 0.248 at the bottom row and 0.352 at the top row.
            double halfSpan = lerp(shellHalfWidth(effect) * 0.62D, shellHalfWidth(effect) * 0.88D, rowProgress);
            double zOffset = faceZ - lerp(0.02D, 0.06D, smootherStep(rowProgress));

            for (int column = 0; column < columns; column++) {
                double columnProgress = columns == 1 ? 0.5D : column / (double) (columns - 1);
                double x = lerp(-halfSpan, halfSpan, columnProgress);
                // centerBulge is 1 for the middle column and 0 at the edges, pushing the centre of
                // the veil up to 0.02 further forward.
                double centerBulge = 1.0D - Math.abs((columnProgress * 2.0D) - 1.0D);
                Vec3 veilPos = localPoint(effect, x, y, zOffset - centerBulge * 0.02D);
                int color = palette[(row + column) % palette.length];
                level.sendParticles(
                    new DustParticleOptions(color, dustSize),
                    veilPos.x(),
                    veilPos.y(),
                    veilPos.z(),
                    1,
                    0.002D,
                    0.003D,
                    0.002D,
                    0.0D
                );
                level.sendParticles(
                    ParticleTypes.GLOW,
                    veilPos.x(),
                    veilPos.y(),
                    veilPos.z(),
                    1,
                    0.001D,
                    0.002D,
                    0.001D,
                    0.0D
                );
            }
        }
    }

    /**
     * Marks both dragon horns with dust and glow points. For each side it draws `depthSlices`
     * points rising from back to front, along an outer line, an inner line and a ridge, then adds
     * six fixed points at the tip and at the centre height. The horns are placed from fixed
     * constants, not from the head's shell size.
     */
    private static void sendDragonHornCaps(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double shieldStrength,
        int[] palette,
        int depthSlices,
        float dustSize
    ) {
        if (shieldStrength <= 0.05D || effect.profile != ShieldProfile.DRAGON) {
            return;
        }

        // Horn caps use a far smaller outset than the shell, between 0.003 and 0.01, so they hug
        // the horns.
        double outset = lerp(SHELL_OUTSET_MIN * 0.5D, SHELL_OUTSET_MAX * 0.25D, clamp(shieldStrength));
        // Horn half extents scaled to the visible horn size
        double hornHalfWidth = DRAGON_HORN_HALF_WIDTH * DRAGON_HORN_VISUAL_WIDTH_SCALE;
        double hornHalfDepth = DRAGON_HORN_HALF_DEPTH * DRAGON_HORN_VISUAL_DEPTH_SCALE;
        double hornHalfHeight = DRAGON_HORN_HALF_HEIGHT * DRAGON_HORN_VISUAL_HEIGHT_SCALE;
        // For a floor dragon head the horn centre lies 0.967916625 - 0.34375 = 0.624166625 above
        // the block base. Wall heads sit 0.25 higher.
        double centerY = effect.targetPos.getY() + (effect.wallMounted ? DRAGON_HORN_CENTER_Y_WALL : DRAGON_HORN_CENTER_Y_FLOOR) - DRAGON_HORN_DOWN_SHIFT;
        double topY = centerY + hornHalfHeight;
        double bottomY = centerY - hornHalfHeight;
        double tipY = topY - 0.12D;
        // The horn centre is at 0.46875 - 0.046875 = 0.421875 local Z, which is behind the anchor,
        // since local negative Z is the head's front. This almost cancels the 0.42 forward shift
        // of the dragon anchor.
        double localCenterZ = DRAGON_HORN_BACK_SHIFT + DRAGON_HORN_CENTER_Z;
        double baseZ = localCenterZ - hornHalfDepth - outset * 0.10D;
        double bluntTipZ = localCenterZ + hornHalfDepth + outset * 0.35D;
        double midZ = localCenterZ + hornHalfDepth * 0.02D;
        double outerTipZ = localCenterZ + hornHalfDepth + outset * 0.28D;

        double[] sides = new double[]{-1.0D, 1.0D};
        for (double side : sides) {
            double centerX = side * DRAGON_HORN_CENTER_X;
            // The outer line is pushed outward with 0.45 of the outset and the inner line inward
            // with 0.10 of it, mirrored by `side` so that both horns spread away from the head's
            // centre line.
            double outerX = centerX + side * (hornHalfWidth + outset * 0.45D);
            double innerX = centerX - side * (hornHalfWidth + outset * 0.10D);
            double backZ = localCenterZ - hornHalfDepth;
            double frontZ = localCenterZ + hornHalfDepth;

            for (int slice = 0; slice < depthSlices; slice++) {
                double depthProgress = depthSlices == 1 ? 0.5D : slice / (double) (depthSlices - 1);
                double sliceY = lerp(bottomY + 0.004D, tipY - outset * 0.10D, depthProgress);
                double localZ = lerp(backZ, frontZ, depthProgress);
                double ridgeZ = lerp(midZ, outerTipZ, depthProgress);

                spawnLocalDust(level, effect, outerX, sliceY, localZ, palette[(slice + (side > 0.0D ? 1 : 0)) % palette.length], dustSize);
                // The last slice leaves out the inner point, so each inner line has one point
                // fewer than its outer line.
                if (slice < depthSlices - 1) {
                    spawnLocalDust(level, effect, innerX, sliceY, localZ, palette[(slice + 2) % palette.length], dustSize * 0.90F);
                }
                // Ridge points run along the tip height from just in front of the horn centre out
                // to the outer tip.
                spawnLocalDust(level, effect, centerX, tipY, ridgeZ, palette[(slice + 3) % palette.length], dustSize);
            }

            spawnLocalDust(level, effect, outerX, tipY, midZ, palette[(side > 0.0D ? 2 : 0) % palette.length], dustSize);
            spawnLocalDust(level, effect, outerX, tipY, bluntTipZ, palette[(side > 0.0D ? 3 : 1) % palette.length], dustSize);
            spawnLocalDust(level, effect, innerX, tipY, localCenterZ + hornHalfDepth * 0.10D, palette[(side > 0.0D ? 0 : 2) % palette.length], dustSize * 0.92F);
            spawnLocalDust(level, effect, centerX, tipY, localCenterZ + hornHalfDepth * 0.16D, palette[(side > 0.0D ? 1 : 3) % palette.length], dustSize);
            spawnLocalDust(level, effect, centerX, centerY, baseZ, palette[(side > 0.0D ? 2 : 1) % palette.length], dustSize * 0.90F);
            spawnLocalDust(level, effect, centerX, centerY, bluntTipZ, palette[(side > 0.0D ? 3 : 0) % palette.length], dustSize * 0.90F);
        }
    }

    /**
     * Fills the dragon shell with stacked elliptical rings whose radii grow with the shield
     * strength, from 0.24 × 0.432 to 0.44 × 0.78. Each point's radius is scaled by a jitter
     * factor, so the rings look like a cloud, and the whole cloud turns over time.
     */
    private static void sendDragonMaskCloud(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        int elapsedTicks,
        double shieldStrength,
        int[] palette,
        int ringCount,
        int particlesPerRing,
        float dustSize
    ) {
        if (shieldStrength <= 0.05D || effect.profile != ShieldProfile.DRAGON) {
            return;
        }

        double phase = phaseOffsetFraction(effect, 0.028D) + elapsedTicks * 0.011D;
        double clampedStrength = clamp(shieldStrength);
        double bottomY = headBaseY(effect) + 0.06D;
        double topY = headTopY(effect) - 0.04D;
        double baseRadiusX = lerp(0.24D, 0.44D, clampedStrength);
        double baseRadiusZ = lerp(0.432D, 0.78D, clampedStrength);

        for (int ring = 0; ring < ringCount; ring++) {
            double ringProgress = ringCount == 1 ? 0.5D : ring / (double) (ringCount - 1);
            double y = lerp(bottomY, topY, ringProgress);
            // The sine envelope makes middle rings widest and end rings narrower. With 2 rings the
            // progress values are 0 and 1, so both rings use the smaller factors, 0.66 and 0.72. A
            // single ring sits at progress 0.5 with full radius.
            double envelope = Math.sin(ringProgress * Math.PI);
            double radiusX = baseRadiusX * lerp(0.66D, 1.0D, envelope);
            double radiusZ = baseRadiusZ * lerp(0.72D, 1.0D, envelope);

            for (int index = 0; index < particlesPerRing; index++) {
                // Each ring is rotated by a further 0.17 turn per ring, so points in stacked rings
                // do not line up vertically.
                double theta = (phase + index / (double) particlesPerRing + ring * 0.17D) * Math.PI * 2.0D;
                // The jitter keeps every point between 24% and 100% of the ring radius, so some
                // points fill the inside of the ellipse.
                double radialJitter = lerp(0.24D, 1.0D, positiveFraction(index * 0.61803398875D + elapsedTicks * 0.017D + ring * 0.11D));
                double localX = Math.cos(theta) * radiusX * radialJitter;
                double localZ = Math.sin(theta) * radiusZ * radialJitter;
                Vec3 cloudPos = localPoint(effect, localX, y, localZ);
                int color = palette[(ring + index) % palette.length];
                level.sendParticles(
                    new DustParticleOptions(color, dustSize),
                    cloudPos.x(),
                    cloudPos.y(),
                    cloudPos.z(),
                    1,
                    0.003D,
                    0.004D,
                    0.003D,
                    0.0D
                );

                if ((index + ring) % 3 == 0) {
                    level.sendParticles(
                        ParticleTypes.GLOW,
                        cloudPos.x(),
                        cloudPos.y(),
                        cloudPos.z(),
                        1,
                        0.001D,
                        0.002D,
                        0.001D,
                        0.0D
                    );
                }
            }
        }
    }

    /**
     * Draws an ear line on each side of a piglin head. Each line slants from ear-base height at
     * the front to the head top at the back. Four extra points mark the corners of each ear.
     */
    private static void sendPiglinAccents(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double outset,
        int[] palette,
        int particleCount,
        float dustSize
    ) {
        double headTopY = headTopY(effect);
        // Wall-mounted piglin ears start higher, at 0.13 above the head base instead of 0.09.
        double earBaseY = headBaseY(effect) + (effect.wallMounted ? 0.13D : 0.09D);
        double outerX = PIGLIN_HALF_WIDTH + PIGLIN_EAR_OUTER_X_OFFSET + outset * 0.35D;
        double innerX = PIGLIN_HALF_WIDTH + PIGLIN_EAR_INNER_X_OFFSET + outset * 0.10D;
        // At least 3 points per ear line. For example, a count of 6 gives 3 points, and a count of
        // 12 gives 6.
        int earSpineCount = Math.max(3, particleCount / 2);

        for (double side : new double[]{-1.0D, 1.0D}) {
            for (int index = 0; index < earSpineCount; index++) {
                double progress = earSpineCount == 1 ? 0.0D : index / (double) (earSpineCount - 1);
                double y = lerp(earBaseY, headTopY, progress);
                // Front Z is negative and back Z positive, so the ear line slants from the front
                // low point to the back high point.
                double localZ = lerp(PIGLIN_EAR_FRONT_Z, PIGLIN_EAR_BACK_Z, progress);
                int color = palette[(index + (side > 0.0D ? 1 : 0)) % palette.length];
                spawnLocalDust(level, effect, side * outerX, y, localZ, color, dustSize);
                int innerColor = palette[(index + 2) % palette.length];
                if (index < earSpineCount - 1) {
                    spawnLocalDust(level, effect, side * innerX, y, localZ, innerColor, dustSize * 0.92F);
                }
            }

            spawnLocalDust(
                level,
                effect,
                side * outerX,
                headTopY,
                PIGLIN_EAR_FRONT_Z,
                palette[(side > 0.0D ? 2 : 0) % palette.length],
                dustSize
            );
            spawnLocalDust(
                level,
                effect,
                side * outerX,
                headTopY,
                PIGLIN_EAR_BACK_Z,
                palette[(side > 0.0D ? 3 : 1) % palette.length],
                dustSize
            );
            spawnLocalDust(
                level,
                effect,
                side * outerX,
                earBaseY,
                PIGLIN_EAR_FRONT_Z,
                palette[(side > 0.0D ? 1 : 3) % palette.length],
                dustSize * 0.92F
            );
            spawnLocalDust(
                level,
                effect,
                side * outerX,
                earBaseY,
                PIGLIN_EAR_BACK_Z,
                palette[(side > 0.0D ? 0 : 2) % palette.length],
                dustSize * 0.92F
            );
        }
    }

    /**
     * Emits one dust particle and one glow particle at a head-local point pushed outward by
     * `outset` along the signs of its X and Z. A coordinate of exactly zero is not moved, because
     * `Math.signum(0)` is zero.
     */
    private static void spawnAccentDust(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double localX,
        double localY,
        double localZ,
        double outset,
        int color,
        float dustSize
    ) {
        Vec3 accentPos = localPoint(
            effect,
            localX + Math.signum(localX) * outset,
            localY,
            localZ + Math.signum(localZ) * outset
        );
        level.sendParticles(
            new DustParticleOptions(color, dustSize),
            accentPos.x(),
            accentPos.y(),
            accentPos.z(),
            1,
            0.002D,
            0.003D,
            0.002D,
            0.0D
        );
        level.sendParticles(
            ParticleTypes.GLOW,
            accentPos.x(),
            accentPos.y(),
            accentPos.z(),
            1,
            0.001D,
            0.002D,
            0.001D,
            0.0D
        );
    }

    /**
     * Emits one dust particle and one glow particle at a head-local point, with no outset.
     */
    private static void spawnLocalDust(
        ServerLevel level,
        PendingPlacedHeadSwapEffect effect,
        double localX,
        double localY,
        double localZ,
        int color,
        float dustSize
    ) {
        Vec3 particlePos = localPoint(effect, localX, localY, localZ);
        level.sendParticles(
            new DustParticleOptions(color, dustSize),
            particlePos.x(),
            particlePos.y(),
            particlePos.z(),
            1,
            0.002D,
            0.003D,
            0.002D,
            0.0D
        );
        level.sendParticles(
            ParticleTypes.GLOW,
            particlePos.x(),
            particlePos.y(),
            particlePos.z(),
            1,
            0.001D,
            0.002D,
            0.001D,
            0.0D
        );
    }

    /**
     * Rises from 0 at elapsed 0 to 1 at elapsed 26, then falls back to 0 at elapsed 59. For
     * example, at elapsed 13 the rising branch gives smootherStep(13/26) = 0.5.
     */
    private static double shieldStrength(int elapsedTicks) {
        if (elapsedTicks <= SWAP_TICK) {
            return smootherStep(stageProgress(elapsedTicks, 0, SWAP_TICK + 1));
        }

        // The fall is measured over 34 ticks starting at tick 26. `stageProgress` divides by 33,
        // so elapsed 27 gives 1 - smootherStep(1/33), which is just below 1, and elapsed 59 gives
        // exactly 0.
        return 1.0D - smootherStep(stageProgress(elapsedTicks, SWAP_TICK, EFFECT_TICKS - SWAP_TICK));
    }

    /**
     * Stays 0 up to the swap tick and is then 1 minus the shield strength, so the shell thins in
     * stage 3 as the new head shows.
     */
    private static double revealProgress(int elapsedTicks) {
        if (elapsedTicks <= SWAP_TICK) {
            return 0.0D;
        }

        return smootherStep(stageProgress(elapsedTicks, SWAP_TICK, EFFECT_TICKS - SWAP_TICK));
    }

    /**
     * Maps a face fraction and two coordinates in [0, 1) to a point on the shell box. Faces 0 to 4
     * are top, front, back, left and right. The chosen face is pushed out by the outset; the other
     * two coordinates stay inside the box.
     */
    private static Vec3 shieldSurfacePoint(
        PendingPlacedHeadSwapEffect effect,
        double faceFraction,
        double u,
        double v,
        double outset
    ) {
        double halfWidth = shellHalfWidth(effect);
        double frontDepth = shellFrontDepth(effect);
        double backDepth = shellBackDepth(effect);
        double baseY = headBaseY(effect);
        double topY = headTopY(effect);
        // The wrapped fraction times 5, floored, picks the face. For example, 0.45 gives
        // floor(2.25) = 2, the back face. `floorMod` keeps the result in 0–4.
        int face = Math.floorMod((int) Math.floor(positiveFraction(faceFraction) * 5.0D), 5);

        double localX;
        double localY;
        double localZ;
        switch (face) {
            case 0 -> {
                localX = lerp(-halfWidth, halfWidth, u);
                localY = topY + outset;
                localZ = lerp(-frontDepth, backDepth, v);
            }
            case 1 -> {
                localX = lerp(-halfWidth, halfWidth, u);
                localY = lerp(baseY, topY, v);
                localZ = -frontDepth - outset;
            }
            case 2 -> {
                localX = lerp(-halfWidth, halfWidth, u);
                localY = lerp(baseY, topY, v);
                localZ = backDepth + outset;
            }
            case 3 -> {
                localX = -halfWidth - outset;
                localY = lerp(baseY, topY, v);
                localZ = lerp(-frontDepth, backDepth, u);
            }
            default -> {
                localX = halfWidth + outset;
                localY = lerp(baseY, topY, v);
                localZ = lerp(-frontDepth, backDepth, u);
            }
        }

        return localPoint(effect, localX, localY, localZ);
    }

    /**
     * Walks the box perimeter at the given height, with the box grown by the outset. Quarter 0
     * runs along the front from -X to +X, quarter 1 runs down the +X side to the back, quarter 2
     * runs back along the rear, and quarter 3 runs up the -X side to the front.
     */
    private static Vec3 sidePerimeterPoint(
        PendingPlacedHeadSwapEffect effect,
        double perimeterFraction,
        double localY,
        double outset
    ) {
        double halfWidth = shellHalfWidth(effect) + outset;
        double frontDepth = shellFrontDepth(effect) + outset;
        double backDepth = shellBackDepth(effect) + outset;
        // For example, a perimeter fraction of 1.6 wraps to 0.6, giving segment position 2.4: a
        // point on the back edge, 40% of the way from +X toward -X.
        double segmentPosition = positiveFraction(perimeterFraction) * 4.0D;

        double localX;
        double localZ;
        if (segmentPosition < 1.0D) {
            localX = lerp(-halfWidth, halfWidth, segmentPosition);
            localZ = -frontDepth;
        } else if (segmentPosition < 2.0D) {
            localX = halfWidth;
            localZ = lerp(-frontDepth, backDepth, segmentPosition - 1.0D);
        } else if (segmentPosition < 3.0D) {
            localX = lerp(halfWidth, -halfWidth, segmentPosition - 2.0D);
            localZ = backDepth;
        } else {
            localX = -halfWidth;
            localZ = lerp(backDepth, -frontDepth, segmentPosition - 3.0D);
        }

        return localPoint(effect, localX, localY, localZ);
    }

    /**
     * Returns a bottom-corner point of the shell box grown by `outset`. Only the signs of `xSign`
     * and `zSign` matter for Z, while X is scaled by `xSign`.
     */
    private static Vec3 cornerPoint(
        PendingPlacedHeadSwapEffect effect,
        double xSign,
        double zSign,
        double localY,
        double outset
    ) {
        double localX = (shellHalfWidth(effect) + outset) * xSign;
        double localZ = zSign < 0.0D ? -(shellFrontDepth(effect) + outset) : shellBackDepth(effect) + outset;
        return localPoint(effect, localX, localY, localZ);
    }

    // Rotates a head-local horizontal offset by the head's yaw around the anchor
    private static Vec3 localPoint(
        PendingPlacedHeadSwapEffect effect,
        double localX,
        double y,
        double localZ
    ) {
        Vec3 anchor = effect.anchor();
        double yaw = effect.yawRadians();
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);

        // A standard 2D rotation with Y passed through unchanged, so callers give Y as a world
        // height. At yaw 90° the local front (0, -1) becomes a world offset of +1 on X. At yaw 0
        // the local axes match the world axes, and local -Z points north.
        double worldX = anchor.x() + (localX * cos - localZ * sin);
        double worldZ = anchor.z() + (localX * sin + localZ * cos);
        return new Vec3(worldX, y, worldZ);
    }

    /**
     * Wall heads hang higher on the block, so their shapes start at 0.14 above the block base
     * instead of 0.02.
     */
    private static double headBaseY(PendingPlacedHeadSwapEffect effect) {
        return effect.wallMounted ? effect.targetPos.getY() + 0.14D : effect.targetPos.getY() + 0.02D;
    }

    /**
     * The head's top height above the block base, chosen by profile and mount type. Wall heads are
     * 0.05 to 0.06 higher.
     */
    private static double headTopY(PendingPlacedHeadSwapEffect effect) {
        double relativeTopY = switch (effect.profile) {
            case STANDARD -> effect.wallMounted ? 0.63D : 0.57D;
            case DRAGON -> effect.wallMounted ? 0.69D : 0.64D;
            case PIGLIN -> effect.wallMounted ? 0.65D : 0.59D;
        };
        return effect.targetPos.getY() + relativeTopY;
    }

    /**
     * The half-width of the shell box. Only standard heads distinguish wall from floor; the dragon
     * and piglin boxes are the same either way.
     */
    private static double shellHalfWidth(PendingPlacedHeadSwapEffect effect) {
        return switch (effect.profile) {
            case STANDARD -> effect.wallMounted ? WALL_HALF_WIDTH : SIDE_HALF_WIDTH;
            case DRAGON -> DRAGON_HALF_WIDTH;
            case PIGLIN -> PIGLIN_HALF_WIDTH;
        };
    }

    /**
     * How far the shell box reaches in front of the anchor. For every profile this equals
     * `shellBackDepth`, so the box is centred on the anchor.
     */
    private static double shellFrontDepth(PendingPlacedHeadSwapEffect effect) {
        return switch (effect.profile) {
            case STANDARD -> effect.wallMounted ? WALL_HALF_DEPTH : SIDE_HALF_DEPTH;
            case DRAGON -> DRAGON_FRONT_DEPTH;
            case PIGLIN -> PIGLIN_HALF_DEPTH;
        };
    }

    private static double shellBackDepth(PendingPlacedHeadSwapEffect effect) {
        return switch (effect.profile) {
            case STANDARD -> effect.wallMounted ? WALL_HALF_DEPTH : SIDE_HALF_DEPTH;
            case DRAGON -> DRAGON_BACK_DEPTH;
            case PIGLIN -> PIGLIN_HALF_DEPTH;
        };
    }

    /**
     * For example, elapsed 27 gives stage 2, because 27 < 28, and elapsed 46 gives stage 4.
     */
    private static int stageFor(int elapsedTicks) {
        if (elapsedTicks < STAGE_ONE_TICKS) {
            return 1;
        }
        if (elapsedTicks < STAGE_ONE_TICKS + STAGE_TWO_TICKS) {
            return 2;
        }
        if (elapsedTicks < STAGE_ONE_TICKS + STAGE_TWO_TICKS + STAGE_THREE_TICKS) {
            return 3;
        }
        return 4;
    }

    /**
     * Maps the ticks from `startTick` onward to [0, 1]. The divisor `length - 1` makes the last
     * tick of the window reach exactly 1. A window of length 1 or less returns 1, so it never
     * divides by zero.
     */
    private static double stageProgress(int elapsedTicks, int startTick, int length) {
        if (length <= 1) {
            return 1.0D;
        }

        return clamp((elapsedTicks - startTick) / (double) (length - 1));
    }

    /**
     * Converts the effect's fixed angle to whole turns, adds the elapsed ticks times `speed`, and
     * keeps the fractional part. Emitters with different speeds therefore rotate at different
     * rates but stay offset per effect.
     */
    private static double phaseOffsetFraction(PendingPlacedHeadSwapEffect effect, double speed) {
        return positiveFraction((effect.phaseOffset / (Math.PI * 2.0D)) + ((EFFECT_TICKS - effect.remainingTicks) * speed));
    }

    /**
     * The seed joins the source block's string form and the source stack's display name, so heads
     * with different names get different colours.
     */
    private static int[] buildSourcePalette(BlockState sourceState, ItemStack sourceVisualStack) {
        String seed = sourceState.getBlock() + "#" + sourceVisualStack.getHoverName().getString();
        return buildPalette(seed);
    }

    /**
     * Uses the texture value as the seed when it is present; otherwise it joins the username and
     * id with '#'.
     */
    private static int[] buildTargetPalette(HeadSelectionData headData) {
        String seed = headData.textureValue().isBlank()
            ? headData.playerUsername() + "#" + headData.internalId()
            : headData.textureValue();
        if (seed.isBlank()) {
            seed = headData.displayName();
        }

        return buildPalette(seed);
    }

    /**
     * Returns four colours: three read from the seed's UTF-8 bytes at offsets 0, 5 and 11, and a
     * fourth that is the first colour averaged with a fixed constant colour. A null or blank seed
     * falls back to a fixed seed string, so the result is never empty.
     */
    private static int[] buildPalette(String seed) {
        byte[] bytes = (seed == null || seed.isBlank() ? "reheaded" : seed).getBytes(StandardCharsets.UTF_8);
        int[] palette = new int[]{
            buildColor(bytes, 0),
            buildColor(bytes, 5),
            buildColor(bytes, 11),
            0
        };
        palette[3] = mixColor(palette[0], 0xF6D36B);
        return palette;
    }

    /**
     * Packs three consecutive bytes into a 0xRRGGBB value. Each channel is 78 plus the byte modulo
     * 156, which keeps it between 78 and 233. For example, a byte of 200 gives 78 + 44 = 122.
     */
    private static int buildColor(byte[] bytes, int offset) {
        int color = 0;
        for (int index = 0; index < 3; index++) {
            color = (color << 8) | (78 + unsignedByte(bytes, offset + index) % 156);
        }
        return color;
    }

    /**
     * Averages two RGB colours channel by channel, rounding down. For example, 0x102030 and
     * 0x305070 give 0x203850.
     */
    private static int mixColor(int first, int second) {
        int mixedRed = (((first >> 16) & 0xFF) + ((second >> 16) & 0xFF)) / 2;
        int mixedGreen = (((first >> 8) & 0xFF) + ((second >> 8) & 0xFF)) / 2;
        int mixedBlue = ((first & 0xFF) + (second & 0xFF)) / 2;
        return (mixedRed << 16) | (mixedGreen << 8) | mixedBlue;
    }

    /**
     * Indices wrap around the array, so short seeds reuse their bytes. With a 4-byte seed, offset
     * 5 reads bytes 1, 2 and 3. The mask turns Java's signed bytes into 0–255.
     */
    private static int unsignedByte(byte[] bytes, int index) {
        return bytes[Math.floorMod(index, bytes.length)] & 0xFF;
    }

    /**
     * Unclamped: a `delta` outside [0, 1] extrapolates beyond `start` or `end`.
     */
    private static double lerp(double start, double end, double delta) {
        return start + (end - start) * delta;
    }

    /**
     * Evaluates 6t⁵ − 15t⁴ + 10t³ on the clamped input. It maps 0 to 0, 0.5 to 0.5 and 1 to 1, and
     * it is flat at both ends, so the shield eases in and out.
     */
    private static double smootherStep(double value) {
        double clamped = clamp(value);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0D - 15.0D) + 10.0D);
    }

    private static double clamp(double value) {
        return Math.min(Math.max(value, 0.0D), 1.0D);
    }

    /**
     * Returns a value in [0, 1) for negative inputs as well. For example, -0.25 gives 0.75.
     */
    private static double positiveFraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * The effect keeps its own copy with a count of one, so it is unaffected by later changes to
     * the caller's stack, and the components applied to the skull come from that single copy.
     */
    private static ItemStack singleItemCopy(ItemStack stack) {
        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    /**
     * Dragon and piglin heads, both floor and wall forms, get their own shield shapes; every other
     * block falls back to the standard box.
     */
    private static ShieldProfile determineProfile(BlockState sourceState) {
        if (sourceState == null) {
            return ShieldProfile.STANDARD;
        }

        if (sourceState.getBlock() == Blocks.DRAGON_HEAD || sourceState.getBlock() == Blocks.DRAGON_WALL_HEAD) {
            return ShieldProfile.DRAGON;
        }

        if (sourceState.getBlock() == Blocks.PIGLIN_HEAD || sourceState.getBlock() == Blocks.PIGLIN_WALL_HEAD) {
            return ShieldProfile.PIGLIN;
        }

        return ShieldProfile.STANDARD;
    }

    /**
     * Selects the shell dimensions and the extra accents: dragon horns, mask cloud and face veil,
     * or piglin ears.
     */
    private enum ShieldProfile {
        STANDARD,
        DRAGON,
        PIGLIN
    }

    /**
     * Holds everything one running swap needs. The fields up to `floorRotation` are fixed when the
     * effect is built; the last three are advanced by `tick`. Shape and orientation come from the
     * source state, so the animation keeps the old head's shape even after the swap.
     */
    private static final class PendingPlacedHeadSwapEffect {
        private final BlockPos targetPos;
        private final BlockState sourceState;
        private final BlockState targetState;
        private final ItemStack targetVisualStack;
        private final int[] targetPalette;
        private final int[] mixedPalette;
        private final double phaseOffset;
        private final HeadTransformationSettings settings;
        private final ShieldProfile profile;
        private final boolean wallMounted;
        private final Direction facing;
        private final int floorRotation;
        /**
         * Counts down from 60 by one per tick; `tick` completes the effect when it reaches 0.
         */
        private int remainingTicks = EFFECT_TICKS;
        /**
         * The last stage whose start sound was played.
         */
        private int currentStage = 1;
        /**
         * Set once the target block is in place; it switches the particle colours from the blended
         * palette to the target palette.
         */
        private boolean swapped;

        private PendingPlacedHeadSwapEffect(
            BlockPos targetPos,
            BlockState sourceState,
            BlockState targetState,
            ItemStack targetVisualStack,
            int[] sourcePalette,
            int[] targetPalette,
            HeadTransformationSettings settings
        ) {
            this.targetPos = targetPos;
            this.sourceState = sourceState;
            this.targetState = targetState;
            this.targetVisualStack = targetVisualStack;
            this.targetPalette = targetPalette;
            // Blends the source and target palettes index by index, so the colours before the swap
            // hint at both heads. Both palettes must have four entries, which `buildPalette`
            // ensures.
            this.mixedPalette = new int[]{
                mixColor(sourcePalette[0], targetPalette[0]),
                mixColor(sourcePalette[1], targetPalette[1]),
                mixColor(sourcePalette[2], targetPalette[2]),
                mixColor(sourcePalette[3], targetPalette[3])
            };
            // A per-effect angle in whole degrees from 0 to 359, taken from the position and stack
            // hashes and converted to radians. `phaseOffsetFraction` wraps it into a fraction of a
            // turn.
            this.phaseOffset = (Math.abs(targetPos.hashCode() * 31 + targetVisualStack.hashCode()) % 360) * (Math.PI / 180.0D);
            this.settings = settings == null ? HeadTransformationSettings.defaults() : settings;
            this.profile = determineProfile(sourceState);
            // A head counts as wall-mounted whenever its state has the wall skull's `FACING`
            // property.
            this.wallMounted = sourceState.hasProperty(WallSkullBlock.FACING);
            // Floor heads keep `NORTH` here, but their yaw comes from `floorRotation` instead.
            this.facing = wallMounted ? sourceState.getValue(WallSkullBlock.FACING) : Direction.NORTH;
            // The rotation value of a floor skull, in the 16 steps of `SkullBlock.ROTATION`; 0
            // when the state has no such property.
            this.floorRotation = sourceState.hasProperty(SkullBlock.ROTATION) ? sourceState.getValue(SkullBlock.ROTATION) : 0;
        }

        /**
         * Recomputed on every call from the fixed fields. It starts at the block centre at height
         * 0.305, moves 0.18 against the facing direction for wall heads, and moves 0.42 along the
         * head's front for dragons.
         */
        private Vec3 anchor() {
            Vec3 center = Vec3.atCenterOf(targetPos);
            Vec3 baseAnchor;
            if (!wallMounted) {
                baseAnchor = new Vec3(center.x(), targetPos.getY() + PARTICLE_CENTER_Y, center.z());
            } else {
                double inward = -0.18D;
                double horizontalX = facing.getStepX() * inward;
                double horizontalZ = facing.getStepZ() * inward;
                baseAnchor = new Vec3(center.x() + horizontalX, targetPos.getY() + PARTICLE_CENTER_Y, center.z() + horizontalZ);
            }

            if (profile != ShieldProfile.DRAGON) {
                return baseAnchor;
            }

            // The forward vector (sin yaw, −cos yaw) is the direction `localPoint` gives to local
            // −Z, so the dragon anchor moves toward the same front that the shell shapes use.
            double yaw = yawRadians();
            double dragonForwardX = Math.sin(yaw);
            double dragonForwardZ = -Math.cos(yaw);
            return new Vec3(
                baseAnchor.x() + dragonForwardX * DRAGON_FORWARD_ANCHOR_SHIFT,
                baseAnchor.y(),
                baseAnchor.z() + dragonForwardZ * DRAGON_FORWARD_ANCHOR_SHIFT
            );
        }

        private double yawRadians() {
            return Math.toRadians(visualYawDegrees());
        }

        /**
         * For wall heads, the opposite of the facing direction gives the yaw: a north-facing head
         * gives 0°, so local −Z points north. For floor heads the rotation value is turned into
         * degrees by `RotationSegment`; for example, 4 gives 90°.
         */
        private double visualYawDegrees() {
            if (wallMounted) {
                return facing.getOpposite().toYRot();
            }

            return RotationSegment.convertToDegrees(floorRotation);
        }
    }
}
