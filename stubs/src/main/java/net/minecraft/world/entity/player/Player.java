// Stand-in for the game's Player: an entity with a game profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.inventory = new Inventory(this);
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    /**
     * Always 1.62 above the feet in this stub; in the game, the eye height follows the player's
     * pose and is lower when crouching.
     */
    public double getEyeY() {
        return getY() + 1.62D;
    }

    public abstract boolean isCreative();
}
