/*
 * Runs on each level tick. It advances ground and placed head-swap effects on every tick, and
 * every fifth game tick it looks for selector-book item entities that are not visual items. Each
 * live book first tries to convert a dropped item target next to it, and if that fails, a placed
 * skull nearby.
 */
package com.talvolin.reheaded.gameplay;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public final class BookDropSwapHandler {
    private static final long SCAN_INTERVAL_TICKS = 5L;
    private static final double TARGET_SEARCH_RADIUS = 1.35D;

    private BookDropSwapHandler() {
    }

    public static void tick(ServerLevel world) {
        if (world == null) {
            return;
        }

        // Effects advance on every tick, before the interval check, so they keep moving on ticks
        // with no scan.
        GroundHeadSwapEffects.tick(world);
        PlacedHeadSwapEffects.tick(world);

        // Scans run only on game times divisible by 5, such as 0, 5 and 10; at time 12 the method
        // returns here.
        if (world.getGameTime() % SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        List<? extends ItemEntity> bookEntities = world.getEntities(
            EntityTypeTest.forClass(ItemEntity.class),
            entity -> SelectorBookFactory.isSelectorBook(entity.getItem()) && !GroundHeadSwapEffects.isVisualItem(entity.getItem())
        );

        for (ItemEntity bookEntity : bookEntities) {
            // The list is built before any conversion runs, so a book killed earlier in this pass
            // is still in it.
            if (!bookEntity.isAlive()) {
                continue;
            }

            ItemEntity target = findNearbyTarget(world, bookEntity);
            // A placed skull is tried only when there is no ground target or the ground conversion
            // fails.
            if (target != null && HeadSwapService.tryConvertGroundTarget(world, bookEntity, target)) {
                continue;
            }

            if (PlacedSkullSwapHandler.tryConvertNearbyTarget(world, bookEntity)) {
                continue;
            }
        }
    }

    private static ItemEntity findNearbyTarget(ServerLevel world, ItemEntity bookEntity) {
        // The search box grows by 1.35 blocks on each side of the book's bounding box.
        AABB search = bookEntity.getBoundingBox().inflate(TARGET_SEARCH_RADIUS);
        List<ItemEntity> candidates = world.getEntitiesOfClass(ItemEntity.class, search, entity ->
            entity != bookEntity
                && entity.isAlive()
                && !GroundHeadSwapEffects.isVisualItem(entity.getItem())
                && !GroundHeadSwapEffects.isLockedResult(entity)
                && HeadSwapService.isSupportedTarget(entity.getItem())
        );

        if (candidates.isEmpty()) {
            return null;
        }
        // Returns the first match in the order the level lists them, not the nearest one.
        return candidates.get(0);
    }
}
