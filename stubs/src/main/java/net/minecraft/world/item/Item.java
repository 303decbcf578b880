// Stand-in for the game's Item: an item kind with an id, a default name and a stack size.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Item implements ItemLike {
    private static final Map<Identifier, Item> BY_ID = new LinkedHashMap<>();

    private final Identifier id;
    private final String name;
    private final int maxStackSize;

    public Item(Identifier id, String name, int maxStackSize) {
        this.id = id;
        this.name = name;
        this.maxStackSize = maxStackSize;
        BY_ID.put(id, this);
    }

    /** The item with this id, or null (the stand-in's item registry). */
    public static Item byId(Identifier id) {
        Items.AIR.getClass();
        return BY_ID.get(id);
    }

    public static Collection<Item> all() {
        Items.AIR.getClass();
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    public Identifier getId() {
        return id;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
