/*
 * Keeps listings in one SQLite table. Each row holds a listing id, the seller, the item stack
 * written with Bukkit's object streams, a price in cents and a creation time. Listing moves the
 * stack from the seller's hand into a row. Buying charges the buyer, deletes the row in a
 * transaction, then pays the seller and treasury. Cancelling deletes the row and hands the item
 * back. init opens the connection and must run before any query; when the store is disabled no
 * connection is made, and each list, buy, cancel and query method checks the flag first and
 * returns early. Taxes are given in parts per million and rounded up.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Player-to-player store using SQLite for persistence.
 * - List items from main hand with a price
 * - Buyers pay price + buy tax; seller receives price - sell tax
 * - Listing fee deducted at listing time and sent to treasury (if configured)
 * - Works with EconomyService and FeePolicy
 */
public final class StoreService implements AutoCloseable {

    /**
     * A snapshot of one row; getListing can build one with a null item when the stored blob can't
     * be read back.
     */
    public record Listing(UUID id, UUID seller, ItemStack item, long priceCents, long createdAtMillis) {}

    private final Plugin plugin;
    private final EconomyService economy;
    private final FeePolicy feePolicy;
    private final UUID treasury; // nullable for no treasury routing
    private final boolean enabled;

    // Limits
    private final int maxListingsPerPlayer;
    private final boolean blockIllegalItems;

    /**
     * Null until init runs with the store enabled; shared by every query and by the buy
     * transaction, which switches its auto-commit off and on.
     */
    private Connection conn; // sqlite

    // PPM constant
    private static final int PPM_DENOM = 1_000_000;

    public StoreService(Plugin plugin, EconomyService economy, FeePolicy feePolicy,
                        UUID treasury, boolean enabled,
                        int maxListingsPerPlayer, boolean blockIllegalItems) {
        this.plugin = plugin;
        this.economy = economy;
        this.feePolicy = feePolicy;
        this.treasury = treasury;
        this.enabled = enabled;
        // A configured limit of zero or less is raised to 1, so each player may hold at least one
        // listing.
        this.maxListingsPerPlayer = Math.max(1, maxListingsPerPlayer);
        this.blockIllegalItems = blockIllegalItems;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /* ----------------------------- Lifecycle ----------------------------- */

    public void init() throws SQLException {
        if (!enabled) return;
        File dbFile = new File(plugin.getDataFolder(), "store.db");
        // Creates the plugin data folder if it is missing, so the database file has a directory to
        // live in.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // WAL journaling lets reads go on while a write is in progress.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            // Ids and seller UUIDs are stored as text; created_at in milliseconds drives the
            // newest-first ordering of the list queries.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS store_listings (
                  id TEXT PRIMARY KEY,
                  seller_uuid TEXT NOT NULL,
                  item_blob BLOB NOT NULL,
                  price_cents INTEGER NOT NULL,
                  created_at INTEGER NOT NULL
                );
                """);
        }
    }

    /* -------------------------------- API ---------------------------------- */

    /** List the item in a player's main hand at a given price. Returns null on success or error message. */
    public String listFromHand(Player seller, long priceCents) {
        // Checks run in order (price, held item, enchant levels, listing count, then fee), so a
        // listing rejected before the fee step costs nothing.
        if (!enabled) return "Store is disabled.";
        if (priceCents <= 0) return "Price must be > 0.";
        ItemStack hand = seller.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0) {
            return "Hold the item you want to list in your main hand.";
        }
        if (blockIllegalItems && !looksVanillaLegal(hand)) {
            return "That item looks illegal (enchant level/type).";
        }
        // Limit
        int open = countListings(seller.getUniqueId());
        if (open >= maxListingsPerPlayer) return "You have too many active listings.";

        // Listing fee
        var fees = feePolicy.feesFor(hand.getType());
        if (fees.listingFeeCents() > 0) {
            if (!economy.withdraw(seller.getUniqueId(), fees.listingFeeCents())) {
                return "Not enough balance for listing fee.";
            }
            collectToTreasury(fees.listingFeeCents());
        }

        // Deduct the stack from seller's hand
        ItemStack listed = hand.clone();
        // The hand is cleared only after the clone is taken, so the listing keeps its own copy of
        // the stack.
        seller.getInventory().setItemInMainHand(null);

        Listing l = new Listing(UUID.randomUUID(), seller.getUniqueId(), listed, priceCents, System.currentTimeMillis());
        // On insert failure the stack goes back to the seller; addItem returns whatever didn't
        // fit, and those stacks are dropped at the seller's location.
        if (!insertListing(l)) {
            // If DB insert fails, return items
            seller.getInventory().addItem(listed).values().forEach(rem -> seller.getWorld().dropItemNaturally(seller.getLocation(), rem));
            return "Could not create listing.";
        }
        return null;
    }

    /** Buy a listing by id. Returns null on success or error message. */
    public String buy(Player buyer, UUID listingId) {
        if (!enabled) return "Store is disabled.";
        Listing l = getListing(listingId);
        if (l == null) return "Listing not found.";
        // A stored item that is missing or empty can't be sold, so its row is removed instead of
        // staying on display.
        if (l.item == null || l.item.getType() == Material.AIR || l.item.getAmount() <= 0) {
            deleteListing(listingId);
            return "Listing was invalid.";
        }

        // Example: price 1000 cents with a 50,000 ppm buy tax and a 20,000 ppm sell tax gives
        // buyTax 50, sellTax 20, buyerCost 1050, sellerReceives 980, and 70 collected for the
        // treasury.
        var fees = feePolicy.feesFor(l.item.getType());
        long gross = l.priceCents;
        long buyTax = calcTax(gross, fees.buyTaxPpm());
        long sellTax = calcTax(gross, fees.sellTaxPpm());
        long buyerCost = gross + buyTax;
        // Floored at zero so a sell tax over the price never turns into a charge on the seller.
        long sellerReceives = Math.max(0, gross - sellTax);

        // Withdraw first; refunded below if the listing can't be taken
        if (!economy.withdraw(buyer.getUniqueId(), buyerCost)) {
            return "Not enough balance.";
        }

        // Remove the listing inside a SQLite transaction
        try {
            // Auto-commit is switched off so the existence check and the delete commit as one
            // unit; every exit path below switches it back on, so later statements on the shared
            // connection commit normally.
            conn.setAutoCommit(false);
            // Step 1: verify still present
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT seller_uuid FROM store_listings WHERE id = ?")) {
                ps.setString(1, listingId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The row can be gone by now if another purchase or a cancel removed it after
                    // getListing read it; the buyer then gets buyerCost back in full.
                    if (!rs.next()) {
                        conn.rollback();
                        conn.setAutoCommit(true);
                        economy.deposit(buyer.getUniqueId(), buyerCost); // refund
                        return "Someone else bought it.";
                    }
                }
            }
            // Step 2: delete row
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM store_listings WHERE id = ?")) {
                del.setString(1, listingId.toString());
                del.executeUpdate();
            }
            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            // Any SQL error rolls back and refunds buyerCost in full; the rollback's own errors
            // are ignored so the refund still happens.
            plugin.getLogger().warning("Store buy txn failed: " + e.getMessage());
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
            economy.deposit(buyer.getUniqueId(), buyerCost); // refund on failure
            return "Purchase failed.";
        }

        // At this point, row deleted. Pay seller & treasury, and give item.
        economy.deposit(l.seller, sellerReceives);
        // Buy and sell tax reach the treasury as one deposit, after the seller has been paid.
        long collected = buyTax + sellTax;
        if (collected > 0) collectToTreasury(collected);

        // The stored stack goes to the buyer; stacks that don't fit are dropped at the buyer's
        // location.
        buyer.getInventory().addItem(l.item).values().forEach(rem ->
                buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
        return null;
    }

    /** Seller cancels their listing and receives the item back into inventory/world. */
    public String cancel(Player seller, UUID listingId) {
        if (!enabled) return "Store is disabled.";
        Listing l = getListing(listingId);
        if (l == null) return "Listing not found.";
        // Either owning the listing or having the admin permission allows a cancel; an admin gets
        // the item in their own inventory.
        if (!l.seller.equals(seller.getUniqueId()) && !seller.hasPermission("emeraldstandard.admin")) {
            return "You don't own that listing.";
        }
        // The delete's row count decides the outcome, so a listing removed meanwhile by a purchase
        // reports failure and gives no item back.
        if (!deleteListing(listingId)) return "Could not cancel.";
        // A row whose item couldn't be read is still deleted, but nothing is handed back.
        if (l.item != null && l.item.getType() != Material.AIR) {
            seller.getInventory().addItem(l.item).values().forEach(rem ->
                    seller.getWorld().dropItemNaturally(seller.getLocation(), rem));
        }
        return null;
    }

    /** Return listings with simple pagination. */
    public List<Listing> listAll(int limit, int offset) {
        if (!enabled) return List.of();
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, seller_uuid, item_blob, price_cents, created_at FROM store_listings ORDER BY created_at DESC LIMIT ? OFFSET ?")) {
            // limit is raised to at least 1 and offset to at least 0.
            ps.setInt(1, Math.max(1, limit));
            ps.setInt(2, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = UUID.fromString(rs.getString(1));
                    UUID seller = UUID.fromString(rs.getString(2));
                    ItemStack item = deserialize(rs.getBytes(3));
                    long price = rs.getLong(4);
                    long created = rs.getLong(5);
                    // Rows whose blob can't be read are skipped, so a page may hold fewer than
                    // limit listings.
                    if (item == null) continue;
                    out.add(new Listing(id, seller, item, price, created));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("listAll failed: " + e.getMessage());
        }
        return out;
    }

    public List<Listing> listBySeller(UUID sellerId) {
        if (!enabled) return List.of();
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, seller_uuid, item_blob, price_cents, created_at FROM store_listings WHERE seller_uuid = ? ORDER BY created_at DESC")) {
            ps.setString(1, sellerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = UUID.fromString(rs.getString(1));
                    UUID seller = UUID.fromString(rs.getString(2));
                    ItemStack item = deserialize(rs.getBytes(3));
                    long price = rs.getLong(4);
                    long created = rs.getLong(5);
                    if (item == null) continue;
                    out.add(new Listing(id, seller, item, price, created));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("listBySeller failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * Used to enforce maxListingsPerPlayer; on an SQL error it logs and returns 0.
     */
    public int countListings(UUID sellerId) {
        if (!enabled) return 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM store_listings WHERE seller_uuid = ?")) {
            ps.setString(1, sellerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("countListings failed: " + e.getMessage());
        }
        return 0;
    }

    /* ---------------------------- Internal DB I/O -------------------------- */

    private Listing getListing(UUID id) {
        // Unlike the list queries, a row with an unreadable item is still returned, with item
        // null, so buy can find and delete it.
        if (!enabled) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT seller_uuid, item_blob, price_cents, created_at FROM store_listings WHERE id = ?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                UUID seller = UUID.fromString(rs.getString(1));
                ItemStack item = deserialize(rs.getBytes(2));
                long price = rs.getLong(3);
                long created = rs.getLong(4);
                return new Listing(id, seller, item, price, created);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("getListing failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns false on an SQL error so listFromHand can give the item back.
     */
    private boolean insertListing(Listing l) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO store_listings(id,seller_uuid,item_blob,price_cents,created_at) VALUES(?,?,?,?,?)")) {
            ps.setString(1, l.id.toString());
            ps.setString(2, l.seller.toString());
            ps.setBytes(3, serialize(l.item));
            ps.setLong(4, l.priceCents);
            ps.setLong(5, l.createdAtMillis);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("insertListing failed: " + e.getMessage());
            return false;
        }
    }

    private boolean deleteListing(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM store_listings WHERE id = ?")) {
            ps.setString(1, id.toString());
            // True only when a row was actually removed, so deleting the same id twice gives false
            // the second time.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().warning("deleteListing failed: " + e.getMessage());
            return false;
        }
    }

    /* ------------------------------ Helpers ------------------------------ */

    private void collectToTreasury(long cents) {
        // Non-positive amounts are ignored; with no treasury configured the amount is deposited
        // nowhere.
        if (cents <= 0) return;
        if (treasury != null) {
            economy.deposit(treasury, cents);
        }
    }

    /**
     * Computes ceil(base * ppm / 1,000,000). Example: 999 cents at 50,000 ppm gives 49,950,000,
     * plus 999,999 is 50,949,999, divided gives 50, so the exact 49.95 rounds up.
     */
    private static long calcTax(long baseCents, int ppm) {
        if (ppm <= 0 || baseCents <= 0) return 0L;
        long num;
        try {
            num = Math.multiplyExact(baseCents, ppm);
        } catch (ArithmeticException e) {
            // An overflowing product is replaced by Long.MAX_VALUE / 4, which leaves room for the
            // rounding addition below without overflowing again.
            num = Long.MAX_VALUE / 4;
        }
        return (num + (PPM_DENOM - 1)) / PPM_DENOM; // ceil
    }

    private static boolean looksVanillaLegal(ItemStack stack) {
        if (stack == null) return true;
        if (!stack.hasItemMeta()) return true;
        ItemMeta meta = stack.getItemMeta();
        if (!meta.hasEnchants()) return true;
        for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
            Enchantment ench = e.getKey();
            int lvl = e.getValue();
            if (ench == null) continue;
            // Only levels are tested: a level above the enchantment's getMaxLevel or below zero
            // fails the check.
            if (lvl > ench.getMaxLevel()) return false;
            if (lvl < 0) return false;
        }
        return true;
    }

    private static byte[] serialize(ItemStack stack) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
            oos.writeObject(stack);
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // An empty array on failure; deserialize turns an empty blob into null, so the row is
            // skipped by the list queries and deleted as invalid by buy.
            return new byte[0];
        }
    }

    private static ItemStack deserialize(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bis)) {
            Object o = ois.readObject();
            // Anything read back that isn't an ItemStack counts as no item.
            if (o instanceof ItemStack is) return is;
            return null;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Gracefully close DB. */
    @Override public void close() {
        // Works even if init never ran or the connection was already closed, since both cases are
        // checked before closing.
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException ignored) {}
    }
}
