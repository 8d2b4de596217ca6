// Stand-in for the Paper server API (stubs/, see README.md): a player's 36 slots; the main hand is the
// held slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, null);
    }

    public int getHeldItemSlot() { return heldSlot; }

    /**
     * Any slot is taken here; Paper throws for a slot outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    /** Air when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(heldSlot);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
}
