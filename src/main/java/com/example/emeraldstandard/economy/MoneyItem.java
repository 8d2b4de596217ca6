/*
 * Creates paper banknotes and recognizes them by two persistent-data tags rather than by name or
 * lore. createNote writes a flag byte of 1 and the value in cents. isNote requires paper, that
 * flag and the value tag, and getNoteValueCents reads the value only after isNote passes. Renamed
 * plain paper is therefore never treated as money.
 */
package com.example.emeraldstandard.economy;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * In-game money note (Paper) tagged via PersistentDataContainer.
 */
public final class MoneyItem {
    /**
     * Note sizes in whole dollars; createNote accepts any int and does not check against this
     * list.
     */
    public static final int[] NOTE_DENOMS_DOLLARS = {1, 5, 10, 25, 50, 100, 250, 500};

    private final NamespacedKey keyMoney;
    private final NamespacedKey keyValueCents;

    /**
     * Both keys are namespaced to the plugin, so tags with the same names from another plugin do
     * not match.
     */
    public MoneyItem(Plugin plugin) {
        this.keyMoney = new NamespacedKey(plugin, "money");
        this.keyValueCents = new NamespacedKey(plugin, "value_cents");
    }

    public ItemStack createNote(int dollars) {
        // A 25-dollar note stores 2500 cents.
        int cents = dollars * 100;

        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        meta.displayName(Component.text("$" + dollars + " Note", NamedTextColor.GREEN));
        meta.lore(List.of(
                Component.text("Emerald-backed banknote", NamedTextColor.GRAY),
                Component.text("Value: $" + dollars + ".00", NamedTextColor.YELLOW)
        ));

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(keyMoney, PersistentDataType.BYTE, (byte) 1);
        pdc.set(keyValueCents, PersistentDataType.INTEGER, cents);

        item.setItemMeta(meta);
        return item;
    }

    public boolean isNote(ItemStack stack) {
        if (stack == null || stack.getType() != Material.PAPER) return false;
        if (!stack.hasItemMeta()) return false;

        PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        Byte flag = pdc.get(keyMoney, PersistentDataType.BYTE);
        return flag != null
                && flag == 1
                && pdc.has(keyValueCents, PersistentDataType.INTEGER);
    }

    public int getNoteValueCents(ItemStack stack) {
        // Returns 0 for anything that is not a note, so callers can sum many stacks without
        // checking each one first.
        if (!isNote(stack)) return 0;
        Integer v = stack.getItemMeta()
                .getPersistentDataContainer()
                .get(keyValueCents, PersistentDataType.INTEGER);
        return (v == null) ? 0 : v;
    }
}
