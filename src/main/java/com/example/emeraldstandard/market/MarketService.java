/*
 * Runs a per-material limit order market, holding open orders, tax rates and price history in
 * memory and mirroring each change to a SQLite file. Placing a buy or sell order takes any listing
 * fee, escrows money or items, adds the order to that material's book and then calls match. Match
 * fills crossing orders at the older order's price, pays sellers, hands items to buyers or queues
 * them as deliveries, and sends both taxes to the treasury. Instant buys and sells walk the
 * opposite side of the book directly instead. Every fill goes through setLastTrade, which feeds
 * the price table, the bucketed history and the EMA that quote reads. init must run before orders
 * are placed or read, because it opens the connection every query uses and loads the stored state.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.pricing.PricingSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class MarketService implements AutoCloseable {
    /**
     * Denominator for tax rates in parts per million: a rate of 25_000 ppm is 2.5%.
     */
    private static final int PPM_DENOM = 1_000_000;
    private final Plugin plugin;
    private final EconomyService economy;
    private final FeePolicy feePolicy;
    private final PricingSettings pricing;
    /**
     * Receives listing fees and both taxes; when it is null, collectToTreasury deposits those
     * amounts nowhere.
     */
    private final UUID treasury;
    /**
     * Lowest accepted limit price in dollars; placeBuy and placeSell round it to cents, so 0.25
     * becomes 25 cents.
     */
    private final double minPriceDollars;
    /**
     * When true, removeMaterial skips stacks that carry enchantments, lore or custom model data.
     */
    private final boolean tradeByMaterialOnly;
    /**
     * Compared with the size of the player's set in ordersByPlayer; a player at or above this
     * count can't place limit orders.
     */
    private final int maxOpenOrdersPerPlayer;
    /**
     * Null until init runs; close releases it.
     */
    private Connection conn;
    
    /** Market quote snapshot */
    public record Quote(Long bestBidCents, Long bestAskCents, Long lastTradeCents, Long markCents,
                        Long smoothedCents, Long smaCents, Long emaCents) {}

    // In‑memory structures
    private final Map<Material, OrderBook> books = new EnumMap<>(Material.class);
    /**
     * Player ID to the IDs of that player's open orders; sets are emptied as orders close but stay
     * in the map.
     */
    private final Map<UUID, Set<UUID>> ordersByPlayer = new HashMap<>();
    /**
     * Every open order by ID, kept in step with the books and the orders table by removeOrder and
     * cancelOrder.
     */
    private final Map<UUID, Order> ordersById = new HashMap<>();
    /**
     * Last trade price per material in cents, loaded from the prices table and overwritten by
     * setLastTrade.
     */
    private final Map<Material, Long> lastTradePrice = new EnumMap<>(Material.class);

    // Order → tax rates (ppm) captured at placement time
    private final Map<UUID, Integer> buyTaxPpmByOrder = new HashMap<>();
    /**
     * A missing entry is read as 0 ppm, so an order with no stored rate pays no tax on that side.
     */
    private final Map<UUID, Integer> sellTaxPpmByOrder = new HashMap<>();

    // Price history (time-bucketed) for fair pricing & smoothing
    private record PricePoint(long bucketMs, long priceCents) {}
    /**
     * Bucket prices per material in ascending bucket order, trimmed from the front to
     * retentionBuckets entries.
     */
    private final Map<Material, ArrayDeque<PricePoint>> historyByMaterial = new EnumMap<>(Material.class);
    /**
     * Current EMA per material; only updated when the smoothing type is EMA.
     */
    private final Map<Material, Long> emaByMaterial = new EnumMap<>(Material.class);
    /**
     * Seeds the emerald's last trade price and history when no positive price is stored.
     */
    private final long emeraldBootstrapPriceCents;

    public MarketService(Plugin plugin, EconomyService economy, FeePolicy feePolicy,
                         PricingSettings pricing, UUID treasury, double minPriceDollars,
                         boolean tradeByMaterialOnly, int maxOpenOrdersPerPlayer) {
        this.plugin = plugin;
        this.economy = economy;
        this.feePolicy = feePolicy;
        this.pricing = pricing;
        this.treasury = treasury;
        this.minPriceDollars = minPriceDollars;
        this.tradeByMaterialOnly = tradeByMaterialOnly;
        this.maxOpenOrdersPerPlayer = maxOpenOrdersPerPlayer;
        // Read once here and floored at 1 cent; a later change in the economy's emerald price does
        // not reach this field.
        this.emeraldBootstrapPriceCents = Math.max(1L, economy.emeraldPriceCents());
    }

    /** Initializes persistence and loads existing orders into memory */
    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "market.db");
        // The folder is created before connecting, since SQLite can't create its file inside a
        // missing directory.
        plugin.getDataFolder().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders (id TEXT PRIMARY KEY, player_uuid TEXT NOT NULL, side TEXT NOT NULL, material TEXT NOT NULL, qty_remaining INTEGER NOT NULL, limit_price_cents INTEGER NOT NULL, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prices (material TEXT PRIMARY KEY, last_trade_cents INTEGER, last_trade_at INTEGER);");
            // This table has no key, so several rows for the same player and material can exist;
            // claimDeliveries returns them as separate entries.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (player_uuid TEXT NOT NULL, material TEXT NOT NULL, qty INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS order_meta (id TEXT PRIMARY KEY, buy_tax_ppm INTEGER NOT NULL DEFAULT 0, sell_tax_ppm INTEGER NOT NULL DEFAULT 0);");
            // One row per material and bucket; recordHistory upserts here, replacing the price and
            // adding to the volume.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS price_history (material TEXT NOT NULL, bucket_ms INTEGER NOT NULL, price_cents INTEGER NOT NULL, volume INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(material, bucket_ms));");
        }

        // Prices load first so the emerald check below sees any stored value; loadPrices only
        // keeps positive prices.
        loadPrices();
        // A missing emerald price is replaced by the bootstrap value both in memory and in the
        // prices table.
        if (lastTradePrice.get(Material.EMERALD) == null || lastTradePrice.get(Material.EMERALD) <= 0) {
            lastTradePrice.put(Material.EMERALD, emeraldBootstrapPriceCents);
            upsertPrice(Material.EMERALD, emeraldBootstrapPriceCents);
        }
        // Orders load before their tax rates; loadOrderMeta fills the ppm maps under the same IDs.
        loadOrders();
        loadOrderMeta();
        if (pricing.historyEnabled()) loadHistory();
        if (pricing.historyEnabled()) {
            long seed = lastTradePrice.getOrDefault(Material.EMERALD, emeraldBootstrapPriceCents);
            // Writes the emerald price into the current bucket with zero volume, so even a fresh
            // database has an emerald history point.
            recordHistory(Material.EMERALD, seed, 0);
        }
    }

    public void startPricingTasks() {
        if (!pricing.historyEnabled()) return;
        if (pricing.snapshotsEnabled() && pricing.snapshotEverySeconds() > 0) {
            // Seconds become server ticks at 20 per second, with a floor of 20 ticks; 30 seconds
            // gives 600 ticks for both delay and period.
            long ticks = Math.max(20L, pricing.snapshotEverySeconds() * 20L);
            plugin.getServer().getScheduler().runTaskTimer(plugin, this::snapshotPrices, ticks, ticks);
        }
        // Pruning starts after 5 minutes and repeats every 30. It runs on the main thread, as the
        // connection is shared with every other query.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::pruneHistory,
                20L * 60L * 5L, 20L * 60L * 30L);
    }

    /** Returns a quote snapshot for a commodity */
    public Quote quote(Material material) {
        // Each quote field is null when its source is missing: no book, an empty side, no trade
        // yet, or smoothing of a different type.
        OrderBook b = books.get(material);
        Long bid = b == null ? null : b.bestBid();
        Long ask = b == null ? null : b.bestAsk();
        Long last = lastTradePrice.get(material);
        // With mid preferred, mark is the bid/ask midpoint when both sides exist and the last
        // trade otherwise.
        Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
        if (mark == null && pricing.preferMidWhenAvailable()) mark = last;
        Long sma = (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.SMA)
                ? sma(material, pricing.smaWindowBuckets()) : null;
        Long ema = (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA)
                ? emaByMaterial.get(material) : null;
        // The smoothed value follows the configured type and is mark when smoothing is off; with
        // SMA and no history it is null.
        Long smooth = pricing.smoothingEnabled()
                ? (pricing.smoothingType() == PricingSettings.SmoothingType.SMA ? sma
                  : (pricing.smoothingType() == PricingSettings.SmoothingType.EMA ? ema : mark))
                : mark;
        return new Quote(bid, ask, last, mark, smooth, sma, ema);
    }

    /** Lists a player's open orders, oldest → newest */
    public List<Order> playerOrders(UUID player) {
        // IDs with no entry in ordersById are skipped; sorting by creation time puts the oldest
        // first.
        Set<UUID> ids = ordersByPlayer.getOrDefault(player, Set.of());
        List<Order> out = new ArrayList<>();
        for (UUID id : ids) { Order o = ordersById.get(id); if (o != null) out.add(o); }
        out.sort(Comparator.comparingLong(o -> o.createdAtMillis));
        return out;
    }

    /** Returns recent prices (sparkline) for a commodity */
    public List<Long> recentHistory(Material material, int points) {
        if (!pricing.historyEnabled()) return List.of();
        ArrayDeque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();
        int n = Math.min(points, d.size());
        ArrayList<Long> out = new ArrayList<>(n);
        // Walks from the newest bucket back, then reverses, so the list ends with the newest
        // price; asking for 5 points from 3 buckets returns all 3.
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && out.size() < n) out.add(it.next().priceCents());
        Collections.reverse(out);
        return out;
    }

    /**
     * Returns price points within the last {@code windowMillis} downsampled to at most {@code maxPoints}.
     * Falls back to last trade price if no history yet.
     */
    public List<Long> historyWindow(Material material, long windowMillis, int maxPoints) {
        if (!pricing.historyEnabled()) return List.of();
        ArrayDeque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();
        // The window is at least 1 ms; a bucket counts when its start is at or after the cutoff.
        long cutoff = System.currentTimeMillis() - Math.max(1L, windowMillis);
        ArrayList<Long> raw = new ArrayList<>();
        for (PricePoint pp : d) if (pp.bucketMs() >= cutoff) raw.add(pp.priceCents());
        // When history exists but all of it is older than the window, the last trade price is
        // returned as a single point.
        if (raw.isEmpty()) {
            Long last = lastTradePrice.get(material);
            return last == null ? List.of() : List.of(last);
        }
        int target = Math.max(1, maxPoints);
        if (raw.size() <= target) return raw;
        // Downsample evenly by stride
        ArrayList<Long> out = new ArrayList<>(target);
        for (int i = 0; i < target; i++) {
            // Picks evenly spaced indexes that keep the first and last points: 10 raw points with
            // target 4 give indexes 0, 3, 6 and 9. With target 1 the divisor is 1 and only index 0
            // is taken.
            int idx = (int)Math.floor(i * (raw.size() - 1.0) / Math.max(1, (target - 1)));
            out.add(raw.get(Math.max(0, Math.min(idx, raw.size() - 1))));
        }
        return out;
    }

    /** Cancels an order by ID */
    public boolean cancelOrder(Player actor, UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return false;
        // Only the owner or a holder of the emeraldstandard.admin permission may cancel; an
        // unknown ID or someone else's order returns false.
        if (!o.player.equals(actor.getUniqueId()) && !actor.hasPermission("emeraldstandard.admin")) return false;

        // Remove from book & indices
        OrderBook b = books.get(o.material);
        // The order leaves the book, both indexes and both tables before any escrow is returned,
        // so match can no longer fill it.
        if (b != null) b.remove(orderId);
        ordersById.remove(orderId);
        ordersByPlayer.getOrDefault(o.player, new HashSet<>()).remove(orderId);
        deleteOrder(orderId);
        deleteOrderMeta(orderId);

        if (o.side == Side.BUY) {
            int buyTax = buyTaxPpmByOrder.getOrDefault(orderId, 0);
            // The refund recomputes escrow from the remaining quantity and the rate stored at
            // placement: 4 units at 250 cents with 20_000 ppm gives 1000 + 20 = 1020 cents.
            long base = safeMul(o.limitPriceCents, o.qtyRemaining);
            long tax  = calcTax(base, buyTax);
            long refund = base + tax; // buyer escrowed base + tax at placement
            economy.deposit(o.player, refund);
        } else {
            // Escrowed items go back to the inventory when the owner is online, with overflow
            // dropped at their location, and are queued as a delivery otherwise.
            Player online = Bukkit.getPlayer(o.player);
            if (online != null) {
                online.getInventory().addItem(new ItemStack(o.material, o.qtyRemaining)).values()
                        .forEach(rem -> online.getWorld().dropItemNaturally(online.getLocation(), rem));
            } else {
                addDelivery(o.player, o.material, o.qtyRemaining);
            }
        }
        // Tax entries are removed last because the buy branch above reads the stored rate.
        buyTaxPpmByOrder.remove(orderId);
        sellTaxPpmByOrder.remove(orderId);
        return true;
    }

    // ===== Orders =====

    /** Places a BUY limit order (escrow includes gross value + buyer tax). Returns null on success or an error message otherwise. */
    public String placeBuy(Player player, Material material, int qty, long limitPriceCents) {
        // These checks come before any money moves, so each of these errors leaves the balance
        // untouched.
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        if (limitPriceCents < Math.round(minPriceDollars * 100)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";

        // Resolve fees and enforce listing fee
        FeePolicy.Fees fees = feePolicy.feesFor(material);
        // The listing fee is taken before the escrow or item checks and given back if those
        // checks fail; the treasury gets it once the order is placed.
        if (fees.listingFeeCents() > 0) {
            // A failed withdrawal returns at once, with nothing yet taken.
            if (!economy.withdraw(player.getUniqueId(), fees.listingFeeCents()))
                return "Not enough balance for listing fee.";
        }

        // Escrow gross + buyer tax
        long base = safeMul(limitPriceCents, qty);
        // Tax is rounded up to the next cent by calcTax, and the buyer pays it in advance together
        // with the full limit value.
        long tax  = calcTax(base, fees.buyTaxPpm());
        long escrow = base + tax;
        if (!economy.withdraw(player.getUniqueId(), escrow)) {
            // This returns the listing fee already withdrawn; with no fee it deposits zero.
            economy.deposit(player.getUniqueId(), fees.listingFeeCents());
            return "Not enough balance.";
        }
        // The fee reaches the treasury only after the escrow succeeded, so a fee handed back above
        // was never paid out.
        if (fees.listingFeeCents() > 0) collectToTreasury(fees.listingFeeCents());

        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.BUY, material, qty, limitPriceCents,
                System.currentTimeMillis());
        ordersById.put(o.id, o);
        // Indexes, book and tables are all written before matching; the buy rate is stored with
        // the order so fills and cancels use it even if the policy changes later.
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        upsertOrderMeta(o.id, fees.buyTaxPpm(), 0);
        buyTaxPpmByOrder.put(o.id, fees.buyTaxPpm());

        // Matching runs only once the order is fully registered, because match removes filled
        // orders from every index and table.
        match(material);
        return null;
    }

    /** Places a SELL limit order (tax is deducted from proceeds at fill). Returns null on success or an error message otherwise. */
    public String placeSell(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        if (limitPriceCents < Math.round(minPriceDollars * 100)) return "Price too low.";
        // The same checks as placeBuy, made before the fee or any items are taken.
        if (tooManyOrders(player)) return "Too many open orders.";

        // Resolve fees and enforce listing fee
        FeePolicy.Fees fees = feePolicy.feesFor(material);
        if (fees.listingFeeCents() > 0) {
            if (!economy.withdraw(player.getUniqueId(), fees.listingFeeCents()))
                return "Not enough balance for listing fee.";
        }

        // Remove escrowed items
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        if (removed < qty) {
            if (removed > 0) player.getInventory().addItem(new ItemStack(material, removed))
                    .values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            economy.deposit(player.getUniqueId(), fees.listingFeeCents());
            return "You don't have enough of that item.";
        }
        if (fees.listingFeeCents() > 0) collectToTreasury(fees.listingFeeCents());

        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.SELL, material, qty, limitPriceCents,
                System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        // sellTaxPpm is deducted from sale proceeds whenever this order is filled
        upsertOrderMeta(o.id, 0, fees.sellTaxPpm());
        // The seller rate is kept in memory for match and instantBuy, which read it by order ID.
        sellTaxPpmByOrder.put(o.id, fees.sellTaxPpm());

        match(material);
        return null;
    }

    /** Instantly buys up to {@code qty} units into the player's inventory. Returns null on success or an error message otherwise. */
    public String instantBuy(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";
        // The buyer's tax comes from the current policy, while each ask's seller tax comes from
        // the rate stored with that order.
        FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
        OrderBook b = books.get(material);
        if (b == null || b.asks.isEmpty()) return "No sell orders available.";
        int remaining = qty;
        // Each pass fills against the cheapest, then oldest, ask at that ask's own limit price,
        // taking at most one order per pass.
        while (remaining > 0 && !b.asks.isEmpty()) {
            Order bestAsk = b.peekBestAsk();
            if (bestAsk == null) break;
            int tradeQty = Math.min(remaining, bestAsk.qtyRemaining);
            long tradePrice = bestAsk.limitPriceCents;
            long gross = safeMul(tradePrice, tradeQty);
            // Charge buyer tax and credit seller after seller tax
            long buyTax = calcTax(gross, buyerFees.buyTaxPpm());
            long buyerCost = gross + buyTax;
            // A failed withdrawal stops the loop and returns this message; fills from earlier
            // passes have already been paid and delivered and stand.
            if (!economy.withdraw(player.getUniqueId(), buyerCost)) return "Not enough balance.";
            int sellerTaxPpm = sellTaxPpmByOrder.getOrDefault(bestAsk.id, 0);
            long sellTax = calcTax(gross, sellerTaxPpm);
            // Proceeds are clamped at zero in case the seller tax exceeds the gross.
            long sellerProceeds = Math.max(0, gross - sellTax);
            economy.deposit(bestAsk.player, sellerProceeds);
            // Collect both taxes to treasury
            long collected = buyTax + sellTax;
            if (collected > 0) collectToTreasury(collected);
            // Items that don't fit in the inventory are dropped at the player's location.
            player.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                    .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            bestAsk.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            setLastTrade(material, tradePrice, tradeQty);
            // A fully used ask is removed from book, indexes and tables; a partly used one only
            // has its stored quantity updated.
            if (bestAsk.qtyRemaining <= 0) {
                removeOrder(bestAsk);
            } else {
                updateOrderQty(bestAsk);
            }
        }
        // Running out of asks leaves remaining above zero: buying 10 with 6 on offer returns "Only
        // filled 6/10."
        return remaining == 0 ? null : "Only filled " + (qty - remaining) + "/" + qty + ".";
    }

    /** Instantly sells up to {@code qty} units from the player's inventory. Returns null on success or an error message otherwise. */
    public String instantSell(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";
        // The seller's tax comes from the current policy; each bid's buyer tax comes from the rate
        // stored with that bid.
        FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
        OrderBook b = books.get(material);
        if (b == null || b.bids.isEmpty()) return "No buy orders available.";
        // Items are removed first, possibly fewer than qty; the loop then sells only what was
        // actually taken.
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        if (removed <= 0) return "You don't have that item.";
        int remaining = removed;
        while (remaining > 0 && !b.bids.isEmpty()) {
            Order bestBid = b.peekBestBid();
            if (bestBid == null) break;
            int tradeQty = Math.min(remaining, bestBid.qtyRemaining);
            long tradePrice = bestBid.limitPriceCents;
            long gross = safeMul(tradePrice, tradeQty);
            // The buyer paid this tax into escrow at placement, so it moves to the treasury here
            // without a second charge to the buyer.
            int buyerTaxPpm = buyTaxPpmByOrder.getOrDefault(bestBid.id, 0);
            long sellTax = calcTax(gross, sellerFees.sellTaxPpm());
            long sellerProceeds = Math.max(0, gross - sellTax);
            economy.deposit(player.getUniqueId(), sellerProceeds);
            // Bought items go to the buyer's inventory when online, with overflow dropped, and
            // into deliveries otherwise.
            Player buyerOnline = Bukkit.getPlayer(bestBid.player);
            if (buyerOnline != null)  {
                buyerOnline.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
            } else {
                addDelivery(bestBid.player, material, tradeQty);
            }
            // Collect both taxes
            long buyTax = calcTax(gross, buyerTaxPpm);
            long collected = buyTax + sellTax;
            if (collected > 0) collectToTreasury(collected);
            // Each bid trades at its own limit price, so no price-improvement refund applies here.
            bestBid.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            setLastTrade(material, tradePrice, tradeQty);
            if (bestBid.qtyRemaining <= 0) {
                removeOrder(bestBid);
            } else {
                updateOrderQty(bestBid);
            }
        }
        // Items taken but not sold go back to the seller before returning, e.g. 8 removed with 5
        // filled returns 3.
        if (remaining > 0) {
            player.getInventory().addItem(new ItemStack(material, remaining)).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        }
        return remaining == 0 ? null : "Only filled " + (removed - remaining) + "/" + removed + ". Unfilled returned.";
    }

    /** Claims and clears pending deliveries for a player; returns an empty list if there are none or on failure */
    public List<Delivery> claimDeliveries(UUID player) {
        List<Delivery> out = new ArrayList<>();
        try {
            // Reading and deleting share one transaction, so a player's rows are either all handed
            // out and removed or all kept.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement("SELECT material, qty FROM deliveries WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Material m = Material.matchMaterial(rs.getString(1));
                        // Rows naming an unknown material are skipped here but still removed by
                        // the delete below.
                        if (m == null) continue;
                        int qty = rs.getInt(2);
                        if (qty > 0) out.add(new Delivery(m, qty));
                    }
                }
            }
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM deliveries WHERE player_uuid = ?")) {
                del.setString(1, player.toString()); del.executeUpdate();
            }
            // Auto-commit is switched back on, as every other query in this class relies on it.
            conn.commit(); conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("claimDeliveries failed: " + e.getMessage());
            // The rollback keeps the rows in the table, so none read before the failure is handed
            // out.
            out.clear();
            try { conn.rollback(); conn.setAutoCommit(true);} catch (SQLException ignored) {}
        }
        return out;
    }

    private void addDelivery(UUID player, Material material, int qty) {
        // A zero or negative quantity writes nothing; an insert failure is only logged.
        if (qty <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO deliveries(player_uuid,material,qty) VALUES(?,?,?)")) {
            ps.setString(1, player.toString()); ps.setString(2, material.name()); ps.setInt(3, qty); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("addDelivery failed: " + e.getMessage()); }
    }

    private boolean tooManyOrders(Player player) {
        // Counts open orders of both sides together against the single limit.
        return ordersByPlayer.getOrDefault(player.getUniqueId(), Set.of()).size() >= maxOpenOrdersPerPlayer;
    }

    /**
     * Fills the best bid against the best ask over and over until one side is empty or the prices
     * no longer cross.
     */
    private void match(Material material) {
        OrderBook book = books.get(material);
        if (book == null) return;
        while (true) {
            Order bid = book.peekBestBid();
            Order ask = book.peekBestAsk();
            if (bid == null || ask == null) break;
            // Equal prices cross: a bid of 100 against an ask of 100 trades.
            if (bid.limitPriceCents < ask.limitPriceCents) break;

            // Determine maker (oldest) and execution price
            boolean makerIsBid = bid.createdAtMillis <= ask.createdAtMillis;
            Order maker = makerIsBid ? bid : ask;
            int tradeQty = Math.min(bid.qtyRemaining, ask.qtyRemaining);
            long tradePrice = maker.limitPriceCents;

            Order buyOrder  = (bid.side == Side.BUY) ? bid : ask; // safety
            Order sellOrder = (ask.side == Side.SELL) ? ask : bid;

            long gross = safeMul(tradePrice, tradeQty);
            // Both rates come from the maps filled at placement or load, not from the current fee
            // policy.
            int buyTaxPpm = buyTaxPpmByOrder.getOrDefault(buyOrder.id, 0);
            int sellTaxPpm = sellTaxPpmByOrder.getOrDefault(sellOrder.id, 0);
            long buyTax  = calcTax(gross, buyTaxPpm);
            long sellTax = calcTax(gross, sellTaxPpm);

            // Seller receives gross minus seller tax
            long sellerProceeds = Math.max(0, gross - sellTax);
            // Both sides were escrowed at placement, money by the buyer and items by the seller,
            // so only the seller's payout and the taxes move here.
            economy.deposit(sellOrder.player, sellerProceeds);
            // Collect both taxes into treasury
            long collected = buyTax + sellTax;
            if (collected > 0) collectToTreasury(collected);

            // Deliver items to buyer
            Player buyer = Bukkit.getPlayer(buyOrder.player);
            if (buyer != null) {
                buyer.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
            } else {
                addDelivery(buyOrder.player, material, tradeQty);
            }

            // Refund buyer for price improvement (including tax differential)
            if (tradePrice < buyOrder.limitPriceCents) {
                // The buyer escrowed at their limit, so the difference is returned: limit 120 and
                // fill 100 on 5 units with 50_000 ppm refund 630 − 525 = 105 cents.
                long refund = refundForImprovedFill(buyOrder.limitPriceCents, tradePrice, tradeQty, buyTaxPpm);
                if (refund > 0) economy.deposit(buyOrder.player, refund);
            }

            // Update book and persist
            bid.qtyRemaining -= tradeQty; ask.qtyRemaining -= tradeQty;
            setLastTrade(material, tradePrice, tradeQty);
            // Both orders are checked, because an equal-quantity trade empties both at once.
            if (bid.qtyRemaining <= 0) removeOrder(bid); else updateOrderQty(bid);
            if (ask.qtyRemaining <= 0) removeOrder(ask); else updateOrderQty(ask);
        }
    }

    /**
     * Drops the order from book, indexes, tables and tax maps without returning escrow, as callers
     * use it once an order is fully filled.
     */
    private void removeOrder(Order order) {
        OrderBook b = books.get(order.material);
        if (b != null) b.remove(order.id);
        ordersById.remove(order.id);
        ordersByPlayer.getOrDefault(order.player, new HashSet<>()).remove(order.id);
        deleteOrder(order.id);
        deleteOrderMeta(order.id);
        buyTaxPpmByOrder.remove(order.id);
        sellTaxPpmByOrder.remove(order.id);
    }

    /**
     * Every fill updates the price table; with history on, the current bucket's price is replaced
     * and the volume added. The EMA moves once per fill, so several fills in one bucket each shift
     * it.
     */
    private void setLastTrade(Material mat, long priceCents, int volume) {
        lastTradePrice.put(mat, priceCents);
        upsertPrice(mat, priceCents);
        if (pricing.historyEnabled()) {
            recordHistory(mat, priceCents, volume);
        }
        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            updateEma(mat, priceCents);
        }
    }

    /**
     * Records a zero-volume mark for each material that has a book, at a single shared timestamp
     * for this pass.
     */
    private void snapshotPrices() {
        if (!pricing.historyEnabled()) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<Material, OrderBook> entry : books.entrySet()) {
            Material mat = entry.getKey();
            OrderBook b = entry.getValue();
            Long bid = b.bestBid();
            Long ask = b.bestAsk();
            Long last = lastTradePrice.get(mat);
            Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
            if (mark == null && pricing.preferMidWhenAvailable()) mark = last;
            // A material with no bid/ask pair and no trade has no mark and gets no point.
            if (mark == null) continue;
            recordHistory(mat, mark, 0, now);
            if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
                updateEma(mat, mark);
            }
        }
    }

    private void pruneHistory() {
        if (!pricing.historyEnabled()) return;
        // Retention in milliseconds: 60-second buckets kept for 1440 buckets give 86_400_000 ms,
        // one day.
        long keepMillis = pricing.bucketSeconds() * 1000L * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM price_history WHERE bucket_ms < ?")) {
            ps.setLong(1, cutoff);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("pruneHistory failed: " + e.getMessage());
        }
    }

    private void recordHistory(Material mat, long priceCents, int volume) {
        recordHistory(mat, priceCents, volume, System.currentTimeMillis());
    }

    private void recordHistory(Material mat, long priceCents, int volume, long nowMillis) {
        // A price in the same bucket as the newest point replaces it, so each bucket holds its
        // latest price.
        long bucketMs = bucketStart(nowMillis);
        ArrayDeque<PricePoint> d = historyByMaterial.computeIfAbsent(mat, k -> new ArrayDeque<>());
        if (!d.isEmpty() && d.getLast().bucketMs() == bucketMs) {
            d.removeLast();
        }
        // Only the newest bucket is checked, so the deque stays in ascending order as long as time
        // moves forward.
        d.addLast(new PricePoint(bucketMs, priceCents));
        while (d.size() > pricing.retentionBuckets()) d.removeFirst();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO price_history(material,bucket_ms,price_cents,volume) VALUES(?,?,?,?) " +
                "ON CONFLICT(material,bucket_ms) DO UPDATE SET price_cents=excluded.price_cents, volume=price_history.volume + excluded.volume")) {
            ps.setString(1, mat.name());
            ps.setLong(2, bucketMs);
            ps.setLong(3, priceCents);
            // A negative volume is stored as 0.
            ps.setInt(4, Math.max(0, volume));
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("recordHistory failed: " + e.getMessage());
        }
    }

    private long bucketStart(long nowMillis) {
        long bucket = pricing.bucketSeconds() * 1000L;
        // A non-positive bucket size turns bucketing off, so each timestamp is its own bucket.
        if (bucket <= 0) return nowMillis;
        // Rounds down to the bucket start: with 60-second buckets, 125_000 ms falls in the bucket
        // starting at 120_000.
        return (nowMillis / bucket) * bucket;
    }

    private void updateEma(Material mat, long latestPrice) {
        int w = Math.max(1, pricing.emaWindowBuckets());
        // Standard EMA weight: a 9-bucket window gives alpha 0.2.
        double alpha = 2.0 / (w + 1.0);
        Long prev = emaByMaterial.get(mat);
        // The first price seeds the EMA; after that it is rounded half up, e.g. prev 100 and
        // latest 150 with alpha 0.2 give 110.
        long next = (prev == null) ? latestPrice : (long)Math.floor(alpha * latestPrice + (1.0 - alpha) * prev + 0.5);
        emaByMaterial.put(mat, next);
    }

    /**
     * Averages up to windowBuckets of the newest bucket prices with integer division: 100, 101 and
     * 105 over a window of 3 give 306 / 3 = 102.
     */
    private Long sma(Material mat, int windowBuckets) {
        int w = Math.max(1, windowBuckets);
        ArrayDeque<PricePoint> d = historyByMaterial.get(mat);
        if (d == null || d.isEmpty()) return null;
        int n = Math.min(w, d.size());
        long sum = 0;
        int count = 0;
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && count < n) { sum += it.next().priceCents(); count++; }
        return count == 0 ? null : (sum / count);
    }

    private static Long computeMark(Long bid, Long ask, Long last) {
        // Integer midpoint rounded down: bid 99 and ask 102 give 100.
        if (bid != null && ask != null) return (bid + ask) / 2;
        return last;
    }

    // ===== Fees helpers =====

    private static long calcTax(long baseCents, int ppm) {
        // A zero or negative base or rate gives no tax.
        if (ppm <= 0 || baseCents <= 0) return 0L;
        // ceil division: (base * ppm + 999_999) / 1_000_000
        long num = safeMul(baseCents, ppm);
        // Rounds any fraction of a cent up: a base of 999 at 25_000 ppm is 24.975 cents and
        // becomes 25.
        return (num + (PPM_DENOM - 1)) / PPM_DENOM;
    }

    /**
     * Difference between the buyer's escrow at their limit and the cost at the fill price, each
     * with its own rounded tax: limit 100, fill 90, 10 units at 50_000 ppm give 1050 − 945 = 105
     * cents.
     */
    private static long refundForImprovedFill(long buyLimitCents, long execPriceCents, int qty, int buyTaxPpm) {
        long maxBase = safeMul(buyLimitCents, qty);
        long execBase = safeMul(execPriceCents, qty);
        long maxTax = calcTax(maxBase, buyTaxPpm);
        long execTax = calcTax(execBase, buyTaxPpm);
        long maxTotal = maxBase + maxTax;
        long execTotal = execBase + execTax;
        return Math.max(0, maxTotal - execTotal);
    }

    private void collectToTreasury(long cents) {
        if (cents <= 0) return;
        // With no treasury account the amount is deposited nowhere.
        if (treasury != null) {
            economy.deposit(treasury, cents);
        }
    }

    private static long safeMul(long a, long b) {
        try {
            // On overflow this returns Long.MAX_VALUE / 4, so a following base + tax sum stays
            // within the long range.
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            // overflow; cap to large but avoid wrapping
            return Long.MAX_VALUE / 4;
        }
    }

    // ===== DTO & OrderBook =====

    /** Lightweight DTO for deliveries claim */
    public record Delivery(Material material, int qty) {}

    /**
     * One book per material: two priority queues plus an index by ID that lets remove ignore IDs
     * not in this book.
     */
    private static final class OrderBook {
        /**
         * Bids rank highest price first, then earliest creation time.
         */
        private final PriorityQueue<Order> bids = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });

        /**
         * Asks rank lowest price first, then earliest creation time.
         */
        private final PriorityQueue<Order> asks = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });
        private final Map<UUID, Order> index = new HashMap<>();
        /**
         * The side picks the queue, so bids holds only BUY orders and asks only SELL orders.
         */
        void add(Order o) { index.put(o.id, o); (o.side == Side.BUY ? bids : asks).add(o); }
        /**
         * Removal from a PriorityQueue scans it, so this costs time linear in the queue's size.
         */
        void remove(UUID id) {
            Order o = index.remove(id);
            if (o == null) return;
            (o.side == Side.BUY ? bids : asks).remove(o);
        }
        Order peekBestBid() { return bids.peek(); }
        Order peekBestAsk() { return asks.peek(); }
        /**
         * Price of the head order, or null when that side is empty.
         */
        Long bestBid() { Order o = bids.peek(); return o == null ? null : o.limitPriceCents; }
        Long bestAsk() { Order o = asks.peek(); return o == null ? null : o.limitPriceCents; }
    }

    // ===== Persistence adapters =====

    private void loadPrices() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT material, last_trade_cents FROM prices");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Material m = Material.matchMaterial(rs.getString(1));
                // Unknown materials and non-positive prices are skipped, leaving that material
                // with no last price.
                if (m == null) continue; long p = rs.getLong(2); if (p > 0) lastTradePrice.put(m, p);
            }
        } catch (SQLException e) { plugin.getLogger().warning("loadPrices failed: " + e.getMessage()); }
    }

    private void upsertPrice(Material mat, long cents) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO prices(material,last_trade_cents,last_trade_at) VALUES(?,?,?) ON CONFLICT(material) DO UPDATE SET last_trade_cents=excluded.last_trade_cents, last_trade_at=excluded.last_trade_at")) {
            // last_trade_at is the wall-clock time of this write.
            ps.setString(1, mat.name()); ps.setLong(2, cents); ps.setLong(3, System.currentTimeMillis()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("upsertPrice failed: " + e.getMessage()); }
    }

    private void loadHistory() {
        // Uses the same retention cutoff as pruneHistory, so rows that pruning would delete are
        // not loaded.
        long keepMillis = pricing.bucketSeconds() * 1000L * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT material, bucket_ms, price_cents FROM price_history WHERE bucket_ms >= ? ORDER BY material, bucket_ms ASC")) {
            ps.setLong(1, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Material m = Material.matchMaterial(rs.getString(1));
                    if (m == null) continue;
                    long bucket = rs.getLong(2);
                    long price = rs.getLong(3);
                    ArrayDeque<PricePoint> d = historyByMaterial.computeIfAbsent(m, k -> new ArrayDeque<>());
                    d.addLast(new PricePoint(bucket, price));
                    while (d.size() > pricing.retentionBuckets()) d.removeFirst();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadHistory failed: " + e.getMessage());
        }
        // The EMA is rebuilt by folding each deque from oldest to newest, seeded by its first
        // price, with the same formula as updateEma.
        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            for (Map.Entry<Material, ArrayDeque<PricePoint>> e : historyByMaterial.entrySet()) {
                Material m = e.getKey();
                Long ema = null;
                for (PricePoint pp : e.getValue()) {
                    long p = pp.priceCents();
                    if (ema == null) { ema = p; continue; }
                    int w = Math.max(1, pricing.emaWindowBuckets());
                    double alpha = 2.0 / (w + 1.0);
                    ema = (long)Math.floor(alpha * p + (1.0 - alpha) * ema + 0.5);
                }
                if (ema != null) emaByMaterial.put(m, ema);
            }
        }
    }

    /**
     * Loads every stored order into the indexes and books without matching, so books are taken as
     * stored.
     */
    private void loadOrders() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, player_uuid, side, material, qty_remaining, limit_price_cents, created_at FROM orders");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                UUID player = UUID.fromString(rs.getString(2));
                Side side = Side.valueOf(rs.getString(3));
                Material mat = Material.matchMaterial(rs.getString(4));
                // Rows with an unknown or AIR material are skipped and stay in the table.
                if (mat == null || mat == Material.AIR) continue;
                int qty = rs.getInt(5);
                long price = rs.getLong(6);
                long created = rs.getLong(7);
                Order o = new Order(id, player, side, mat, qty, price, created);
                ordersById.put(id, o);
                ordersByPlayer.computeIfAbsent(player, k -> new HashSet<>()).add(id);
                books.computeIfAbsent(mat, k -> new OrderBook()).add(o);
            }
        } catch (SQLException e) { plugin.getLogger().warning("loadOrders failed: " + e.getMessage()); }
    }

    private void loadOrderMeta() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, buy_tax_ppm, sell_tax_ppm FROM order_meta"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                int buy = rs.getInt(2);
                int sell = rs.getInt(3);
                // Negative stored rates are read back as 0.
                buyTaxPpmByOrder.put(id, Math.max(0, buy));
                sellTaxPpmByOrder.put(id, Math.max(0, sell));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrderMeta failed: " + e.getMessage());
        }
    }

    private void insertOrder(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO orders(id,player_uuid,side,material,qty_remaining,limit_price_cents,created_at) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, o.id.toString()); ps.setString(2, o.player.toString()); ps.setString(3, o.side.name()); ps.setString(4, o.material.name());
            // Failures are only logged, so the in-memory order can exist without a stored row.
            ps.setInt(5, o.qtyRemaining); ps.setLong(6, o.limitPriceCents); ps.setLong(7, o.createdAtMillis); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("insertOrder failed: " + e.getMessage()); }
    }

    private void upsertOrderMeta(UUID id, int buyTaxPpm, int sellTaxPpm) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO order_meta(id,buy_tax_ppm,sell_tax_ppm) VALUES(?,?,?) ON CONFLICT(id) DO UPDATE SET buy_tax_ppm=excluded.buy_tax_ppm, sell_tax_ppm=excluded.sell_tax_ppm")) {
            // Negative rates are stored as 0; the upsert replaces both rates for an existing ID.
            ps.setString(1, id.toString()); ps.setInt(2, Math.max(0, buyTaxPpm)); ps.setInt(3, Math.max(0, sellTaxPpm)); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("upsertOrderMeta failed: " + e.getMessage()); }
    }

    private void updateOrderQty(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET qty_remaining = ? WHERE id = ?")) {
            // Only the remaining quantity changes after a partial fill; price and creation time
            // stay as stored.
            ps.setInt(1, o.qtyRemaining); ps.setString(2, o.id.toString()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("updateOrderQty failed: " + e.getMessage()); }
    }

    private void deleteOrder(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM orders WHERE id = ?")) {
            ps.setString(1, id.toString()); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().warning("deleteOrder failed: " + e.getMessage()); }
    }

    private void deleteOrderMeta(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM order_meta WHERE id = ?")) {
            // Failures here are ignored without a log entry.
            ps.setString(1, id.toString()); ps.executeUpdate();
        } catch (SQLException e) { /* best effort */ }
    }

    /**
     * Scans inventory slots in index order, taking from each matching stack until the amount is
     * met, and returns how many were taken: asking for 10 with stacks of 6 and 3 gives 9.
     */
    private static int removeMaterial(Player player, Material mat, int amount, boolean materialOnly) {
        int toRemove = amount;
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() != mat) continue;
            if (materialOnly) {
                if (stack.hasItemMeta()) {
                    ItemMeta meta = stack.getItemMeta();
                    // Stacks with enchantments, lore or custom model data are left alone when only
                    // plain material is traded.
                    if (meta.hasEnchants() || meta.hasLore() || meta.hasCustomModelData()) continue;
                }
            }
            int take = Math.min(stack.getAmount(), toRemove);
            stack.setAmount(stack.getAmount() - take);
            // An emptied stack is cleared from its slot.
            if (stack.getAmount() <= 0) inv.setItem(i, null);
            toRemove -= take; if (toRemove <= 0) break;
        }
        return amount - toRemove;
    }

    /** Gracefully closes the database connection */
    @Override public void close() { try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {} }
}
