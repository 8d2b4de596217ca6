/*
 * Registers a default for each configuration key the plugin defines and then writes any keys
 * missing from the plugin's config file back to disk. Every default is added to the plugin's
 * shared FileConfiguration first. Only after all of them are added does apply enable copyDefaults
 * and save. Values already present in the file are kept, because addDefault only supplies a value
 * for keys the file does not set.
 */
package com.example.emeraldstandard.config;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Holds only the static apply method; the private constructor prevents instances.
 */
public final class ConfigDefaults {
    private ConfigDefaults() {}

    /**
     * Fills the defaults and persists them in one call. Running it again adds nothing new once the
     * file holds every key, because each key then has a stored value.
     */
    public static void apply(Plugin plugin) {
        FileConfiguration c = plugin.getConfig();

        // General
        c.addDefault("configVersion", 4);
        c.addDefault("tpa.timeoutSeconds", 60);

        // Economy
        c.addDefault("economy.emeraldPriceDollars", 25);
        c.addDefault("economy.allowWithdrawEmeralds", true);
        c.addDefault("economy.treasuryAccount", "");

        // Banking interest
        c.addDefault("economy.interest.enabled", false);
        c.addDefault("economy.interest.apyPercent", 2.5);
        c.addDefault("economy.interest.compoundPeriodSeconds", 3600);
        c.addDefault("economy.interest.minBalanceDollars", 0);
        c.addDefault("economy.interest.maxBalanceDollars", -1);
        c.addDefault("economy.interest.applyOnlineEverySeconds", 600);

        // Value backing (emerald <-> dollars conversion)
        c.addDefault("economy.backing.mode", "FIXED");
        c.addDefault("economy.backing.useForBankConversion", true);
        c.addDefault("economy.backing.fixedEmeraldPriceDollars", 25.0);
        c.addDefault("economy.backing.marketFallbackDollars", 25.0);
        c.addDefault("economy.backing.hybrid.marketWeightPercent", 80.0);
        c.addDefault("economy.backing.fiat.currency", "USD");
        c.addDefault("economy.backing.fiat.amountPerEmerald", 25.0);
        // The basket default is a map from currency code to amount, so it is stored as a nested
        // section rather than a scalar.
        c.addDefault("economy.backing.basket.components", Map.of("USD", 25.0));
        c.addDefault("economy.backing.externalData.enabled", false);
        c.addDefault("economy.backing.externalData.provider", "FRANKFURTER");
        c.addDefault("economy.backing.externalData.endpoint", "https://api.frankfurter.dev/v1/latest");
        c.addDefault("economy.backing.externalData.baseCurrency", "USD");
        c.addDefault("economy.backing.externalData.refreshSeconds", 300);
        c.addDefault("economy.backing.externalData.timeoutMillis", 5000);

        // Server-wide difficulty randomizer
        c.addDefault("difficulty.enabled", true);
        c.addDefault("difficulty.periodSeconds", 3600);
        // These three weights sum to 1.0. DifficultyRandomizer scales its random draw by whatever
        // sum it receives, so the weights it is given only need to be relative to each other.
        c.addDefault("difficulty.weights.easy", 0.45);
        c.addDefault("difficulty.weights.normal", 0.35);
        c.addDefault("difficulty.weights.hard", 0.20);

        // Market
        c.addDefault("market.minPriceDollars", 0.01);
        c.addDefault("market.tradeByMaterialOnly", true);
        c.addDefault("market.maxOpenOrdersPerPlayer", 50);
        c.addDefault("market.pricing.history.enabled", true);
        c.addDefault("market.pricing.history.bucketSeconds", 300);
        // With 300-second buckets, keeping 2016 buckets covers 2016 × 300 = 604,800 seconds, which
        // is seven days of history.
        c.addDefault("market.pricing.history.retentionBuckets", 2016);
        c.addDefault("market.pricing.snapshots.enabled", true);
        c.addDefault("market.pricing.snapshots.everySeconds", 60);
        c.addDefault("market.pricing.snapshots.preferMidWhenAvailable", true);
        c.addDefault("market.pricing.smoothing.enabled", true);
        c.addDefault("market.pricing.smoothing.type", "EMA");
        c.addDefault("market.pricing.smoothing.smaWindowBuckets", 12);
        c.addDefault("market.pricing.smoothing.emaWindowBuckets", 12);
        c.addDefault("market.stats.defaultTimeframe", "H1");
        c.addDefault("market.stats.chartMap.enabled", true);
        c.addDefault("market.stats.chartMap.maxPoints", 120);
        c.addDefault("market.stats.chartMap.defaultShowAxes", true);
        c.addDefault("market.stats.chartMap.defaultShowLegend", true);
        c.addDefault("market.fees.defaults.buyTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.sellTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.listingFeeDollars", 0.0);
        // Each of the six categories gets the same three fee keys, so the loop adds 18 keys, all
        // set to 0.0.
        for (String cat : new String[] {"BLOCKS", "ITEMS", "FOOD", "TOOLS", "COMBAT", "REDSTONE"}) {
            c.addDefault("market.fees.categories." + cat + ".buyTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".sellTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".listingFeeDollars", 0.0);
        }
        // The per-item fee section starts as an empty map, so no item overrides exist until some
        // are added to the file.
        c.addDefault("market.fees.items", Map.of());

        // Store
        c.addDefault("store.enabled", true);
        c.addDefault("store.maxListingsPerPlayer", 25);
        c.addDefault("store.blockIllegalItems", false);
        c.addDefault("store.listingExpiryDays", 0);

        // Without copyDefaults(true), saveConfig would not write default-only keys, and the file
        // would never show them.
        c.options().copyDefaults(true);
        plugin.saveConfig();
    }
}
