/*
 * Resolves the market buy tax, sell tax and listing fee for a material from three layers of
 * configuration: per-item entries, then the first matching category, then defaults. The
 * constructor reads defaults first. It then reads every category except ALL, with defaults as
 * fallback, and then each item, with its resolved category as fallback. An item entry therefore
 * only needs the keys it changes. feesFor walks the same layers at lookup time.
 */
package com.example.emeraldstandard.fees;

import com.example.emeraldstandard.market.gui.Category;

import java.util.EnumMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads fee settings from the configuration.
 *
 * Supports:
 * - defaults
 * - categories (COMBAT/TOOLS/FOOD/REDSTONE/BLOCKS/ITEMS)
 * - per-item materials (e.g. DIAMOND_SWORD)
 *
 * Tax percent values are stored as parts-per-million (PPM).
 * Listing fee is stored in cents.
 */
public final class FeePolicy {
    public static record Fees(int buyTaxPpm, int sellTaxPpm, long listingFeeCents) {}

    private final EnumMap<Category, Fees> byCategory = new EnumMap<>(Category.class);
    private final EnumMap<Material, Fees> byItem = new EnumMap<>(Material.class);
    private final Fees defaults;

    public FeePolicy(FileConfiguration config) {
        this.defaults = readFees(config, "market.fees.defaults");

        for (Category c : Category.values()) {
            if (c == Category.ALL) continue;
            String path = "market.fees.categories." + c.name();
            // Categories must be filled before items, because item fallbacks come from
            // resolveCategory reading byCategory.
            byCategory.put(c, readFees(config, path, defaults));
        }

        ConfigurationSection items = config.getConfigurationSection("market.fees.items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                Material mat = Material.matchMaterial(key);
                // Unknown material names and AIR are skipped without a message.
                if (mat == null || mat == Material.AIR) continue;
                byItem.put(mat, readFees(config, "market.fees.items." + key, resolveCategory(mat)));
            }
        }
    }

    public Fees feesFor(Material material) {
        Fees item = byItem.get(material);
        if (item != null) return item;

        Fees cat = resolveCategory(material);
        return (cat != null) ? cat : defaults;
    }

    private Fees resolveCategory(Material material) {
        if (material == null) return defaults;

        // The order decides overlaps: a material accepted by both TOOLS and ITEMS gets the TOOLS
        // fees.
        Category[] order = new Category[] {
                Category.COMBAT,
                Category.TOOLS,
                Category.FOOD,
                Category.REDSTONE,
                Category.BLOCKS,
                Category.ITEMS
        };

        for (Category c : order) {
            if (c.filter.test(material)) return byCategory.getOrDefault(c, defaults);
        }
        return defaults;
    }

    private static Fees readFees(FileConfiguration c, String path) {
        double buy = c.getDouble(path + ".buyTaxPercent", 0.0);
        double sell = c.getDouble(path + ".sellTaxPercent", 0.0);
        double listingDollars = c.getDouble(path + ".listingFeeDollars", 0.0);

        return new Fees(
                percentToPpm(buy),
                percentToPpm(sell),
                dollarsToCents(listingDollars)
        );
    }

    private static Fees readFees(FileConfiguration c, String path, Fees fallback) {
        // Fallback values are turned back into percent and dollars to serve as config defaults and
        // are then re-encoded, so an unset key reproduces the fallback.
        double buy = c.getDouble(path + ".buyTaxPercent", ppmToPercent(fallback.buyTaxPpm));
        double sell = c.getDouble(path + ".sellTaxPercent", ppmToPercent(fallback.sellTaxPpm));
        double listingDollars = c.getDouble(path + ".listingFeeDollars", fallback.listingFeeCents / 100.0);

        return new Fees(
                percentToPpm(buy),
                percentToPpm(sell),
                dollarsToCents(listingDollars)
        );
    }

    /**
     * Scales percent to parts per million: 2.5 becomes 25000, and negatives clamp to 0.
     */
    public static int percentToPpm(double percent) {
        return (int) Math.max(0, Math.round(percent * 10000.0));
    }

    public static double ppmToPercent(int ppm) {
        return ppm / 10000.0;
    }

    /**
     * Rounds to the nearest cent, so 1.999 becomes 200, and negatives clamp to 0.
     */
    public static long dollarsToCents(double dollars) {
        return Math.max(0, Math.round(dollars * 100.0));
    }
}
