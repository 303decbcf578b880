// Stand-in for the game's PlayerAdvancements: one player's advancement progress and selected tab.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerAdvancements {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerAdvancements");

    private final ServerPlayer player;
    private final Map<Identifier, AdvancementProgress> progress = new LinkedHashMap<>();
    private AdvancementHolder selectedTab;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), id -> new AdvancementProgress(holder.value().criteria()));
    }

    /** Completes one criterion; true when it was newly completed. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress current = getOrStartProgress(holder);
        boolean wasDone = current.isDone();
        if (!current.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && current.isDone()) {
            // Completion is only logged here; the game's PlayerAdvancements also grants the
            // advancement's rewards and may announce it in chat.
            LOGGER.info("{} has made the advancement [{}]", player.getName().getString(), holder.value().title().orElse(holder.id().toString()));
        }
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }

    public void setSelectedTab(AdvancementHolder holder) {
        this.selectedTab = holder;
    }

    public AdvancementHolder getSelectedTab() {
        return selectedTab;
    }

    /** Progress by advancement id, for consoles and tests. */
    public Map<Identifier, AdvancementProgress> progress() {
        return progress;
    }
}
