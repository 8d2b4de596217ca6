// Stand-in for the Paper server API (stubs/, see README.md): the materials the plug-in names, and a
// few of each kind to trade.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, false, 64),
    WATER(true, false, 64),
    // Blocks
    STONE(true, false, 64),
    COBBLESTONE(true, false, 64),
    DIRT(true, false, 64),
    OAK_LOG(true, false, 64),
    OAK_PLANKS(true, false, 64),
    DARK_OAK_PLANKS(true, false, 64),
    EMERALD_BLOCK(true, false, 64),
    LIME_WOOL(true, false, 64),
    RED_WOOL(true, false, 64),
    CHEST(true, false, 64),
    ANVIL(true, false, 64),
    BARRIER(true, false, 64),
    SUNFLOWER(true, false, 64),
    OAK_SIGN(true, false, 16),
    BIRCH_SIGN(true, false, 16),
    // Plain items
    EMERALD(false, false, 64),
    DIAMOND(false, false, 64),
    IRON_INGOT(false, false, 64),
    GOLD_INGOT(false, false, 64),
    STICK(false, false, 64),
    PAPER(false, false, 64),
    BOOK(false, false, 64),
    NAME_TAG(false, false, 64),
    COMPASS(false, false, 64),
    CLOCK(false, false, 64),
    FILLED_MAP(false, false, 64),
    LIME_DYE(false, false, 64),
    GRAY_DYE(false, false, 64),
    ENDER_EYE(false, false, 16),
    ARROW(false, false, 64),
    // Food
    BREAD(false, true, 64),
    APPLE(false, true, 64),
    CARROT(false, true, 64),
    COOKED_BEEF(false, true, 64),
    // Tools
    DIAMOND_PICKAXE(false, false, 1),
    IRON_AXE(false, false, 1),
    IRON_SHOVEL(false, false, 1),
    SHEARS(false, false, 1),
    // Weapons and armour
    DIAMOND_SWORD(false, false, 1),
    IRON_SWORD(false, false, 1),
    BOW(false, false, 1),
    SHIELD(false, false, 1),
    IRON_HELMET(false, false, 1),
    DIAMOND_CHESTPLATE(false, false, 1),
    // Redstone parts
    REDSTONE(false, false, 64),
    REPEATER(true, false, 64),
    LEVER(true, false, 64),
    PISTON(true, false, 64);

    private final boolean block;
    private final boolean edible;
    private final int maxStackSize;

    Material(boolean block, boolean edible, int maxStackSize) {
        this.block = block;
        this.edible = edible;
        this.maxStackSize = maxStackSize;
    }

    /** Air and water have no item form. */
    public boolean isItem() { return this != AIR && this != WATER; }

    public boolean isBlock() { return block; }

    public boolean isEdible() { return edible; }

    public int getMaxStackSize() { return maxStackSize; }

    /** Matches the name ignoring case, with an optional "minecraft:" prefix; null when none. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(n)) return m;
        }
        return null;
    }
}
