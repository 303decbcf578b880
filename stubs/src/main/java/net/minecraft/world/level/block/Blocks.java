// Stand-in for the game's Blocks: air, stone and the fourteen head/skull blocks.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

/**
 * The game registers far more blocks; here Block.byId and Block.all see only these sixteen and any
 * created elsewhere.
 */
public final class Blocks {
    public static final Block AIR = new Block(Identifier.withDefaultNamespace("air"));
    public static final Block STONE = new Block(Identifier.withDefaultNamespace("stone"));
    public static final Block PLAYER_HEAD = floor("player_head");
    public static final Block PLAYER_WALL_HEAD = wall("player_wall_head");
    public static final Block CREEPER_HEAD = floor("creeper_head");
    public static final Block CREEPER_WALL_HEAD = wall("creeper_wall_head");
    public static final Block ZOMBIE_HEAD = floor("zombie_head");
    public static final Block ZOMBIE_WALL_HEAD = wall("zombie_wall_head");
    public static final Block SKELETON_SKULL = floor("skeleton_skull");
    public static final Block SKELETON_WALL_SKULL = wall("skeleton_wall_skull");
    public static final Block WITHER_SKELETON_SKULL = floor("wither_skeleton_skull");
    public static final Block WITHER_SKELETON_WALL_SKULL = wall("wither_skeleton_wall_skull");
    public static final Block DRAGON_HEAD = floor("dragon_head");
    public static final Block DRAGON_WALL_HEAD = wall("dragon_wall_head");
    public static final Block PIGLIN_HEAD = floor("piglin_head");
    public static final Block PIGLIN_WALL_HEAD = wall("piglin_wall_head");

    private Blocks() {
    }

    private static Block floor(String path) {
        return new SkullBlock(Identifier.withDefaultNamespace(path));
    }

    private static Block wall(String path) {
        return new WallSkullBlock(Identifier.withDefaultNamespace(path));
    }
}
