// Stand-in for the game's AbstractSkullBlock: mob heads and skulls, with a SkullBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;

public abstract class AbstractSkullBlock extends Block {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    protected AbstractSkullBlock(Identifier id) {
        super(id);
    }

    @Override
    protected void addDefaultValues(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(POWERED, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkullBlockEntity(pos, state);
    }
}
