/*
 * Each constant passes a Predicate<Material> to the constructor, which stores it in the public
 * filter field. The predicates test Material's own flags or match the enum name against fixed
 * suffixes and fixed name sets.
 */
package com.example.emeraldstandard.market.gui;

import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * Market categories. ALL takes every material; the others sort materials by kind, and a material
 * may fall in more than one.
 */
public enum Category {
    ALL(m -> true),
    BLOCKS(Material::isBlock),
    /**
     * Block materials are excluded here, so any material for which isBlock() is true lists under
     * BLOCKS but never under ITEMS.
     */
    ITEMS(m -> m.isItem() && !m.isBlock()),
    FOOD(Material::isEdible),
    /**
     * Names are compared with Material.name(), the upper-case enum constant, so DIAMOND_PICKAXE
     * matches through the "_PICKAXE" suffix.
     */
    TOOLS(m -> endsWith(m, "_PICKAXE", "_AXE", "_SHOVEL", "_HOE")
            || Set.of("SHEARS", "FISHING_ROD", "FLINT_AND_STEEL").contains(m.name())),
    COMBAT(m -> endsWith(m, "_SWORD", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS")
            || Set.of("BOW", "CROSSBOW", "TRIDENT", "SHIELD", "ARROW").contains(m.name())),
    /**
     * Any name containing REDSTONE matches, so a block such as REDSTONE_BLOCK is listed under both
     * REDSTONE and BLOCKS.
     */
    REDSTONE(m -> m.name().contains("REDSTONE") || endsWith(m, "_BUTTON", "_PRESSURE_PLATE")
            || Set.of("REPEATER", "COMPARATOR", "LEVER", "PISTON", "STICKY_PISTON", "OBSERVER", "HOPPER",
                    "DISPENSER", "DROPPER").contains(m.name()));

    public final Predicate<Material> filter;

    Category(Predicate<Material> filter) {
        this.filter = filter;
    }

    /**
     * Returns true at the first suffix that matches; called with no suffixes it returns false.
     */
    private static boolean endsWith(Material m, String... suffixes) {
        for (String s : suffixes) {
            if (m.name().endsWith(s)) return true;
        }
        return false;
    }
}
