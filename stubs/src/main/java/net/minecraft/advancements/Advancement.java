// Stand-in for the game's Advancement: parent, title and criterion names (all criteria are required).
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

import java.util.List;
import java.util.Optional;

public record Advancement(Optional<Identifier> parent, Optional<String> title, List<String> criteria) {
    public Advancement {
        criteria = List.copyOf(criteria);
    }
}
