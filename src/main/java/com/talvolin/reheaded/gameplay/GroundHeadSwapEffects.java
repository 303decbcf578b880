/*
 * Runs a timed server-side animation in which two head items, shown as temporary item-display
 * entities, are pulled from their own positions into a shared rising spiral around a center point
 * and then replaced by one dropped result item. start spawns the two displays and queues a
 * PendingGroundHeadSwapEffect under the level's dimension in a static map. tick must then be
 * called once per game tick for that level to move the displays, emit particles and sounds, and
 * count the effect down. When the count reaches zero, or when flushWorld or flushAll runs, the
 * displays are discarded and a tagged result item is spawned. All motion comes from easing
 * functions of a 0-to-1 progress value, and the palette comes from the head data's bytes.
 */
package com.talvolin.reheaded.gameplay;

import com.mojang.math.Transformation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Visual sequence for ground head swaps.
 *
 * <p>Both heads are shown as temporary item displays that move into the center, spin together and
 * are discarded at the same time before a single result item is dropped.</p>
 */
public final class GroundHeadSwapEffects {
    /**
     * Pending effects grouped per dimension. start appends to a list, tick removes finished
     * entries and drops the key once its list is empty, and flushWorld removes the whole list
     * before completing it.
     */
    private static final Map<ResourceKey<Level>, List<PendingGroundHeadSwapEffect>> ACTIVE_EFFECTS = new HashMap<>();
    /**
     * Boolean key that markVisualStack writes into a display stack's custom data and isVisualItem
     * reads back.
     */
    private static final String VISUAL_MARKER_KEY = "reheaded_ground_swap_visual";
    /**
     * Entity tag that spawnResult adds to each result item and isLockedResult checks for.
     */
    private static final String RESULT_LOCK_TAG = "reheaded_ground_swap_result_locked";
    /**
     * Animation length in ticks. overlapSpinRotations also uses it to turn
     * VISUAL_OVERLAP_INTENSE_TICKS into a progress fraction: 10 / 60, about 0.167.
     */
    private static final int EFFECT_TICKS = 60;
    /**
     * Result items can't be picked up for 20 ticks after they spawn.
     */
    private static final int RESULT_PICKUP_DELAY_TICKS = 20;
    /**
     * Spiral height above the center at progress 0. spiralY adds up to SPIRAL_RISE_HEIGHT more, so
     * the spiral ends 0.54 above the center.
     */
    private static final double SPIRAL_BASE_HEIGHT = 0.08;
    private static final double SPIRAL_RISE_HEIGHT = 0.46;
    /**
     * The radius grows from the start value to the peak until SPIRAL_COLLAPSE_START, then shrinks
     * to the end radius over the remaining progress.
     */
    private static final double SPIRAL_START_RADIUS = 0.08;
    private static final double SPIRAL_PEAK_RADIUS = 0.19;
    private static final double SPIRAL_END_RADIUS = 0.015;
    /**
     * Progress fraction at which the radius starts collapsing and overlapSpinProgress starts
     * ramping the extra spin and transform changes.
     */
    private static final double SPIRAL_COLLAPSE_START = 0.88;
    /**
     * The displays orbit slightly inside the particle spiral, at the spiral radius times 0.88.
     */
    private static final double VISUAL_RADIUS_SCALE = 0.88;
    private static final double VISUAL_TARGET_Y_OFFSET = -0.03;
    private static final double VISUAL_BOB_HEIGHT = 0.012;
    private static final double VISUAL_BASE_ROTATIONS = 1.9;
    private static final double VISUAL_ACCEL_ROTATIONS = 1.0;
    /**
     * The extra overlap spin rises from 12 to 22 turns over the final 10 ticks.
     */
    private static final int VISUAL_OVERLAP_INTENSE_TICKS = 10;
    private static final double VISUAL_OVERLAP_SPIN_ROTATIONS_START = 12.0;
    private static final double VISUAL_OVERLAP_SPIN_ROTATIONS_END = 22.0;
    /**
     * Progress by which a display finishes its inward pull. It is 0.58 for a display starting at
     * the spiral's start radius, rising to 0.86 for one at least VISUAL_ENTRY_FAR_RADIUS beyond
     * it.
     */
    private static final double VISUAL_ENTRY_PORTION_NEAR = 0.58;
    private static final double VISUAL_ENTRY_PORTION_FAR = 0.86;
    private static final double VISUAL_ENTRY_FAR_RADIUS = 1.45;
    private static final double VISUAL_ENTRY_EARLY_BOOST = 0.38;
    private static final float START_SOUND_VOLUME = 0.72F;
    private static final float MID_SOUND_VOLUME = 0.58F;
    private static final float FINISH_SOUND_VOLUME = 0.68F;

    private GroundHeadSwapEffects() {
    }

    /**
     * Starts the animation for one converted ground item, or drops the result directly when animations are off.
     */
    public static void start(
            ServerLevel level,
            Vec3 center,
            ItemStack outputStack,
            HeadSelectionData previewData,
            ItemStack selectorStack,
            Vec3 selectorCenter,
            ItemStack targetStack,
            Vec3 targetCenter,
            HeadTransformationSettings settings
    ) {
        // Without a level, center, non-empty output or head data, nothing happens: no animation
        // and no result item.
        if (level == null || center == null || outputStack == null || outputStack.isEmpty() || previewData == null) {
            return;
        }

        // Null settings fall back to defaults here, and the effect stores the resolved settings so
        // later ticks never see null.
        HeadTransformationSettings resolvedSettings = settings == null ? HeadTransformationSettings.defaults() : settings;
        // The palette is built before the instant check because both the direct drop and the
        // animation's particles use it.
        int[] palette = buildPalette(previewData);
        // Instant transitions or a disabled animation skip the displays and drop the result at
        // once. The result's particles and sounds still follow the settings.
        if (resolvedSettings.transitionsInstant() || !resolvedSettings.thrownHeadAnimationEnabled()) {
            spawnResult(level, center, outputStack, palette, resolvedSettings);
            return;
        }

        // A missing start position makes that head begin at the center itself, which gives radius
        // 0 and the fallback angle.
        Vec3 resolvedSelectorCenter = selectorCenter == null ? center : selectorCenter;
        Vec3 resolvedTargetCenter = targetCenter == null ? center : targetCenter;
        // Fallback angles 0 and π put the two heads on opposite sides when a start lies within
        // about 0.02 blocks of the center horizontally.
        double selectorStartAngle = horizontalAngle(resolvedSelectorCenter, center, 0.0D);
        double selectorStartRadius = horizontalRadius(resolvedSelectorCenter, center, 0.0D);
        double targetStartAngle = horizontalAngle(resolvedTargetCenter, center, Math.PI);
        double targetStartRadius = horizontalRadius(resolvedTargetCenter, center, 0.0D);
        // A null or empty stack yields a null display, which the later movement and discard calls
        // skip.
        Display.ItemDisplay selectorVisualEntity = spawnVisualDisplay(
                level,
                selectorStack,
                resolvedSelectorCenter,
                selectorStartAngle,
                1.0D
        );
        Display.ItemDisplay targetVisualEntity = spawnVisualDisplay(
                level,
                targetStack,
                resolvedTargetCenter,
                targetStartAngle,
                -1.0D
        );
        int effectTicks = resolveEffectTicks(resolvedSettings);
        // The effect holds its own copy of the output stack, so later changes to the caller's
        // stack don't alter the dropped result.
        PendingGroundHeadSwapEffect effect = new PendingGroundHeadSwapEffect(
                center,
                outputStack.copy(),
                palette,
                effectTicks,
                effectTicks,
                selectorVisualEntity,
                resolvedSelectorCenter,
                selectorStartAngle,
                selectorStartRadius,
                targetVisualEntity,
                resolvedTargetCenter,
                targetStartAngle,
                targetStartRadius,
                resolvedSettings
        );
        // Because effects are stored per dimension, tick and flushWorld only touch effects started
        // in the level they receive.
        ACTIVE_EFFECTS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>()).add(effect);
        // Calling this at progress 0 places both displays on their start positions with the
        // initial transform before the first tick runs.
        updateVisualItems(effect, 0.0D);
        playStartEffects(level, effect);
    }

    /**
     * Identifies the stacks shown by the temporary item-display entities used only during the sequence.
     */
    public static boolean isVisualItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // Stacks without custom data read as CustomData.EMPTY, so they report false instead of
        // failing.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return customData.copyTag().getBoolean(VISUAL_MARKER_KEY).orElse(false);
    }

    /**
     * Whether the item entity is a result dropped by a ground swap.
     */
    public static boolean isLockedResult(ItemEntity itemEntity) {
        return itemEntity != null && itemEntity.entityTags().contains(RESULT_LOCK_TAG);
    }

    /**
     * Advances all active ground-swap animations for the current world.
     */
    public static void tick(ServerLevel level) {
        // Only this dimension's list is advanced; other dimensions wait for their own tick call.
        List<PendingGroundHeadSwapEffect> effects = ACTIVE_EFFECTS.get(level.dimension());
        if (effects == null || effects.isEmpty()) {
            return;
        }

        Iterator<PendingGroundHeadSwapEffect> iterator = effects.iterator();
        while (iterator.hasNext()) {
            PendingGroundHeadSwapEffect effect = iterator.next();
            // Progress is computed before the decrement, so with 60 ticks the first tick sees 1/60
            // and the last sees exactly 1.0.
            double progress = effectProgress(effect);
            updateVisualItems(effect, progress);
            playPulseEffects(level, effect, progress);

            // The midpoint sound fires when 30 ticks remain (half of 60, never below 1). The check
            // runs before the decrement, so it plays once.
            if (effect.remainingTicks == Math.max(1, effect.totalTicks / 2)
                    && effect.settings.thrownHeadSoundEnabled()) {
                level.playSound(
                        null,
                        effect.center.x(),
                        effect.center.y(),
                        effect.center.z(),
                        SoundEvents.ENDER_EYE_LAUNCH,
                        SoundSource.BLOCKS,
                        MID_SOUND_VOLUME,
                        1.55F
                );
            }

            // An effect whose count reaches 0 is completed and then removed through the iterator,
            // which keeps removal during iteration valid.
            effect.remainingTicks--;
            if (effect.remainingTicks > 0) {
                continue;
            }

            completeEffect(level, effect, true);
            iterator.remove();
        }

        // Empty lists are dropped, so the map holds only dimensions with running effects.
        if (effects.isEmpty()) {
            ACTIVE_EFFECTS.remove(level.dimension());
        }
    }

    /**
     * Immediately completes pending ground-swap effects for one world.
     */
    public static void flushWorld(ServerLevel level) {
        if (level == null) {
            return;
        }

        // The list leaves the map before completion, so a later tick finds nothing here and can't
        // complete these effects a second time.
        List<PendingGroundHeadSwapEffect> effects = ACTIVE_EFFECTS.remove(level.dimension());
        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (PendingGroundHeadSwapEffect effect : effects) {
            // Flushing discards the displays and drops every result at once, skipping the rest of
            // the animation.
            completeEffect(level, effect, true);
        }
    }

    /**
     * Flushes pending ground-swap effects across every loaded world.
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
     * Clears all volatile ground-swap state.
     */
    public static void clearState() {
        // Drops every pending effect in every dimension without discarding its displays or
        // spawning its result.
        ACTIVE_EFFECTS.clear();
    }

    /**
     * One-time burst at the center when the animation starts. Each palette color adds its own
     * batch of 12 dust particles, so the four-color palette gives 48.
     */
    private static void playStartEffects(ServerLevel level, PendingGroundHeadSwapEffect effect) {
        double x = effect.center.x();
        double y = effect.center.y() + 0.05D;
        double z = effect.center.z();
        if (effect.settings.thrownHeadParticlesEnabled()) {
            level.sendParticles(ParticleTypes.POOF, x, y, z, 14, 0.18D, 0.06D, 0.18D, 0.02D);
            level.sendParticles(ParticleTypes.ENCHANT, x, y + 0.08D, z, 18, 0.24D, 0.10D, 0.24D, 0.01D);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y + 0.12D, z, 8, 0.12D, 0.08D, 0.12D, 0.01D);
            for (int color : effect.palette) {
                level.sendParticles(new DustParticleOptions(color, 1.45F), x, y + 0.04D, z, 12, 0.16D, 0.09D, 0.16D, 0.02D);
            }
        }
        if (effect.settings.thrownHeadSoundEnabled()) {
            level.playSound(null, x, y, z, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, START_SOUND_VOLUME, 1.08F);
            level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, START_SOUND_VOLUME * 0.82F, 1.42F);
        }
    }

    /**
     * Per-tick particles that trace the spiral: one dust pair per palette color, spaced evenly
     * around the circle at the current spiral angle and radius.
     */
    private static void playPulseEffects(ServerLevel level, PendingGroundHeadSwapEffect effect, double progress) {
        if (!effect.settings.thrownHeadParticlesEnabled()) {
            return;
        }

        // ticksElapsed is 0 on the first tick because tick calls this method before decrementing
        // remainingTicks.
        int ticksElapsed = effect.totalTicks - effect.remainingTicks;
        double spiralRadius = spiralRadius(progress);
        double spiralY = spiralY(effect.center, progress);
        double rotation = spiralAngle(effect, progress);
        double x = effect.center.x();
        double z = effect.center.z();

        for (int index = 0; index < effect.palette.length; index++) {
            // With four colors the offsets are 0, π/2, π and 3π/2, so the dust forms a rotating
            // cross.
            double angle = rotation + (Math.PI * 2.0D * index / effect.palette.length);
            double particleX = x + Math.cos(angle) * spiralRadius;
            double particleZ = z + Math.sin(angle) * spiralRadius;
            level.sendParticles(new DustParticleOptions(effect.palette[index], 0.95F), particleX, spiralY, particleZ, 2, 0.01D, 0.015D, 0.01D, 0.0D);
        }

        level.sendParticles(ParticleTypes.GLOW, x, spiralY, z, 2, 0.05D, 0.04D, 0.05D, 0.0D);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, spiralY + 0.01D, z, 2, 0.05D, 0.04D, 0.05D, 0.0D);
        // End rod particles appear only on even elapsed ticks, which halves their rate.
        if (ticksElapsed % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, x, spiralY + 0.03D, z, 1, 0.04D, 0.03D, 0.04D, 0.0D);
        }
        // max(5, 60 / 12) is 5, so totem particles appear while 5 down to 1 ticks remain.
        if (effect.remainingTicks <= Math.max(5, effect.totalTicks / 12)) {
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, spiralY + 0.05D, z, 1, 0.04D, 0.03D, 0.04D, 0.0D);
        }
    }

    /**
     * Creates one stationary, gravity-free item display showing a marked copy of the head stack.
     * It returns null for missing input, so an effect can run with only one visible head.
     */
    private static Display.ItemDisplay spawnVisualDisplay(
            ServerLevel level,
            ItemStack sourceStack,
            Vec3 start,
            double startAngle,
            double spinDirection
    ) {
        if (level == null || sourceStack == null || sourceStack.isEmpty() || start == null) {
            return null;
        }

        Display.ItemDisplay display = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        display.setPos(start.x(), start.y(), start.z());
        // The marker lets isVisualItem tell these temporary stacks apart from real items.
        display.setItemStack(markVisualStack(sourceStack));
        display.setItemTransform(ItemDisplayContext.GROUND);
        display.setBillboardConstraints(Display.BillboardConstraints.FIXED);
        // A 4-tick interpolation with no delay lets clients smooth between the per-tick position
        // and transform updates.
        display.setTransformationInterpolationDelay(0);
        display.setTransformationInterpolationDuration(4);
        display.setPosRotInterpolationDuration(4);
        display.setNoGravity(true);
        display.setTransformation(buildVisualTransformation(0.0D, startAngle, spinDirection));
        level.addFreshEntity(display);
        return display;
    }

    /**
     * Both displays share one target angle, radius and height on the spiral. The target head is
     * offset by π so the two sit opposite each other, and spin directions +1 and -1 make them turn
     * in opposite directions while entering.
     */
    private static void updateVisualItems(PendingGroundHeadSwapEffect effect, double progress) {
        double normalizedProgress = Math.min(Math.max(progress, 0.0D), 1.0D);
        double targetAngle = spiralAngle(effect, normalizedProgress);
        // At progress 0.5 the spiral radius is about 0.147, so the display target radius is about
        // 0.129.
        double targetRadius = spiralRadius(normalizedProgress) * VISUAL_RADIUS_SCALE;
        double targetY = spiralY(effect.center, normalizedProgress) + VISUAL_TARGET_Y_OFFSET;
        moveVisualItem(effect.selectorVisualEntity, effect.selectorStart, effect.center, normalizedProgress, effect.selectorStartAngle, effect.selectorStartRadius, targetAngle, targetRadius, targetY, 0.0D, 1.0D);
        moveVisualItem(effect.targetVisualEntity, effect.targetStart, effect.center, normalizedProgress, effect.targetStartAngle, effect.targetStartRadius, targetAngle, targetRadius, targetY, Math.PI, -1.0D);
    }

    /**
     * Returns the fixed 60-tick length whatever the settings hold.
     */
    private static int resolveEffectTicks(HeadTransformationSettings settings) {
        return EFFECT_TICKS;
    }

    /**
     * (total - remaining + 1) / total: with 45 of 60 ticks remaining this gives 16/60, about
     * 0.267. A missing effect or a non-positive total counts as finished.
     */
    private static double effectProgress(PendingGroundHeadSwapEffect effect) {
        if (effect == null || effect.totalTicks <= 0) {
            return 1.0D;
        }
        return (double) (effect.totalTicks - effect.remainingTicks + 1) / effect.totalTicks;
    }

    /**
     * Places one display for this tick by blending its polar start (angle and radius around the
     * center) toward the shared spiral target, then updates its rotation and scale. Dead or
     * missing displays are skipped.
     */
    private static void moveVisualItem(
            Display.ItemDisplay visualEntity,
            Vec3 start,
            Vec3 center,
            double progress,
            double startAngle,
            double startRadius,
            double targetAngle,
            double targetRadius,
            double targetY,
            double targetAngleOffset,
            double spinDirection
    ) {
        if (visualEntity == null || !visualEntity.isAlive()) {
            return;
        }

        // Angle and radius follow entryBlend, which finishes early, while height follows
        // smootherStep over the full progress. A head therefore reaches the orbit before its final
        // height.
        double entryBlend = entryBlend(progress, startRadius);
        // Unwrapping keeps the blend turning in the display's own spin direction by at most one
        // full turn, instead of sweeping through the many turns the spiral angle accumulates.
        double angle = lerp(
                startAngle,
                unwrapAngleForDirection(startAngle, targetAngle + targetAngleOffset, spinDirection),
                entryBlend
        );
        double radius = lerp(startRadius, targetRadius, entryBlend);
        // A sine bob of at most 0.012 rides on the target height only.
        double y = lerp(start.y(), targetY + Math.sin(progress * Math.PI * 1.2D) * VISUAL_BOB_HEIGHT, smootherStep(progress));
        visualEntity.setNoGravity(true);
        // Polar placement uses x = cos and z = sin, matching horizontalAngle's atan2(deltaZ,
        // deltaX).
        visualEntity.setPos(center.x() + Math.cos(angle) * radius, y, center.z() + Math.sin(angle) * radius);
        visualEntity.setTransformation(buildVisualTransformation(progress, angle, spinDirection));
    }

    /**
     * The rotation applies yaw, then pitch, then tilt, with uniform scale, zero translation and an
     * identity right rotation. Yaw follows the orbit angle plus a spin-direction lean that grows
     * from 0.04 to 0.30 radians during the overlap.
     */
    private static Transformation buildVisualTransformation(double progress, double renderAngle, double spinDirection) {
        double overlapSpinBlend = overlapSpinProgress(progress);
        float yaw = (float) (renderAngle + spinDirection * (0.04D + 0.26D * overlapSpinBlend));
        float tilt = (float) (Math.sin(progress * Math.PI * 1.15D + spinDirection * 0.45D) * (0.04D + overlapSpinBlend * 0.03D));
        float pitch = (float) (0.12D + Math.sin(progress * Math.PI) * 0.03D + overlapSpinBlend * 0.04D);
        // Scale is 0.97 at the ends and 1.01 at mid progress, plus up to 0.01 from the overlap, so
        // it finishes at 0.98.
        float scale = (float) (lerp(0.97D, 1.01D, Math.sin(progress * Math.PI)) + overlapSpinBlend * 0.01D);

        Quaternionf rotation = new Quaternionf()
                .rotateY(yaw)
                .rotateX(pitch)
                .rotateZ(tilt);
        Quaternionf rightRotation = new Quaternionf();
        Vector3f translation = new Vector3f(0.0F, 0.0F, 0.0F);
        Vector3f scaleVector = new Vector3f(scale, scale, scale);
        return new Transformation(translation, rotation, scaleVector, rightRotation);
    }

    private static void discardVisualItem(Display.ItemDisplay visualEntity) {
        if (visualEntity != null && visualEntity.isAlive()) {
            visualEntity.discard();
        }
    }

    /**
     * Both displays are discarded before the result drops. Every caller in this class passes true.
     */
    private static void completeEffect(ServerLevel level, PendingGroundHeadSwapEffect effect, boolean spawnResult) {
        discardVisualItem(effect.selectorVisualEntity);
        discardVisualItem(effect.targetVisualEntity);
        if (spawnResult) {
            spawnResult(level, effect);
        }
    }

    private static void spawnResult(ServerLevel level, PendingGroundHeadSwapEffect effect) {
        spawnResult(level, effect.center, effect.outputStack, effect.palette, effect.settings);
    }

    /**
     * Spawns the result 0.72 above the center with an upward speed of 0.25 and a random sideways
     * push of at most ±0.025 on each axis. A finish burst of particles and sounds follows, as the
     * settings allow.
     */
    private static void spawnResult(ServerLevel level, Vec3 center, ItemStack outputStack, int[] palette, HeadTransformationSettings settings) {
        if (level == null || center == null || outputStack == null || outputStack.isEmpty()) {
            return;
        }

        HeadTransformationSettings resolvedSettings = settings == null ? HeadTransformationSettings.defaults() : settings;
        double x = center.x();
        double y = center.y() + 0.72D;
        double z = center.z();
        // The entity gets its own copy, so the stack held by the effect is never handed out.
        ItemEntity resultEntity = new ItemEntity(level, x, y, z, outputStack.copy());
        resultEntity.addTag(RESULT_LOCK_TAG);
        resultEntity.setPickUpDelay(RESULT_PICKUP_DELAY_TICKS);
        resultEntity.setDeltaMovement(
                (level.getRandom().nextDouble() - 0.5D) * 0.05D,
                0.25D,
                (level.getRandom().nextDouble() - 0.5D) * 0.05D
        );
        level.addFreshEntity(resultEntity);

        if (resolvedSettings.thrownHeadParticlesEnabled()) {
            level.sendParticles(ParticleTypes.POOF, x, y, z, 12, 0.14D, 0.06D, 0.14D, 0.02D);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y + 0.08D, z, 16, 0.18D, 0.10D, 0.18D, 0.0D);
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y + 0.04D, z, 12, 0.12D, 0.09D, 0.12D, 0.01D);
            for (int color : palette) {
                level.sendParticles(new DustParticleOptions(color, 1.7F), x, y + 0.02D, z, 14, 0.18D, 0.10D, 0.18D, 0.03D);
            }
        }
        if (resolvedSettings.thrownHeadSoundEnabled()) {
            level.playSound(null, x, y, z, SoundEvents.TRIAL_SPAWNER_SPAWN_ITEM, SoundSource.BLOCKS, FINISH_SOUND_VOLUME, 1.12F);
            level.playSound(null, x, y, z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, FINISH_SOUND_VOLUME * 0.55F, 1.20F);
        }
    }

    /**
     * Returns a copy with the marker added to any custom data the template already had. The
     * template stack itself is not modified.
     */
    private static ItemStack markVisualStack(ItemStack template) {
        ItemStack stack = template.copy();
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        tag.putBoolean(VISUAL_MARKER_KEY, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * The seed is the texture value, or else username#id, or else the display name when both are
     * blank.
     */
    private static int[] buildPalette(HeadSelectionData data) {
        String seed = data.textureValue().isBlank() ? data.playerUsername() + "#" + data.internalId() : data.textureValue();
        if (seed.isBlank()) {
            seed = data.displayName();
        }
        // The first three colors read three consecutive bytes each, starting at offsets 0, 5 and
        // 11. The fourth color averages the first with a fixed color.
        byte[] bytes = seed.getBytes(StandardCharsets.UTF_8);
        return new int[]{
                buildColor(bytes, 0),
                buildColor(bytes, 5),
                buildColor(bytes, 11),
                mixColor(buildColor(bytes, 0), 0xF6D36B)
        };
    }

    private static int buildColor(byte[] bytes, int seedOffset) {
        // Each channel is 78 plus the byte modulo 156, which keeps it in 78..233. For example, a
        // byte of 200 gives 78 + 44 = 122.
        int red = 78 + unsignedByte(bytes, seedOffset) % 156;
        int green = 78 + unsignedByte(bytes, seedOffset + 1) % 156;
        int blue = 78 + unsignedByte(bytes, seedOffset + 2) % 156;
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Averages two RGB colors channel by channel with integer division: channel values 100 and 201
     * give 150.
     */
    private static int mixColor(int leftColor, int rightColor) {
        int red = (((leftColor >> 16) & 0xFF) + ((rightColor >> 16) & 0xFF)) / 2;
        int green = (((leftColor >> 8) & 0xFF) + ((rightColor >> 8) & 0xFF)) / 2;
        int blue = ((leftColor & 0xFF) + (rightColor & 0xFF)) / 2;
        return (red << 16) | (green << 8) | blue;
    }

    private static int unsignedByte(byte[] bytes, int index) {
        // floorMod wraps the index, so a seed shorter than an offset reuses bytes from its start.
        // & 0xFF turns the signed byte into 0..255.
        return bytes[Math.floorMod(index, bytes.length)] & 0xFF;
    }

    /**
     * Horizontal direction in radians, ignoring height. A squared horizontal distance under 0.0004
     * (about 0.02 blocks) has no stable direction, so the fallback is returned.
     */
    private static double horizontalAngle(Vec3 position, Vec3 center, double fallback) {
        if (position == null || center == null) {
            return fallback;
        }

        double deltaX = position.x() - center.x();
        double deltaZ = position.z() - center.z();
        if ((deltaX * deltaX) + (deltaZ * deltaZ) < 0.0004D) {
            return fallback;
        }
        return Math.atan2(deltaZ, deltaX);
    }

    private static double horizontalRadius(Vec3 position, Vec3 center, double fallback) {
        if (position == null || center == null) {
            return fallback;
        }

        double deltaX = position.x() - center.x();
        double deltaZ = position.z() - center.z();
        // Horizontal distance only, never below the fallback.
        return Math.max(Math.sqrt((deltaX * deltaX) + (deltaZ * deltaZ)), fallback);
    }

    /**
     * At progress 0.94 the collapse is half done and easeInOutSine(0.5) is 0.5, so the radius lies
     * midway between 0.19 and 0.015, about 0.1025.
     */
    private static double spiralRadius(double progress) {
        double normalizedProgress = clamp(progress);
        double expandingRadius = lerp(SPIRAL_START_RADIUS, SPIRAL_PEAK_RADIUS, easeInOutSine(clamp(normalizedProgress / SPIRAL_COLLAPSE_START)));
        if (normalizedProgress <= SPIRAL_COLLAPSE_START) {
            return expandingRadius;
        }

        double collapseProgress = clamp((normalizedProgress - SPIRAL_COLLAPSE_START) / (1.0D - SPIRAL_COLLAPSE_START));
        return lerp(expandingRadius, SPIRAL_END_RADIUS, easeInOutSine(collapseProgress));
    }

    /**
     * A null center yields only the base height, not a world coordinate. easeOutCubic front-loads
     * the rise: at progress 0.5 it gives 0.875, so the spiral is already 0.4825 above the center.
     */
    private static double spiralY(Vec3 center, double progress) {
        if (center == null) {
            return SPIRAL_BASE_HEIGHT;
        }
        return center.y() + SPIRAL_BASE_HEIGHT + (SPIRAL_RISE_HEIGHT * easeOutCubic(progress));
    }

    /**
     * The angle is the effect's offset plus 2π times three turn counts: a smooth base, a cubic
     * acceleration and the overlap spin. At progress 1 these are 1.9, 1.0 and 22, giving 24.9
     * turns.
     */
    private static double spiralAngle(PendingGroundHeadSwapEffect effect, double progress) {
        double normalizedProgress = clamp(progress);
        double smooth = smootherStep(normalizedProgress);
        double accelerated = normalizedProgress * normalizedProgress * normalizedProgress;
        double overlapSpinBlend = overlapSpinProgress(normalizedProgress);
        double totalRotations = VISUAL_BASE_ROTATIONS * smooth
                + VISUAL_ACCEL_ROTATIONS * accelerated
                + overlapSpinRotations(normalizedProgress) * overlapSpinBlend;
        return effect.spinOffset + totalRotations * Math.PI * 2.0D;
    }

    /**
     * Reaches 1 once progress passes the entry portion. A display starting at radius 0.08 arrives
     * by progress 0.58, about tick 35 of 60; one at 1.53 or farther takes until 0.86.
     */
    private static double entryBlend(double progress, double startRadius) {
        double effectiveStartRadius = Math.max(startRadius, 0.0D);
        double farAmount = clamp((effectiveStartRadius - SPIRAL_START_RADIUS) / VISUAL_ENTRY_FAR_RADIUS);
        double portion = lerp(VISUAL_ENTRY_PORTION_NEAR, VISUAL_ENTRY_PORTION_FAR, farAmount);
        double normalizedProgress = clamp(progress / portion);
        double smoothEntry = smootherStep(normalizedProgress);
        double acceleratedEntry = easeOutCubic(normalizedProgress);
        // Items that start close to the center get a faster early pull.
        return lerp(smoothEntry, acceleratedEntry, VISUAL_ENTRY_EARLY_BOOST * (1.0D - farAmount) * smoothEntry);
    }

    /**
     * Stays 0 until progress 0.88, then ramps to 1 with smootherStep by the end.
     */
    private static double overlapSpinProgress(double progress) {
        double start = SPIRAL_COLLAPSE_START;
        double normalized = clamp((clamp(progress) - start) / (1.0D - start));
        return smootherStep(normalized);
    }

    /**
     * The intense window starts at 1 - 10/60, about 0.833. The turn count is 12 until then and
     * eases to 22 by the end. The max keeps the divisor at least one tick's fraction.
     */
    private static double overlapSpinRotations(double progress) {
        double normalizedProgress = clamp(progress);
        double window = VISUAL_OVERLAP_INTENSE_TICKS / (double) EFFECT_TICKS;
        double focus = clamp(window);
        double start = 1.0D - focus;
        double ramp = clamp((normalizedProgress - start) / Math.max(focus, 1.0D / EFFECT_TICKS));
        return lerp(VISUAL_OVERLAP_SPIN_ROTATIONS_START, VISUAL_OVERLAP_SPIN_ROTATIONS_END, smootherStep(ramp));
    }

    /**
     * Sine ease from 0 to 1 with zero slope at both ends; 0.5 maps to 0.5.
     */
    private static double easeInOutSine(double value) {
        double clamped = clamp(value);
        return -(Math.cos(Math.PI * clamped) - 1.0D) * 0.5D;
    }

    /**
     * Quintic 6t⁵ - 15t⁴ + 10t³ on a clamped input, flat at 0 and 1; 0.5 maps to 0.5.
     */
    private static double smootherStep(double value) {
        double clamped = clamp(value);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0D - 15.0D) + 10.0D);
    }

    /**
     * Shifts the target by whole turns so the difference lies in [0, 2π] for a non-negative
     * direction, or in [-2π, 0] otherwise. For example, start 3.0, target 0.5 and direction +1
     * give a delta of -2.5, raised to 3.78, returning 6.78.
     */
    private static double unwrapAngleForDirection(double startAngle, double targetAngle, double spinDirection) {
        double fullCircle = Math.PI * 2.0D;
        double delta = targetAngle - startAngle;
        if (spinDirection >= 0.0D) {
            while (delta < 0.0D) {
                delta += fullCircle;
            }
            while (delta > fullCircle) {
                delta -= fullCircle;
            }
        } else {
            while (delta > 0.0D) {
                delta -= fullCircle;
            }
            while (delta < -fullCircle) {
                delta += fullCircle;
            }
        }
        return startAngle + delta;
    }

    /**
     * Cubic ease-out, 1 - (1 - t)³: fast at first and flat at the end.
     */
    private static double easeOutCubic(double value) {
        double clamped = 1.0D - clamp(value);
        return 1.0D - clamped * clamped * clamped;
    }

    private static double clamp(double value) {
        return Math.min(Math.max(value, 0.0D), 1.0D);
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    /**
     * State of one running animation. The start geometry and settings are fixed; remainingTicks
     * counts down.
     */
    private static final class PendingGroundHeadSwapEffect {
        private final Vec3 center;
        private final ItemStack outputStack;
        private final int[] palette;
        /**
         * Phase shift in radians added to every spiral angle, so different outputs start the
         * spiral at different angles.
         */
        private final double spinOffset;
        private final int totalTicks;
        private final Display.ItemDisplay selectorVisualEntity;
        private final Vec3 selectorStart;
        private final double selectorStartAngle;
        private final double selectorStartRadius;
        private final Display.ItemDisplay targetVisualEntity;
        private final Vec3 targetStart;
        private final double targetStartAngle;
        private final double targetStartRadius;
        private final HeadTransformationSettings settings;
        private int remainingTicks;

        private PendingGroundHeadSwapEffect(
                Vec3 center,
                ItemStack outputStack,
                int[] palette,
                int totalTicks,
                int remainingTicks,
                Display.ItemDisplay selectorVisualEntity,
                Vec3 selectorStart,
                double selectorStartAngle,
                double selectorStartRadius,
                Display.ItemDisplay targetVisualEntity,
                Vec3 targetStart,
                double targetStartAngle,
                double targetStartRadius,
                HeadTransformationSettings settings
        ) {
            this.center = center;
            this.outputStack = outputStack;
            this.palette = palette;
            // The hash becomes whole degrees before the radian conversion. A hash of 725 gives 5
            // degrees, about 0.087 radians.
            this.spinOffset = Math.abs(outputStack.hashCode()) % 360 * (Math.PI / 180.0D);
            // At least 1, which keeps effectProgress from dividing by zero.
            this.totalTicks = Math.max(1, totalTicks);
            this.selectorVisualEntity = selectorVisualEntity;
            this.selectorStart = selectorStart;
            this.selectorStartAngle = selectorStartAngle;
            this.selectorStartRadius = selectorStartRadius;
            this.targetVisualEntity = targetVisualEntity;
            this.targetStart = targetStart;
            this.targetStartAngle = targetStartAngle;
            this.targetStartRadius = targetStartRadius;
            // Null settings fall back to defaults, so effect code reads settings without checking.
            this.settings = settings == null ? HeadTransformationSettings.defaults() : settings;
            this.remainingTicks = remainingTicks;
        }
    }
}
