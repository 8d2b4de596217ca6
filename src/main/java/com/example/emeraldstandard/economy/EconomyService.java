/*
 * Keeps per-player balances in cents in an SQLite file, with a second table recording when
 * interest was last applied. It also moves value between those balances and in-game emeralds or
 * note items. init must run before any balance call, because it opens the single shared connection
 * and creates both tables. Balance reads, deposits and withdrawals first ensure the player's rows
 * exist and then settle pending interest, subject to a per-player throttle. Emerald conversions
 * are priced through the installed EmeraldRateProvider, or through the constructor's fixed price
 * when none is set.
 */
package com.example.emeraldstandard.economy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Core economy manager:
 * - balances (SQLite)
 * - money notes
 * - emerald conversion (fixed or dynamic emerald price provider)
 *
 * applyInterest() throttles heavy DB work using an in-memory next-check time.
 */
public final class EconomyService implements AutoCloseable {

    private final Plugin plugin;
    private final MoneyItem moneyItem;

    /**
     * Price used when no provider is installed; emeraldPriceCents still lifts it to at least 1.
     */
    private final long legacyFixedEmeraldPriceCents;
    private final InterestSettings interest;
    /**
     * Declared volatile so a provider set through setEmeraldRateProvider is visible to threads
     * reading the price.
     */
    private volatile EmeraldRateProvider emeraldRateProvider;

    // throttle interest reconcile per player
    private final Map<UUID, Long> interestNextCheck = new ConcurrentHashMap<>();

    /**
     * Null until init runs; withdraw and applyInterest switch its auto-commit off for their
     * transactions and restore it afterwards.
     */
    private Connection conn;

    public EconomyService(Plugin plugin, MoneyItem moneyItem, long emeraldPriceCents, InterestSettings interest) {
        this.plugin = plugin;
        this.moneyItem = moneyItem;
        this.legacyFixedEmeraldPriceCents = emeraldPriceCents;
        this.interest = interest;
    }

    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "economy.db");
        dbFile.getParentFile().mkdirs();

        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS balances (uuid TEXT PRIMARY KEY, balance_cents INTEGER NOT NULL);");
            // last_applied stores epoch milliseconds of the last compounding boundary that was
            // credited.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS interest_state (uuid TEXT PRIMARY KEY, last_applied INTEGER NOT NULL);");
        }
    }

    // ---------------- Balances ----------------

    public long getBalanceCents(UUID uuid) {
        // ensure and applyInterest run before the read, so the returned balance includes any
        // interest due at this check.
        ensure(uuid);
        applyInterest(uuid);
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents FROM balances WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("getBalance failed: " + e.getMessage());
        }
        // Reached only when the query failed or found no row; ensure tries again to create the row
        // so later calls find it.
        ensure(uuid);
        return 0;
    }

    /**
     * INSERT OR IGNORE makes this idempotent. A new player's interest clock starts now, so no
     * interest accrues for time before their first access.
     */
    public void ensure(UUID uuid) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO balances(uuid,balance_cents) VALUES(?,0)")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("ensure failed: " + e.getMessage());
        }

        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO interest_state(uuid,last_applied) VALUES(?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("ensure(interest) failed: " + e.getMessage());
        }
    }

    public void deposit(UUID uuid, long cents) {
        // Non-positive amounts are ignored, so a negative deposit cannot act as a withdrawal.
        if (cents <= 0) return;
        ensure(uuid);
        applyInterest(uuid);
        try (PreparedStatement ps = conn.prepareStatement("UPDATE balances SET balance_cents = balance_cents + ? WHERE uuid = ?")) {
            ps.setLong(1, cents);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deposit failed: " + e.getMessage());
        }
    }

    /**
     * Zero or negative amounts succeed without touching the balance. The balance read and the
     * update share one transaction, and the method returns false on insufficient funds or on any
     * SQL error.
     */
    public boolean withdraw(UUID uuid, long cents) {
        if (cents <= 0) return true;
        ensure(uuid);
        applyInterest(uuid);
        try {
            conn.setAutoCommit(false);
            long bal = getBalanceCentsForUpdate(uuid);
            if (bal < cents) {
                conn.rollback();
                // Auto-commit is restored on every exit path because later calls on the shared
                // connection expect it.
                conn.setAutoCommit(true);
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE balances SET balance_cents = ? WHERE uuid = ?")) {
                ps.setLong(1, bal - cents);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            conn.commit();
            conn.setAutoCommit(true);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("withdraw failed: " + e.getMessage());
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
            return false;
        }
    }

    /**
     * Reads the balance inside the caller's open transaction. A missing row is created at 0 and 0
     * is returned, so withdraw rejects any positive amount.
     */
    private long getBalanceCentsForUpdate(UUID uuid) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents FROM balances WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        try (PreparedStatement ins = conn.prepareStatement("INSERT OR IGNORE INTO balances(uuid,balance_cents) VALUES(?,0)")) {
            ins.setString(1, uuid.toString());
            ins.executeUpdate();
        }
        return 0;
    }

    /**
     * Apply interest lazily on access, with throttling.
     */
    public void applyInterest(UUID uuid) {
        // Does nothing when interest settings are absent or disabled.
        if (interest == null || !interest.enabled()) return;

        final long now = System.currentTimeMillis();
        // The throttle interval equals the compound period, with a minimum of 1 ms; a 3600 s
        // period allows at most one reconcile per player per hour.
        final long checkIntervalMillis = Math.max(1, interest.compoundPeriodSeconds() * 1000L);

        Long next = interestNextCheck.get(uuid);
        if (next != null && now < next) return;

        // schedule next reconcile (even if we bail below)
        interestNextCheck.put(uuid, now + checkIntervalMillis);

        // A non-positive period accrues nothing, although the throttle entry has already been
        // written above.
        if (interest.compoundPeriodSeconds() <= 0) return;

        ensure(uuid);

        long periodMillis = interest.compoundPeriodSeconds() * 1000L;
        double r = interest.perPeriodRate();
        // A non-positive rate returns before any database work, so last_applied is left unchanged.
        if (r <= 0) return;

        try {
            conn.setAutoCommit(false);
            long lastApplied;
            try (PreparedStatement ps = conn.prepareStatement("SELECT last_applied FROM interest_state WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing state row counts as applied now, which gives zero elapsed periods.
                    lastApplied = rs.next() ? rs.getLong(1) : now;
                }
            }

            long elapsed = now - lastApplied;
            // Only whole periods count. If 2.5 periods have elapsed, 2 are applied, and the half
            // period carries over because last_applied advances by exactly 2 periods rather than
            // to now.
            long periods = elapsed / periodMillis;
            if (periods <= 0) {
                conn.rollback();
                conn.setAutoCommit(true);
                return;
            }

            long bal;
            try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents FROM balances WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    bal = rs.next() ? rs.getLong(1) : 0;
                }
            }

            // A negative minimum is treated as 0, and a negative maximum means there is no cap.
            long min = Math.max(0, interest.minBalanceCents());
            long max = interest.maxBalanceCents();

            // Below the minimum no interest is paid, but last_applied still advances, so those
            // periods are never paid out later.
            if (bal < min) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE interest_state SET last_applied = ? WHERE uuid = ?")) {
                    ps.setLong(1, lastApplied + periods * periodMillis);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                }
                conn.commit();
                conn.setAutoCommit(true);
                return;
            }

            long interestBase = bal;
            // Only the part of the balance up to the cap earns interest, but the earnings are
            // added to the full balance.
            if (max >= 0 && interestBase > max) interestBase = max;

            // Compounds over all elapsed periods at once. For example, 10000 cents at r = 0.01 for
            // 3 periods gives 10000 × 1.030301 = 10303.01, which rounds half-up to 10303, so 303
            // cents are earned.
            double multiplier = Math.pow(1.0 + r, periods);
            long newBase = (long) Math.floor(interestBase * multiplier + 0.5);
            long earned = Math.max(0, newBase - interestBase);

            if (earned > 0) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE balances SET balance_cents = balance_cents + ? WHERE uuid = ?")) {
                    ps.setLong(1, earned);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                }
            }

            // Written as an upsert so the state row is stored even if it disappeared after ensure.
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO interest_state(uuid,last_applied) VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET last_applied=excluded.last_applied")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, lastApplied + periods * periodMillis);
                ps.executeUpdate();
            }

            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("applyInterest failed: " + e.getMessage());
            // On failure the balance and last_applied roll back together, and the same periods are
            // retried at the next unthrottled check.
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    // ---------------- Emerald conversion ----------------

    public long emeraldPriceCents() {
        // Reads the volatile field once so the null check and the call use the same provider.
        EmeraldRateProvider p = emeraldRateProvider;
        long v = (p == null) ? legacyFixedEmeraldPriceCents : p.currentEmeraldPriceCents();
        return Math.max(1L, v);
    }

    public String emeraldRateDescription() {
        EmeraldRateProvider p = emeraldRateProvider;
        return (p == null) ? ("Fixed emerald peg @ $" + String.format(Locale.ROOT, "%.2f", legacyFixedEmeraldPriceCents / 100.0)) : p.describe();
    }

    public void setEmeraldRateProvider(EmeraldRateProvider provider) {
        this.emeraldRateProvider = provider;
    }

    /**
     * Credits only the emeralds actually removed, so asking for 64 while holding 20 credits 20
     * times the current price.
     */
    public long depositEmeralds(Player player, int emeraldCount) {
        if (emeraldCount <= 0) return 0;
        int removed = removeMaterial(player, Material.EMERALD, emeraldCount);
        if (removed <= 0) return 0;
        long credited = emeraldPriceCents() * removed;
        deposit(player.getUniqueId(), credited);
        return credited;
    }

    /**
     * Charges for the full count up front; emeralds that do not fit in the inventory are dropped
     * at the player's location.
     */
    public int withdrawEmeralds(Player player, int emeraldCount) {
        if (emeraldCount <= 0) return 0;
        long cost = emeraldPriceCents() * emeraldCount;
        if (!withdraw(player.getUniqueId(), cost)) return 0;

        ItemStack emeralds = new ItemStack(Material.EMERALD, emeraldCount);
        player.getInventory().addItem(emeralds).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        return emeraldCount;
    }

    // ---------------- Notes ----------------

    public long depositNotes(Player player) {
        // Clears every note stack and then makes a single deposit of value times stack size at the
        // end; two stacks of 3 notes worth 500 cents each credit 3000.
        long total = 0;
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null) continue;
            if (!moneyItem.isNote(stack)) continue;
            int value = moneyItem.getNoteValueCents(stack);
            // Casts to long before multiplying so a large note value times the stack size does not
            // overflow int.
            total += (long) value * stack.getAmount();
            inv.setItem(i, null);
        }
        if (total > 0) deposit(player.getUniqueId(), total);
        return total;
    }

    public boolean withdrawNote(Player player, int dollars) {
        if (dollars <= 0) return false;
        // Multiplying by 100L widens to long, so any int dollar amount fits in cents.
        long cents = dollars * 100L;
        if (!withdraw(player.getUniqueId(), cents)) return false;
        ItemStack note = moneyItem.createNote(dollars);
        player.getInventory().addItem(note).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        return true;
    }

    /**
     * Takes from slots in index order until the requested amount is reached. Returns the count
     * actually removed, which may be less than asked.
     */
    private static int removeMaterial(Player player, Material mat, int amount) {
        int toRemove = amount;
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null) continue;
            if (stack.getType() != mat) continue;
            int take = Math.min(stack.getAmount(), toRemove);
            stack.setAmount(stack.getAmount() - take);
            if (stack.getAmount() <= 0) inv.setItem(i, null);
            else inv.setItem(i, stack);
            toRemove -= take;
            if (toRemove <= 0) break;
        }
        return amount - toRemove;
    }

    @Override
    public void close() {
        try {
            // Skips closing when init never ran or the connection is already closed, and ignores
            // errors raised while closing.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
