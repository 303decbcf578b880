// Stand-in for the game's Block: a block kind with an id, a default state and optionally a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Block {
    private static final Map<Identifier, Block> BY_ID = new LinkedHashMap<>();

    private final Identifier id;
    private final BlockState defaultState;

    public Block(Identifier id) {
        this.id = id;
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        addDefaultValues(defaults);
        this.defaultState = new BlockState(this, defaults);
        BY_ID.put(id, this);
    }

    /** The block with this id, or null (the stand-in's block registry). */
    public static Block byId(Identifier id) {
        Blocks.AIR.getClass();
        return BY_ID.get(id);
    }

    public static Collection<Block> all() {
        Blocks.AIR.getClass();
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    /** Subclasses add their properties with default values. */
    protected void addDefaultValues(Map<Property<?>, Comparable<?>> defaults) {
    }

    public Identifier getId() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return this == Blocks.AIR;
    }

    /** The block entity for a newly set state of this block, or null when the block has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
