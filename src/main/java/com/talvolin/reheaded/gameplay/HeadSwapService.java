/*
 * Turns a selector book into a real player head in two ways: a book item entity meeting a
 * supported head item entity on the ground, or a book item entity near a placed skull or head
 * block. Both paths read the selection and transformation settings stored on the book and build
 * the head with HeadFactory. They then hand the visuals to GroundHeadSwapEffects or
 * PlacedHeadSwapEffects. The ground path removes one item from each entity before starting its
 * effect, while the placed path removes one book only after its effect reports that it started.
 */
package com.talvolin.reheaded.gameplay;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Applies supported ground and placed-head interactions. */
public final class HeadSwapService {
    /**
     * Head items that a ground book can convert; any other item is rejected by
     * isSupportedTarget(ItemStack).
     */
    private static final Set<Item> SUPPORTED_TARGET_ITEMS = Set.of(
            Items.PLAYER_HEAD,
            Items.CREEPER_HEAD,
            Items.ZOMBIE_HEAD,
            Items.SKELETON_SKULL,
            Items.WITHER_SKELETON_SKULL,
            Items.DRAGON_HEAD,
            Items.PIGLIN_HEAD
    );

    /**
     * Floor and wall variant of each head kind, fourteen blocks in all; sourceItem maps every one
     * of them, and replacementStateFor reads POWERED from them, so only skull blocks belong here.
     */
    private static final Set<Block> SUPPORTED_TARGET_BLOCKS = Set.of(
            Blocks.PLAYER_HEAD,
            Blocks.PLAYER_WALL_HEAD,
            Blocks.CREEPER_HEAD,
            Blocks.CREEPER_WALL_HEAD,
            Blocks.ZOMBIE_HEAD,
            Blocks.ZOMBIE_WALL_HEAD,
            Blocks.SKELETON_SKULL,
            Blocks.SKELETON_WALL_SKULL,
            Blocks.WITHER_SKELETON_SKULL,
            Blocks.WITHER_SKELETON_WALL_SKULL,
            Blocks.DRAGON_HEAD,
            Blocks.DRAGON_WALL_HEAD,
            Blocks.PIGLIN_HEAD,
            Blocks.PIGLIN_WALL_HEAD
    );

    private HeadSwapService() {
    }

    /** @return True if {@code stack} is one of the supported source head items. */
    public static boolean isSupportedTarget(ItemStack stack) {
        // Null and empty stacks are rejected before the set lookup.
        return stack != null
                && !stack.isEmpty()
                && SUPPORTED_TARGET_ITEMS.contains(stack.getItem());
    }

    /** @return True if {@code state}'s block is one of the supported placed head blocks. */
    public static boolean isSupportedTarget(BlockState state) {
        return state != null && SUPPORTED_TARGET_BLOCKS.contains(state.getBlock());
    }

    /**
     * Attempts to convert a ground selector-book stack with a second ground stack.
     *
     * @return true when a conversion was started and both source stacks were consumed
     */
    public static boolean tryConvertGroundTarget(ServerLevel level, ItemEntity sourceEntity, ItemEntity targetEntity) {
        if (level == null || sourceEntity == null || targetEntity == null) {
            return false;
        }

        ItemStack sourceStack = sourceEntity.getItem();
        ItemStack targetStack = targetEntity.getItem();
        // Targets flagged as locked results by GroundHeadSwapEffects are skipped, as is any item
        // outside SUPPORTED_TARGET_ITEMS.
        if (GroundHeadSwapEffects.isLockedResult(targetEntity)
                || !isSupportedTarget(targetStack)) {
            return false;
        }

        // An empty result here ends the attempt before either entity is changed.
        HeadSelectionData data = SelectorBookFactory.readSelection(sourceStack).orElse(null);
        if (data == null) {
            return false;
        }

        HeadTransformationSettings settings = SelectorBookFactory.readTransformationSettingsOrCurrent(sourceStack);
        // Building the head before any entity is touched means an invalid selection leaves both
        // stacks intact.
        ItemStack headStack = HeadFactory.createHeadStack(data);
        if (headStack.isEmpty()) {
            return false;
        }

        // The effect is centred midway between the two entities horizontally and at the higher of
        // their heights; entities at x 10 and 11 and y 64 and 64.5 give x 10.5 and y 64.5.
        Vec3 center = new Vec3(
                (sourceEntity.getX() + targetEntity.getX()) * 0.5D,
                Math.max(sourceEntity.getY(), targetEntity.getY()),
                (sourceEntity.getZ() + targetEntity.getZ()) * 0.5D
        );
        // One-item copies and both positions are captured before consumption, so the effect still
        // has both originals after a stack of one is discarded.
        ItemStack sourceSingle = singleItemCopy(sourceStack);
        ItemStack targetSingle = singleItemCopy(targetStack);
        Vec3 sourcePos = sourceEntity.position();
        Vec3 targetPos = targetEntity.position();
        // Only one item leaves each entity; any extra books or heads stay in their stacks.
        consumeSingleItem(sourceEntity);
        consumeSingleItem(targetEntity);
        GroundHeadSwapEffects.start(level, center, headStack, data, sourceSingle, sourcePos, targetSingle, targetPos, settings);

        return true;
    }

    /**
     * Attempts to convert a placed skull target with a ground selector-book stack.
     *
     * @return true when the placed swap was started and the source stack was consumed
     */
    public static boolean tryConvertPlacedTarget(ServerLevel level, ItemEntity itemEntity, BlockPos pos) {
        if (level == null || itemEntity == null || pos == null) {
            return false;
        }

        BlockState blockState = level.getBlockState(pos);
        // Anything other than the fourteen supported head blocks ends the attempt.
        if (!isSupportedTarget(blockState)) {
            return false;
        }

        HeadSelectionData data = SelectorBookFactory.readSelection(itemEntity.getItem()).orElse(null);
        if (data == null) {
            return false;
        }

        HeadTransformationSettings settings = SelectorBookFactory.readTransformationSettingsOrCurrent(itemEntity.getItem());
        ItemStack headStack = HeadFactory.createHeadStack(data);
        if (headStack.isEmpty()) {
            return false;
        }

        // The replacement keeps the placed head's orientation and power but becomes a player head
        // block; null only if the state has neither FACING nor ROTATION.
        BlockState replacement = replacementStateFor(blockState);
        if (replacement == null) {
            return false;
        }

        // The block entity supplies the owner profile used for the visual stack of a placed player
        // head.
        if (!(level.getBlockEntity(pos) instanceof SkullBlockEntity skullEntity)) {
            return false;
        }

        ItemStack visualStack = sourceVisualStack(blockState, skullEntity);
        if (visualStack.isEmpty()) {
            return false;
        }

        // The book is consumed only after the effect reports that it started, so a refused start
        // leaves the book on the ground untouched.
        if (!PlacedHeadSwapEffects.start(level, pos, blockState, replacement, visualStack, headStack, data, settings)) {
            return false;
        }
        consumeSingleItem(itemEntity);
        return true;
    }

    private static ItemStack sourceVisualStack(BlockState state, SkullBlockEntity entity) {
        Item item = sourceItem(state);
        // AIR means the block has no mapping in sourceItem, and the swap is abandoned.
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = new ItemStack(item);
        // Only player heads carry a profile; copying it lets the visual stack show the placed
        // head's own skin instead of the default player head.
        if ((state.getBlock() == Blocks.PLAYER_HEAD || state.getBlock() == Blocks.PLAYER_WALL_HEAD)
                && entity != null
                && entity.getOwnerProfile() != null) {
            stack.set(DataComponents.PROFILE, entity.getOwnerProfile());
        }
        return stack;
    }

    private static Item sourceItem(BlockState state) {
        Block block = state.getBlock();
        if (block == Blocks.PLAYER_HEAD || block == Blocks.PLAYER_WALL_HEAD) {
            return Items.PLAYER_HEAD;
        }
        if (block == Blocks.CREEPER_HEAD || block == Blocks.CREEPER_WALL_HEAD) {
            return Items.CREEPER_HEAD;
        }
        if (block == Blocks.ZOMBIE_HEAD || block == Blocks.ZOMBIE_WALL_HEAD) {
            return Items.ZOMBIE_HEAD;
        }
        if (block == Blocks.SKELETON_SKULL || block == Blocks.SKELETON_WALL_SKULL) {
            return Items.SKELETON_SKULL;
        }
        if (block == Blocks.WITHER_SKELETON_SKULL || block == Blocks.WITHER_SKELETON_WALL_SKULL) {
            return Items.WITHER_SKELETON_SKULL;
        }
        if (block == Blocks.DRAGON_HEAD || block == Blocks.DRAGON_WALL_HEAD) {
            return Items.DRAGON_HEAD;
        }
        if (block == Blocks.PIGLIN_HEAD || block == Blocks.PIGLIN_WALL_HEAD) {
            return Items.PIGLIN_HEAD;
        }
        return Items.AIR;
    }

    private static BlockState replacementStateFor(BlockState state) {
        // POWERED is read without a hasProperty check, so this relies on the caller having
        // filtered to skull blocks.
        boolean powered = state.getValue(AbstractSkullBlock.POWERED);
        // Wall variants keep their FACING, so a north-facing creeper wall head becomes a
        // north-facing player wall head.
        if (state.hasProperty(WallSkullBlock.FACING)) {
            return Blocks.PLAYER_WALL_HEAD.defaultBlockState()
                    .setValue(AbstractSkullBlock.POWERED, powered)
                    .setValue(WallSkullBlock.FACING, state.getValue(WallSkullBlock.FACING));
        }

        // Floor variants keep their 16-step ROTATION value, so rotation 4 stays 4.
        if (state.hasProperty(SkullBlock.ROTATION)) {
            return Blocks.PLAYER_HEAD.defaultBlockState()
                    .setValue(AbstractSkullBlock.POWERED, powered)
                    .setValue(SkullBlock.ROTATION, state.getValue(SkullBlock.ROTATION));
        }

        return null;
    }

    private static void consumeSingleItem(ItemEntity itemEntity) {
        // Shrinking a copy and setting it back leaves the stack reference the caller read earlier
        // unchanged; a stack of 3 becomes 2, and a stack of 1 becomes empty and the entity is
        // discarded.
        ItemStack remaining = itemEntity.getItem().copy();
        remaining.shrink(1);
        if (remaining.isEmpty()) {
            itemEntity.discard();
            return;
        }

        itemEntity.setItem(remaining);
    }

    /**
     * Returns a count-one copy with the same components, so a stack of 5 zombie heads gives one
     * zombie head; null or empty input gives EMPTY.
     */
    private static ItemStack singleItemCopy(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }
}
