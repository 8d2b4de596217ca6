// Stand-in for the Paper server API (stubs/, see README.md): a row of item slots with a holder and a
// title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    /**
     * Any size is taken, while Bukkit.createInventory requires a multiple of 9 up to 54.
     */
    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return slots.length; }

    public Component getTitle() { return title; }

    /** The stack in the slot itself, so changing its amount changes the slot; null when empty. */
    public ItemStack getItem(int slot) { return slots[slot]; }

    /** Stores a copy; null or air empties the slot. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) ? null : item.clone();
    }

    /**
     * Tops up like stacks to their stack size, then fills empty slots; what does not fit comes back
     * keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                    int add = Math.min(amount, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + add);
                    amount -= add;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    int add = Math.min(amount, max);
                    slots[s] = item.clone();
                    slots[s].setAmount(add);
                    amount -= add;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] != null && slots[s].getType() == material) found.put(s, slots[s]);
        }
        return found;
    }
}
