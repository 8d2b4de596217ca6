// Stand-in for the Paper server API (stubs/, see README.md): enchantments with their normal maximum
// level.
package org.bukkit.enchantments;

public enum Enchantment {
    SHARPNESS(5),
    PROTECTION(4),
    EFFICIENCY(5),
    UNBREAKING(3),
    FORTUNE(3),
    MENDING(1);

    private final int maxLevel;

    Enchantment(int maxLevel) { this.maxLevel = maxLevel; }

    public int getMaxLevel() { return maxLevel; }
}
