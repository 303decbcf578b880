// Stand-in for the game's Display entities: a transformation with interpolation; ItemDisplay shows an item.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    /**
     * These values are plain fields rather than synced entity data, so nothing here is sent to
     * clients or interpolated.
     */
    private Transformation transformation = Transformation.identity();
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private int transformationInterpolationDelay;
    private int transformationInterpolationDuration;
    private int posRotInterpolationDuration;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setTransformation(Transformation value) {
        this.transformation = value;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setBillboardConstraints(BillboardConstraints value) {
        this.billboardConstraints = value;
    }

    public BillboardConstraints getBillboardConstraints() {
        return billboardConstraints;
    }

    public void setTransformationInterpolationDelay(int ticks) {
        this.transformationInterpolationDelay = ticks;
    }

    public int getTransformationInterpolationDelay() {
        return transformationInterpolationDelay;
    }

    public void setTransformationInterpolationDuration(int ticks) {
        this.transformationInterpolationDuration = ticks;
    }

    public int getTransformationInterpolationDuration() {
        return transformationInterpolationDuration;
    }

    public void setPosRotInterpolationDuration(int ticks) {
        this.posRotInterpolationDuration = ticks;
    }

    public int getPosRotInterpolationDuration() {
        return posRotInterpolationDuration;
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemTransform(ItemDisplayContext context) {
            this.itemTransform = context;
        }

        public ItemDisplayContext getItemTransform() {
            return itemTransform;
        }

        @Override
        public Component getName() {
            // The game's item display has no such override and uses its type name; here the name
            // shows the held item.
            return Component.literal("item_display of " + itemStack.getHoverName().getString());
        }
    }
}
