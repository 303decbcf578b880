package com.talvolin.reheaded.gameplay;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.network.RequestSelectedHeadPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side coordinator for head-selection requests.
 *
 * <p>Outside creative the player receives a selector book. In creative the
 * player receives the vanilla head item directly.</p>
 *
 * <p>Inputs:
 *   <ul>
 *     <li>{@code player} — the requesting player; null is a no-op.</li>
 *     <li>{@code request} — the client payload to convert into selection data.</li>
 *   </ul>
 * </p>
 *
 * <p>Outputs: on success, a book or head stack is added to the player's inventory (dropped if full).
 * On invalid input, nothing happens.</p>
 *
 * <p>Side effects: inventory mutation; may drop an item entity into the world.
 * No world block changes, no persistent data writes.</p>
 */
public final class HeadSelectionService {
    private HeadSelectionService() {
    }

    /**
     * Converts the payload into selection data and runs the
     * {@link #handleSelectionRequest(ServerPlayer, HeadSelectionData,
     * HeadTransformationSettings)} grant flow.
     */
    public static void handleSelectionRequest(ServerPlayer player, RequestSelectedHeadPayload request) {
        // A null payload is ignored; a null player is handled in the overload below.
        if (request == null) {
            return;
        }

        handleSelectionRequest(player, request.toSelectionData(), request.toTransformationSettings());
    }

    /** Grants a book or head with current transformation settings. */
    public static void handleSelectionRequest(ServerPlayer player, HeadSelectionData data) {
        handleSelectionRequest(
                player,
                data,
                HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
        );
    }

    /** Builds the appropriate stack for the gamemode, offers it to inventory, drops if full. */
    public static void handleSelectionRequest(
            ServerPlayer player,
            HeadSelectionData data,
            HeadTransformationSettings transformationSettings
    ) {
        if (player == null || data == null) {
            return;
        }

        if (!data.isValid()) {
            return;
        }

        // A null settings argument falls back to the config current at request time.
        HeadTransformationSettings resolvedSettings = transformationSettings == null
                ? HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
                : transformationSettings;
        // Creative players get the finished head. Everyone else gets a book that also carries the
        // transformation settings.
        ItemStack stack = player.isCreative()
                ? HeadFactory.createHeadStack(data)
                : SelectorBookFactory.createSelectorBook(data, resolvedSettings);
        if (stack.isEmpty()) {
            return;
        }

        // Inventory.add takes what fits from the stack; on failure whatever is left in it is
        // dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
