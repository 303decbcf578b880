// Stand-in for the game's SkullBlockEntity: a placed head's owner profile and custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    private ResolvableProfile owner;
    private Component customName;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ResolvableProfile getOwnerProfile() {
        return owner;
    }

    public void setOwner(ResolvableProfile profile) {
        this.owner = profile;
        setChanged();
    }

    public Component getCustomName() {
        return customName;
    }

    @Override
    protected void applyImplicitComponents(ItemStack stack) {
        // Reads only the profile and custom name; the game also takes the note block sound
        // component.
        owner = stack.get(DataComponents.PROFILE);
        customName = stack.get(DataComponents.CUSTOM_NAME);
    }
}
