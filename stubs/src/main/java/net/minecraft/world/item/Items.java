// Stand-in for the game's Items: the items the mod and the consoles use.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/**
 * The game registers far more items; here Item.byId and Item.all see only these and any created
 * elsewhere.
 */
public final class Items {
    public static final Item AIR = item("air", "Air", 64);
    public static final Item PLAYER_HEAD = item("player_head", "Player Head", 64);
    public static final Item CREEPER_HEAD = item("creeper_head", "Creeper Head", 64);
    public static final Item ZOMBIE_HEAD = item("zombie_head", "Zombie Head", 64);
    public static final Item SKELETON_SKULL = item("skeleton_skull", "Skeleton Skull", 64);
    public static final Item WITHER_SKELETON_SKULL = item("wither_skeleton_skull", "Wither Skeleton Skull", 64);
    public static final Item DRAGON_HEAD = item("dragon_head", "Dragon Head", 64);
    public static final Item PIGLIN_HEAD = item("piglin_head", "Piglin Head", 64);
    public static final Item BOOK = item("book", "Book", 64);
    public static final Item WRITABLE_BOOK = item("writable_book", "Book and Quill", 1);
    public static final Item WRITTEN_BOOK = item("written_book", "Written Book", 16);

    private Items() {
    }

    private static Item item(String path, String name, int maxStackSize) {
        return new Item(Identifier.withDefaultNamespace(path), name, maxStackSize);
    }
}
