/*
 * Reads the plugin configuration, turns dollar amounts into cents and clamps values to safe
 * floors, then builds the services in dependency order: money item, economy, market, emerald rate,
 * store, prompts, homes and teleport requests. The economy, market and store databases are opened
 * before any command, listener or timer is registered. If opening fails, the plugin disables
 * itself and returns early. The services are kept in fields so that onDisable can close or save
 * whichever ones were created, even after an early return.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.config.ConfigDefaults;
import com.example.emeraldstandard.credit.CreditScoreCommand;
import com.example.emeraldstandard.difficulty.DifficultyRandomizer;
import com.example.emeraldstandard.economy.BalanceCommand;
import com.example.emeraldstandard.economy.BankCommand;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.economy.InterestSettings;
import com.example.emeraldstandard.economy.MoneyItem;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.home.HomeCommands;
import com.example.emeraldstandard.home.HomeService;
import com.example.emeraldstandard.market.MarketDeliveryListener;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.MarketGui;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.market.stats.ChartMapService;
import com.example.emeraldstandard.market.stats.MarketStatsCommand;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.store.StoreCommand;
import com.example.emeraldstandard.store.StoreGui;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.tpa.TpaCommands;
import com.example.emeraldstandard.tpa.TpaManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class EmeraldStandardPlugin extends JavaPlugin {

    private MoneyItem moneyItem;
    private EconomyService economy;
    private MarketService market;
    private StoreService store;
    private ChatPromptManager prompts;
    private TpaManager tpa;
    private DynamicEmeraldRateService emeraldRate;
    private ChartMapService chartMaps;
    private MarketStatsGui marketStatsGui;
    private HomeService homes;

    @Override
    public void onEnable() {
        // The bundled config is written first and ConfigDefaults.apply runs before any value is
        // read, so every getConfig() lookup below sees its result.
        saveDefaultConfig();
        ConfigDefaults.apply(this);

        long tpaTimeout = getConfig().getLong("tpa.timeoutSeconds", 60);

        // Economy config
        int emeraldPriceDollars = getConfig().getInt("economy.emeraldPriceDollars", 25);
        // Multiplying by 100L makes this long arithmetic, so a large dollar value cannot overflow
        // int; the default of 25 becomes 2500 cents.
        long emeraldPriceCents = emeraldPriceDollars * 100L;

        // The treasury stays null when the key is blank or is not a valid UUID, and that null is
        // passed on to both the market and the store.
        UUID treasury = null;
        String treasuryStr = getConfig().getString("economy.treasuryAccount", "");
        if (treasuryStr != null && !treasuryStr.isBlank()) {
            try {
                treasury = UUID.fromString(treasuryStr.trim());
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid economy.treasuryAccount UUID in config.");
            }
        }

        boolean interestEnabled = getConfig().getBoolean("economy.interest.enabled", false);
        double apy = getConfig().getDouble("economy.interest.apyPercent", 0.0);
        long compoundSec = getConfig().getLong("economy.interest.compoundPeriodSeconds", 3600);

        // Negative minimums are clamped to 0; for example, 12.34 dollars becomes 1234 cents.
        long minBalCents = Math.max(0, Math.round(getConfig().getDouble("economy.interest.minBalanceDollars", 0.0) * 100.0));
        double maxDollars = getConfig().getDouble("economy.interest.maxBalanceDollars", -1.0);
        // A negative maximum, including the default of -1.0, is kept as -1 rather than converted;
        // for example, 500.5 dollars becomes 50050 cents.
        long maxBalCents = (maxDollars < 0) ? -1 : Math.max(0, Math.round(maxDollars * 100.0));

        long interestOnlineEverySec = getConfig().getLong("economy.interest.applyOnlineEverySeconds", 600);

        InterestSettings interest = new InterestSettings(interestEnabled, apy, compoundSec, minBalCents, maxBalCents);

        // Market config
        double minPriceDollars = getConfig().getDouble("market.minPriceDollars", 0.01);
        boolean tradeByMaterialOnly = getConfig().getBoolean("market.tradeByMaterialOnly", true);
        int maxOpenOrders = getConfig().getInt("market.maxOpenOrdersPerPlayer", 50);

        // Pricing config (history, snapshots, smoothing)
        boolean histEnabled = getConfig().getBoolean("market.pricing.history.enabled", true);
        int bucketSeconds = getConfig().getInt("market.pricing.history.bucketSeconds", 300);
        int retention = getConfig().getInt("market.pricing.history.retentionBuckets", 288);

        boolean snapEnabled = getConfig().getBoolean("market.pricing.snapshots.enabled", true);
        int snapEvery = getConfig().getInt("market.pricing.snapshots.everySeconds", 60);
        boolean preferMid = getConfig().getBoolean("market.pricing.snapshots.preferMidWhenAvailable", true);

        boolean smoothingEnabled = getConfig().getBoolean("market.pricing.smoothing.enabled", true);
        String smoothingTypeStr = getConfig().getString("market.pricing.smoothing.type", "EMA");
        PricingSettings.SmoothingType smoothingType;
        try {
            // The name is trimmed and upper-cased, so " sma " matches SMA; any exception, such as
            // an unknown name, falls back to EMA.
            smoothingType = PricingSettings.SmoothingType.valueOf(smoothingTypeStr.trim().toUpperCase());
        } catch (Exception e) {
            smoothingType = PricingSettings.SmoothingType.EMA;
        }
        int smaWindow = getConfig().getInt("market.pricing.smoothing.smaWindowBuckets", 12);
        int emaWindow = getConfig().getInt("market.pricing.smoothing.emaWindowBuckets", 12);

        // Floors keep the pricing timers sane: buckets of at least 30 s, at least 24 retained
        // buckets, snapshots at least every 10 s, and windows of at least 1; a bucketSeconds of 10
        // becomes 30.
        PricingSettings pricing = new PricingSettings(
                histEnabled,
                Math.max(30, bucketSeconds),
                Math.max(24, retention),
                snapEnabled,
                Math.max(10, snapEvery),
                preferMid,
                smoothingEnabled,
                smoothingType,
                Math.max(1, smaWindow),
                Math.max(1, emaWindow)
        );

        FeePolicy feePolicy = new FeePolicy(getConfig());

        boolean allowWithdrawEmeralds = getConfig().getBoolean("economy.allowWithdrawEmeralds", true);
        boolean storeEnabled = getConfig().getBoolean("store.enabled", true);
        int storeMaxListings = getConfig().getInt("store.maxListingsPerPlayer", 25);
        boolean storeBlockIllegal = getConfig().getBoolean("store.blockIllegalItems", false);

        // Construction follows the dependencies: the economy takes the money item, the market
        // takes the economy, and the rate service takes the market.
        moneyItem = new MoneyItem(this);
        economy = new EconomyService(this, moneyItem, emeraldPriceCents, interest);
        market = new MarketService(this, economy, feePolicy, pricing, treasury, minPriceDollars, tradeByMaterialOnly, maxOpenOrders);
        emeraldRate = new DynamicEmeraldRateService(this, market, getConfig(), emeraldPriceCents);
        // The dynamic rate provider is attached to the economy only when the rate service reports
        // it should drive bank conversion; otherwise it is not set here.
        if (emeraldRate.useForBankConversion()) {
            economy.setEmeraldRateProvider(emeraldRate);
        }
        store = new StoreService(this, economy, feePolicy, treasury, storeEnabled, storeMaxListings, storeBlockIllegal);
        prompts = new ChatPromptManager(this);
        homes = new HomeService(this);

        tpa = new TpaManager(this, tpaTimeout);

// All three stores must open before anything is registered; on failure, the return skips every
// command, listener and timer below, while the fields stay set for onDisable.
try {
            economy.init();
            market.init();
            store.init();
        } catch (Exception e) {
            getLogger().severe("Failed to init database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The rate service starts only after the market it reads from has initialised.
        emeraldRate.start();

        // Commands
        TpaCommands tpaCmd = new TpaCommands(tpa);
        // These commands and bank, balance, market and store are dereferenced without a null
        // check, so they must be declared in plugin.yml, whereas marketstats, sethome, home and
        // creditscore below are guarded and optional.
        getCommand("tpa").setExecutor(tpaCmd);
        getCommand("tpa").setTabCompleter(tpaCmd);
        getCommand("tpaccept").setExecutor(tpaCmd);
        getCommand("tpaccept").setTabCompleter(tpaCmd);
        getCommand("tpdeny").setExecutor(tpaCmd);
        getCommand("tpdeny").setTabCompleter(tpaCmd);

        BankCommand bank = new BankCommand(economy, allowWithdrawEmeralds);
        getCommand("bank").setExecutor(bank);
        getCommand("bank").setTabCompleter(bank);

        getCommand("balance").setExecutor(new BalanceCommand(economy));

                // Market chart maps
        chartMaps = new ChartMapService(this, market);

        // /marketstats chart defaults (configurable)
        boolean statsAxesDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowAxes", true);
        boolean statsLegendDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowLegend", true);

        // The stats GUI is built before MarketGui because MarketGui receives it; the same prompts
        // instance is handed to each GUI.
        marketStatsGui = new MarketStatsGui(market, economy, emeraldRate, prompts, chartMaps, statsAxesDefault, statsLegendDefault);
        MarketGui marketGui = new MarketGui(market, economy, prompts, marketStatsGui);
        getCommand("market").setExecutor(new MarketCommand(marketGui, marketStatsGui));


        // /marketstats
        MarketStatsCommand marketStatsCommand = new MarketStatsCommand(marketStatsGui);
        if (getCommand("marketstats") != null) {
            getCommand("marketstats").setExecutor(marketStatsCommand);
            getCommand("marketstats").setTabCompleter(marketStatsCommand);
        }

        StoreGui storeGui = new StoreGui(store, economy, prompts);
        getCommand("store").setExecutor(new StoreCommand(storeGui));

        // Homes (/sethome, /home)
        HomeCommands homeCommands = new HomeCommands(homes);
        if (getCommand("sethome") != null) {
            getCommand("sethome").setExecutor(homeCommands);
        }
        if (getCommand("home") != null) {
            getCommand("home").setExecutor(homeCommands);
        }

        // /creditscore
        if (getCommand("creditscore") != null) {
            getCommand("creditscore").setExecutor(new CreditScoreCommand());
        }

        // Listeners
        getServer().getPluginManager().registerEvents(prompts, this);
        getServer().getPluginManager().registerEvents(marketGui, this);
        getServer().getPluginManager().registerEvents(marketStatsGui, this);
        getServer().getPluginManager().registerEvents(storeGui, this);

        getServer().getPluginManager().registerEvents(new MarketDeliveryListener(market), this);

        // Periodic difficulty randomizer
        if (getConfig().getBoolean("difficulty.enabled", true)) {
            long periodSeconds = getConfig().getLong("difficulty.periodSeconds", 3600);
            double wEasy = getConfig().getDouble("difficulty.weights.easy", 0.45);
            double wNormal = getConfig().getDouble("difficulty.weights.normal", 0.35);
            double wHard = getConfig().getDouble("difficulty.weights.hard", 0.20);
            // Seconds become ticks at 20 per second, with a 20-tick floor used for both the delay
            // and the period; the default 3600 s gives 72000 ticks, and a zero or negative period
            // gives 20.
            long ticks = Math.max(20L, periodSeconds * 20L);
            getServer().getScheduler().runTaskTimer(this, new DifficultyRandomizer(this, wEasy, wNormal, wHard), ticks, ticks);
        }


        // Interest tasks
        if (interest.enabled() && interestOnlineEverySec > 0) {
            long ticks = Math.max(20L, interestOnlineEverySec * 20L);
            // This task runs on the main thread, as the economy's connection is shared. Each
            // player's failure is swallowed, so one failing player does not stop interest for the
            // rest. The default of 600 s becomes 12000 ticks.
            getServer().getScheduler().runTaskTimer(this, () -> {
                for (Player p : getServer().getOnlinePlayers()) {
                    try {
                        economy.applyInterest(p.getUniqueId());
                    } catch (Exception ignored) {
                    }
                }
            }, ticks, ticks);
        }

        // Pricing tasks start last, after the market has initialised and its listeners are
        // registered.
        market.startPricingTasks();

        getLogger().info("EmeraldStandard 1.0.2b enabled.");
    }

    @Override
public void onDisable() {
    // Each step has its own try block so that one failure does not skip the rest, and the null
    // checks cover fields left unset by an early failure; the economy, which the store and market
    // were built on, is closed after them, and homes are saved last.
    try { if (store != null) store.close(); } catch (Exception ignored) {}
    try { if (market != null) market.close(); } catch (Exception ignored) {}
    try { if (economy != null) economy.close(); } catch (Exception ignored) {}
        try { if (homes != null) homes.save(); } catch (Exception ignored) {}
    getLogger().info("EmeraldStandard disabled.");
}

}
