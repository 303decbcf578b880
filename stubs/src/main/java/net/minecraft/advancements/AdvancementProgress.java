// Stand-in for the game's AdvancementProgress: which criteria a player has completed.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every criterion is required here, whereas the game groups criteria so that one per group
 * suffices; completion times aren't kept either.
 */
public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = List.copyOf(criteria);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && completed.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !completed.isEmpty();
    }

    /** True when the criterion exists and was not completed before. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && completed.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return completed.remove(criterion);
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        for (String criterion : criteria) {
            if (!completed.contains(criterion)) {
                remaining.add(criterion);
            }
        }
        return remaining;
    }

    public Iterable<String> getCompletedCriteria() {
        return List.copyOf(completed);
    }

    @Override
    public String toString() {
        return "AdvancementProgress{completed=" + completed + ", criteria=" + criteria + "}";
    }
}
