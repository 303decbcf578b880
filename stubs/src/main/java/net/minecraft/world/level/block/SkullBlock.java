// Stand-in for the game's SkullBlock: a floor head with 16 rotations.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Map;

/**
 * The game's constructor also takes a skull type and block properties.
 */
public class SkullBlock extends AbstractSkullBlock {
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 15);

    public SkullBlock(Identifier id) {
        super(id);
    }

    @Override
    protected void addDefaultValues(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(ROTATION, 0);
        super.addDefaultValues(defaults);
    }
}
