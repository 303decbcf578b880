// Stand-in for the game's WallSkullBlock: a head on a wall, facing a horizontal direction.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;
import java.util.Map;

public class WallSkullBlock extends AbstractSkullBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    /**
     * As in SkullBlock here, the game's constructor also takes a skull type and block properties.
     */
    public WallSkullBlock(Identifier id) {
        super(id);
    }

    @Override
    protected void addDefaultValues(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(FACING, Direction.NORTH);
        super.addDefaultValues(defaults);
    }
}
