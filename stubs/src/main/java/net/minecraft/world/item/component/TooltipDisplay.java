// Stand-in for the game's TooltipDisplay: which components an item's tooltip hides.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, new LinkedHashSet<>());

    public TooltipDisplay {
        hiddenComponents = Collections.unmodifiableSequencedSet(new LinkedHashSet<>(hiddenComponents));
    }

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        LinkedHashSet<DataComponentType<?>> copy = new LinkedHashSet<>(hiddenComponents);
        if (hidden) {
            copy.add(type);
        } else {
            copy.remove(type);
        }
        return new TooltipDisplay(hideTooltip, copy);
    }

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
