// Stand-in for the Paper server API (stubs/, see README.md): an open screen, its top inventory above
// the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public final class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }

    public Player getPlayer() { return player; }
}
