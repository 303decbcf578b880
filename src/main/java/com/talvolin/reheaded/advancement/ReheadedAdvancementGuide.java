/*
 * Grants the mod's guide advancements (root, get_started and using_mod) to each online player once
 * per session, tracked by UUID. tick walks the player list and passes each player not yet seen to
 * syncPlayerGuide. syncPlayerGuide looks up the three advancements and awards all their remaining
 * criteria through grantAllCriteria. clear empties the seen set, so the next tick syncs every
 * online player again.
 */
package com.talvolin.reheaded.advancement;

import com.talvolin.reheaded.ReheadedMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ReheadedAdvancementGuide {
    private static final @NonNull Identifier ROOT_ADVANCEMENT_ID = advancementId("root");
    private static final @NonNull Identifier GET_STARTED_ADVANCEMENT_ID = advancementId("get_started");
    private static final @NonNull Identifier USING_MOD_ADVANCEMENT_ID = advancementId("using_mod");

    /**
     * A UUID stays here from its first tick online until clear, even after the player leaves, so a
     * player who rejoins is not synced again.
     */
    private static final Set<UUID> syncedPlayers = new HashSet<>();

    private ReheadedAdvancementGuide() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            // add returns false for a UUID already present, so each player is synced at most once
            // between calls to clear. The UUID is recorded before syncing, so a sync that returns
            // early because root is missing is not retried.
            if (!syncedPlayers.add(player.getUUID())) {
                continue;
            }

            syncPlayerGuide(server, player);
        }
    }

    public static void clear() {
        syncedPlayers.clear();
    }

    private static void syncPlayerGuide(final MinecraftServer server, final ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }

        final @Nullable AdvancementHolder root = lookupAdvancement(server, ROOT_ADVANCEMENT_ID);
        final @Nullable AdvancementHolder getStarted = lookupAdvancement(server, GET_STARTED_ADVANCEMENT_ID);
        final @Nullable AdvancementHolder usingMod = lookupAdvancement(server, USING_MOD_ADVANCEMENT_ID);

        // Without the root advancement nothing is granted, and get_started and using_mod are
        // skipped as well.
        if (root == null) {
            return;
        }

        final PlayerAdvancements advancements = player.getAdvancements();

        // Select the guide's tab when the root is newly granted.
        // grantAllCriteria returns true only if some criterion was newly awarded, so the tab is
        // switched on the first grant and not on later syncs.
        if (grantAllCriteria(advancements, root)) {
            advancements.setSelectedTab(root);
        }

        if (getStarted != null) {
            grantAllCriteria(advancements, getStarted);
        }

        if (usingMod != null) {
            grantAllCriteria(advancements, usingMod);
        }
    }

    private static boolean grantAllCriteria(final @NonNull PlayerAdvancements advancements, final @NonNull AdvancementHolder holder) {
        final AdvancementProgress progress = advancements.getOrStartProgress(holder);

        // An advancement that is already complete reports false, so the tab is not selected again
        // for a player who already has the root.
        if (progress.isDone()) {
            return false;
        }

        boolean awarded = false;
        // The remaining criteria are copied first so the loop does not iterate the progress while
        // award updates it.
        List<String> remaining = new ArrayList<>();
        for (final String criterion : progress.getRemainingCriteria()) {
            remaining.add(Objects.requireNonNull(criterion));
        }

        for (final String criterion : remaining) {
            if (advancements.award(holder, criterion)) {
                awarded = true;
            }
        }

        // True if at least one award call reported a newly granted criterion.
        return awarded;
    }

    private static @NonNull Identifier advancementId(final @NonNull String path) {
        return Objects.requireNonNull(Identifier.fromNamespaceAndPath(ReheadedMod.MOD_ID, path));
    }

    private static @Nullable AdvancementHolder lookupAdvancement(final @NonNull MinecraftServer server, final @NonNull Identifier identifier) {
        return server.getAdvancements().get(identifier);
    }
}
