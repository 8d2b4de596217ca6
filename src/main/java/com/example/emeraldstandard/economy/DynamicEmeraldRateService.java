/*
 * Computes the emerald price in cents from a mode that is read once at construction.
 * currentEmeraldPriceCents dispatches to one of five sources: a fixed peg, a market quote for
 * EMERALD, a single fiat amount, a currency basket valued through FxOracleService, or a weighted
 * blend of the market price and a backing value. The constructor reads every setting and builds
 * the FX oracle, and start hands off to the oracle's start and logs the mode. Fiat and basket
 * valuations fall back to the smoothed market price when they yield nothing, and every price path
 * returns at least one cent.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.market.MarketService;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Emerald exchange-rate provider with configurable backing logic.
 *
 * <p>Backing modes:
 * <ul>
 *   <li>FIXED - static price</li>
 *   <li>MARKET_LAST/MARKET_MARK/MARKET_SMOOTHED - in-game market telemetry</li>
 *   <li>FIAT - value emerald against a single fiat currency</li>
 *   <li>BASKET - value emerald against weighted fiat basket</li>
 *   <li>HYBRID - blend market price with fiat/basket backing</li>
 * </ul>
 */
public final class DynamicEmeraldRateService implements EmeraldRateProvider {

    /**
     * Parsed case-insensitively from economy.backing.mode; a missing key or any unknown value
     * becomes FIXED.
     */
    public enum Mode {
        FIXED,
        MARKET_LAST,
        MARKET_MARK,
        MARKET_SMOOTHED,
        FIAT,
        BASKET,
        HYBRID
    }

    private final Plugin plugin;
    private final MarketService market;
    private final FxOracleService fxOracle;

    private final Mode mode;
    private final boolean useForBankConversion;
    /**
     * Fixed peg in cents, never below 1; it is also the default for the market fallback, the fiat
     * amount and the basket when those keys are absent.
     */
    private final long fixedCents;
    /**
     * Used by marketPrice whenever the chosen quote field is null or not positive; never below 1.
     */
    private final long marketFallbackCents;
    /**
     * Clamped to 0..100; HYBRID gives the market price this share and the backing value the
     * remainder.
     */
    private final int hybridMarketWeightPercent;

    private final String fiatCurrency;
    /**
     * Floored at 0.000001 so the fiat valuation never starts from a zero or negative amount.
     */
    private final double fiatAmountPerEmerald;

    /**
     * Insertion-ordered map of currency code to units per emerald; codes that normalise to the
     * same value are summed, and the map is never empty after construction.
     */
    private final Map<String, Double> basketUnitsPerEmerald;

    public DynamicEmeraldRateService(Plugin plugin,
                                     MarketService market,
                                     FileConfiguration config,
                                     long legacyFixedCents) {
        this.plugin = plugin;
        this.market = market;

        boolean fxEnabled = config.getBoolean("economy.backing.externalData.enabled", false);
        String providerStr = config.getString("economy.backing.externalData.provider", "FRANKFURTER");
        FxOracleService.Provider provider;
        try {
            // An unrecognised provider name falls back to FRANKFURTER instead of failing
            // construction.
            provider = FxOracleService.Provider.valueOf(providerStr.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            provider = FxOracleService.Provider.FRANKFURTER;
        }
        String endpoint = config.getString(
                "economy.backing.externalData.endpoint",
                "https://api.frankfurter.dev/v1/latest"
        );
        String baseCcy = config.getString("economy.backing.externalData.baseCurrency", "USD");
        int refreshSec = config.getInt("economy.backing.externalData.refreshSeconds", 300);
        int timeoutMs = config.getInt("economy.backing.externalData.timeoutMillis", 5000);

        this.fxOracle = new FxOracleService(
                plugin,
                fxEnabled,
                provider,
                endpoint,
                baseCcy,
                refreshSec,
                timeoutMs
        );

        String rawMode = config.contains("economy.backing.mode")
                ? config.getString("economy.backing.mode", "FIXED")
                : "FIXED";
        Mode parsed;
        try {
            parsed = Mode.valueOf(rawMode.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            parsed = Mode.FIXED;
        }
        this.mode = parsed;

        this.useForBankConversion = config.getBoolean("economy.backing.useForBankConversion", true);

        // Config values are in dollars and are converted to rounded cents; for example, 0.004
        // dollars rounds to 0 and is lifted to 1, and a legacy default of 250 cents becomes 2.50
        // dollars and then 250 cents again.
        this.fixedCents = Math.max(1L, Math.round(
                config.getDouble("economy.backing.fixedEmeraldPriceDollars", legacyFixedCents / 100.0) * 100.0
        ));
        // Defaults to the fixed peg computed just above, so this assignment must stay after
        // fixedCents.
        this.marketFallbackCents = Math.max(1L, Math.round(
                config.getDouble("economy.backing.marketFallbackDollars", fixedCents / 100.0) * 100.0
        ));
        // For example, 150 clamps to 100, -5 clamps to 0, and 79.6 rounds to 80.
        this.hybridMarketWeightPercent = Math.max(0, Math.min(100,
                (int) Math.round(config.getDouble("economy.backing.hybrid.marketWeightPercent", 80.0))
        ));

        this.fiatCurrency = normalizeCurrency(config.getString("economy.backing.fiat.currency", "USD"));
        this.fiatAmountPerEmerald = Math.max(
                0.000001,
                config.getDouble("economy.backing.fiat.amountPerEmerald", fixedCents / 100.0)
        );

        this.basketUnitsPerEmerald = new LinkedHashMap<>();
        ConfigurationSection basket = config.getConfigurationSection("economy.backing.basket.components");
        if (basket != null) {
            // Components with zero or negative units are skipped. Keys that fail normalisation
            // collapse into USD and merge with it, so usd: 1 and US: 2 yield USD 3.0.
            for (String key : basket.getKeys(false)) {
                double units = basket.getDouble(key, 0.0);
                if (units <= 0) {
                    continue;
                }
                basketUnitsPerEmerald.merge(normalizeCurrency(key), units, Double::sum);
            }
        }

        // With no usable components, the basket defaults to the fixed peg held in USD.
        if (basketUnitsPerEmerald.isEmpty()) {
            basketUnitsPerEmerald.put("USD", fixedCents / 100.0);
        }
    }

    /**
     * Starts the FX oracle and logs the active mode; the constructor does not call the oracle's
     * start itself.
     */
    public void start() {
        fxOracle.start();
        plugin.getLogger().info("Emerald backing mode: " + mode
                + " (bankConversion=" + (useForBankConversion ? "enabled" : "disabled") + ")");
    }

    public FxOracleService fxOracle() {
        return fxOracle;
    }

    public boolean useForBankConversion() {
        return useForBankConversion;
    }

    public long fixedCents() {
        return fixedCents;
    }

    @Override
    public long currentEmeraldPriceCents() {
        return switch (mode) {
            case FIXED -> fixedCents;
            case MARKET_LAST -> marketPrice(MarketField.LAST);
            case MARKET_MARK -> marketPrice(MarketField.MARK);
            case MARKET_SMOOTHED -> marketPrice(MarketField.SMOOTHED);
            // The orElse argument is evaluated eagerly, so FIAT and BASKET query the market quote
            // even when the backing value is present.
            case FIAT -> backingFiatCents().orElse(marketPrice(MarketField.SMOOTHED));
            case BASKET -> backingBasketCents().orElse(marketPrice(MarketField.SMOOTHED));
            case HYBRID -> hybridCents();
        };
    }

    @Override
    public String describe() {
        // "FX stale" reflects only a non-null lastError, not the age of the last update.
        String fxNote = fxOracle.enabled()
                ? (fxOracle.lastError() == null ? "FX ok" : "FX stale")
                : "FX off";

        return switch (mode) {
            case FIXED -> "Fixed emerald peg @ " + dollars(fixedCents);
            case MARKET_LAST -> "Market-backed (last trade, " + fxNote + ")";
            case MARKET_MARK -> "Market-backed (mark price, " + fxNote + ")";
            case MARKET_SMOOTHED -> "Market-backed (smoothed, " + fxNote + ")";
            case FIAT -> "Fiat-backed (" + fiatAmountPerEmerald + " " + fiatCurrency + "/emerald, " + fxNote + ")";
            case BASKET -> "Basket-backed (" + basketUnitsPerEmerald.size() + " currencies, " + fxNote + ")";
            case HYBRID -> "Hybrid-backed (" + hybridMarketWeightPercent + "% market, " + fxNote + ")";
        };
    }

    /**
     * Combines describe with the live price, then the FX age in seconds once an update has been
     * recorded, then any last FX error.
     */
    public String detailedStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append(describe());
        sb.append(" | current: ").append(dollars(currentEmeraldPriceCents()));
        if (fxOracle.enabled()) {
            if (fxOracle.lastUpdatedMillis() > 0) {
                // Clamped at zero so a clock that moves backward does not print a negative age.
                long ageSec = Math.max(0L, (System.currentTimeMillis() - fxOracle.lastUpdatedMillis()) / 1000L);
                sb.append(" | FX age ").append(ageSec).append("s");
            }
            if (fxOracle.lastError() != null) {
                sb.append(" | FX error: ").append(fxOracle.lastError());
            }
        }
        return sb.toString();
    }

    private enum MarketField {
        LAST,
        MARK,
        SMOOTHED
    }

    /**
     * SMOOTHED falls back to mark and then to last trade. For example, smoothed null, mark null
     * and last 320 gives 320; if all three are null, marketFallbackCents is used.
     */
    private long marketPrice(MarketField field) {
        MarketService.Quote q = market.quote(Material.EMERALD);
        Long v = switch (field) {
            case LAST -> q.lastTradeCents();
            case MARK -> q.markCents();
            case SMOOTHED -> q.smoothedCents() != null
                    ? q.smoothedCents()
                    : (q.markCents() != null ? q.markCents() : q.lastTradeCents());
        };
        if (v == null || v <= 0) {
            v = marketFallbackCents;
        }
        return Math.max(1L, v);
    }

    /**
     * Without the oracle only a USD amount can be valued, and it is read directly as dollars, so
     * 1.5 USD per emerald gives 150 cents. Any other currency yields empty, so the caller falls
     * back to the market price.
     */
    private OptionalLong backingFiatCents() {
        if (!fxOracle.enabled()) {
            if (fiatCurrency.equalsIgnoreCase("USD")) {
                return OptionalLong.of(Math.max(1L, Math.round(fiatAmountPerEmerald * 100.0)));
            }
            return OptionalLong.empty();
        }

        // With the oracle enabled, the amount is converted into the oracle's base currency, and
        // the result is scaled by 100 into cents.
        OptionalDouble base = fxOracle.convertToBase(fiatCurrency, fiatAmountPerEmerald);
        if (base.isEmpty()) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(Math.max(1L, Math.round(base.getAsDouble() * 100.0)));
    }

    /**
     * Sums every component converted to the base currency; a component the oracle cannot convert
     * is dropped instead of voiding the whole basket. With the oracle off only USD counts, so
     * {USD: 2.0, EUR: 1.0} yields 200 cents.
     */
    private OptionalLong backingBasketCents() {
        double totalBase = 0.0;
        boolean usedAny = false;

        for (Map.Entry<String, Double> e : basketUnitsPerEmerald.entrySet()) {
            String ccy = e.getKey();
            double units = e.getValue();
            if (units <= 0) {
                continue;
            }

            if (fxOracle.enabled()) {
                OptionalDouble converted = fxOracle.convertToBase(ccy, units);
                if (converted.isEmpty()) {
                    continue;
                }
                totalBase += converted.getAsDouble();
                usedAny = true;
            } else {
                if (ccy.equalsIgnoreCase("USD")) {
                    totalBase += units;
                    usedAny = true;
                }
            }
        }

        // Returns empty when nothing could be converted, letting callers apply their own fallback.
        if (!usedAny || totalBase <= 0) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(Math.max(1L, Math.round(totalBase * 100.0)));
    }

    /**
     * Backing prefers the basket, then fiat, then the fixed peg. For example, market 300, basket
     * 200 and weight 80 give 300 × 0.8 + 200 × 0.2 = 280 cents.
     */
    private long hybridCents() {
        long marketC = marketPrice(MarketField.SMOOTHED);
        OptionalLong basket = backingBasketCents();
        OptionalLong fiat = backingFiatCents();
        long backingC = basket.isPresent()
                ? basket.getAsLong()
                : (fiat.isPresent() ? fiat.getAsLong() : fixedCents);

        int w = hybridMarketWeightPercent;
        long mixed = Math.round(marketC * (w / 100.0) + backingC * ((100 - w) / 100.0));
        return Math.max(1L, mixed);
    }

    /**
     * Trims and upper-cases the input, then replaces anything that is not exactly three letters
     * with USD, so " eur " becomes EUR and "euro" becomes USD.
     */
    private static String normalizeCurrency(String raw) {
        if (raw == null || raw.isBlank()) {
            return "USD";
        }
        String s = raw.trim().toUpperCase(Locale.ROOT);
        return s.matches("[A-Z]{3}") ? s : "USD";
    }

    /**
     * Formats with Locale.ROOT so the decimal separator is always a dot.
     */
    private static String dollars(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }
}
