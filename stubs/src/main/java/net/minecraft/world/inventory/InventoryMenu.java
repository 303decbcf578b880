// Stand-in for the game's InventoryMenu: the player's own inventory screen; broadcastChanges syncs it to the client.
package net.minecraft.world.inventory;

public class InventoryMenu {
    private int broadcasts;

    /** The client reads the inventory directly in the stand-in; this only counts the syncs. */
    public void broadcastChanges() {
        broadcasts++;
    }

    public int broadcastCount() {
        return broadcasts;
    }
}
