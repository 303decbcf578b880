// Stand-in for the game's EntityType: an entity kind with its id and size.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", 0.0F, 0.0F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F);

    private final Identifier id;
    private final float width;
    private final float height;

    private EntityType(String path, float width, float height) {
        // Built directly and never registered, unlike the game's types, which are in its entity
        // type registry.
        this.id = Identifier.withDefaultNamespace(path);
        this.width = width;
        this.height = height;
    }

    public Identifier id() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
