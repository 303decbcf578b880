package com.talvolin.reheaded.gameplay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Finds nearby placed skull blocks for a dropped selector book.
 *
 * <p>The nearest supported block within {@link #TARGET_SEARCH_RADIUS} is chosen;
 * the actual swap is delegated to {@link HeadSwapService}.</p>
 *
 * <p>Inputs:
 *   <ul>
 *     <li>{@code level} — the server-side level to search.</li>
 *     <li>{@code entity} — the {@link ItemEntity} carrying the selector book.</li>
 *   </ul>
 * </p>
 *
 * <p>Outputs: a boolean indicating whether a skull was found and swapped.</p>
 *
 * <p>Side effects: delegates to {@link HeadSwapService#tryConvertPlacedTarget}.
 * Detection-only — never mutates world state directly.</p>
 */
public final class PlacedSkullSwapHandler {
    /**
     * Measured from the block centre to the entity position.
     */
    private static final double TARGET_SEARCH_RADIUS = 1.75D;
    /**
     * Compared against squared distances to avoid a square root: 1.75² = 3.0625.
     */
    private static final double TARGET_SEARCH_RADIUS_SQUARED = TARGET_SEARCH_RADIUS * TARGET_SEARCH_RADIUS;

    private PlacedSkullSwapHandler() {
    }

    /**
     * Scans around an {@link ItemEntity} for a nearby placed skull and
     * (if found) attempts to apply the selector book to it.
     *
     * @param level  the server level — passed through to {@link HeadSwapService}.
     * @param entity the selector-book item entity. May be {@code null}.
     * @return {@code true} if a nearby skull was found AND the swap succeeded;
     *         {@code false} otherwise.
     */
    public static boolean tryConvertNearbyTarget(ServerLevel level, ItemEntity entity) {
        BlockPos pos = findNearbyTarget(level, entity);
        // No placed swap is attempted when no skull is in range.
        return pos != null && HeadSwapService.tryConvertPlacedTarget(level, entity, pos);
    }

    /**
     * Iterates an integer box around the block containing the entity's position and
     * returns the nearest supported skull, or {@code null} if none is in range.
     *
     * @param level  the server level.
     * @param entity the entity to find a target near. Returns {@code null} if null
     *               or dead.
     * @return immutable {@link BlockPos} of the nearest skull in range, or
     *         {@code null}.
     *
     * <p><b>Cost note:</b> the box spans 5x5x5 blocks, so the worst case is
     * 125 block-state reads per call.</p>
     */
    private static BlockPos findNearbyTarget(ServerLevel level, ItemEntity entity) {
        // A dead entity, such as a book already consumed, is never used again.
        if (level == null || entity == null || !entity.isAlive()) {
            return null;
        }

        BlockPos pos = BlockPos.containing(entity.position());
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;
        // ceil(1.75) = 2, so each axis spans -2..+2: 5 blocks, 125 positions. The cube fully
        // contains the search sphere.
        int radius = (int) Math.ceil(TARGET_SEARCH_RADIUS);
        for (int x = pos.getX() - radius; x <= pos.getX() + radius; x++) {
            for (int y = pos.getY() - radius; y <= pos.getY() + radius; y++) {
                for (int z = pos.getZ() - radius; z <= pos.getZ() + radius; z++) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!HeadSwapService.isSupportedTarget(level.getBlockState(candidate))) {
                        continue;
                    }

                    double distToCenterSqr = candidate.distToCenterSqr(entity.position());
                    // Drops box corners whose centres lie beyond the true radius.
                    if (distToCenterSqr > TARGET_SEARCH_RADIUS_SQUARED) {
                        continue;
                    }
                    // Strict less-than keeps the first hit on ties, which is the lowest x, then y,
                    // then z.
                    if (distToCenterSqr < bestDistSqr) {
                        bestDistSqr = distToCenterSqr;
                        best = candidate.immutable();
                    }
                }
            }
        }

        return best;
    }
}
