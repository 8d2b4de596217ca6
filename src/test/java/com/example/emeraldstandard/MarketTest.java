/*
 * Drives the market through TestServer clicks, chat input and trade commands. Covered here are the
 * 54-slot browse menu with paging, search and categories, and limit orders with escrow,
 * maker-price matching and fees. The tests also cover cancelling from My Orders, instant trades
 * with partial fills, and deliveries claimed on join. Two tests call FeePolicy and SparklineUtil
 * directly. In trade calls, slot 24 places a sell order, 20 a buy order, 11 an instant buy and 15
 * an instant sell.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.count;
import static com.example.emeraldstandard.TestServer.slot;
import static com.example.emeraldstandard.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.util.SparklineUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketTest {
    @TempDir File dir;

    /**
     * Deposits all the emeralds at $25 each, then adds diamonds that stay in the inventory to be
     * sold.
     */
    private static Player rich(TestServer s, String name, int emeralds, int diamonds) {
        Player p = s.join(name);
        p.getInventory().addItem(new ItemStack(Material.EMERALD, emeralds));
        s.type(p, "/bank deposit emeralds");
        if (diamonds > 0) p.getInventory().addItem(new ItemStack(Material.DIAMOND, diamonds));
        return p;
    }

    @Test
    void browsesCategoriesPagesSearchAndItemDetail() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");

        s.type(alice, "/market");
        assertEquals("Market", title(alice));
        assertEquals(54, alice.getOpenInventory().getTopInventory().getSize());
        // No trades exist yet, so bid, ask, last and smoothed all show dashes.
        assertTrue(slot(alice, 0).startsWith("ANVIL x1 \"Anvil\" [Bid: — | Ask: — | Last: — | Smooth: — | Click to trade]"), slot(alice, 0));
        assertTrue(slot(alice, 50).contains("\"My Orders\""));

        // Slot 53 moves to the next page; SUNFLOWER at slot 2 with slot 3 empty marks the last
        // page, and slot 45 goes back.
        s.click(alice, 53);
        assertTrue(slot(alice, 2).startsWith("SUNFLOWER"), slot(alice, 2));
        assertNull(slot(alice, 3));
        s.click(alice, 45);
        assertTrue(slot(alice, 0).startsWith("ANVIL"));

        // Slot 48 starts a search, and the next chat message becomes the filter; "oak" matches
        // inside names, so DARK_OAK_PLANKS is listed as well.
        s.click(alice, 48);
        s.say(alice, "oak");
        assertTrue(slot(alice, 0).startsWith("DARK_OAK_PLANKS") && slot(alice, 3).startsWith("OAK_SIGN"));
        // The filter shows on the Search button, outside the list, so an empty list slot does nothing.
        assertTrue(slot(alice, 48).contains("\"Filter: oak\""));
        s.click(alice, 4);
        assertEquals("Market", title(alice));
        s.click(alice, 48);
        // "zzz" matches nothing, so the list is empty.
        s.say(alice, "zzz");
        assertNull(slot(alice, 0));
        // Dragging dirt across list slots 0 and 1 leaves the menu unchanged.
        s.server.drag(alice, new ItemStack(Material.DIRT, 2), 0, 1);
        assertNull(slot(alice, 0));

        // Slot 49 replies with the balance.
        assertEquals(List.of("[alice] [ES] Balance: $0.00"), s.click(alice, 49));

        s.click(alice, 48);
        s.say(alice, "emerald");
        // Clicking a listed item opens its detail screen; with no trades, last and mark show the
        // $25 default, and the trend has a single bar.
        s.click(alice, 0);
        assertEquals("Market: Emerald", title(alice));
        assertTrue(slot(alice, 13).contains("[Best Bid: — | Best Ask: — | Last Trade: $25.00 | Mark: $25.00 | Smoothed: — | SMA: —  |  EMA: — | Mini trend: ▁]"),
                slot(alice, 13));
        // Slot 18 returns to the list with the search filter kept.
        s.click(alice, 18);
        assertTrue(slot(alice, 48).contains("\"Filter: emerald\""));

        // A category starts without the filter.
        s.click(alice, 51);
        assertTrue(slot(alice, 3).startsWith("COOKED_BEEF"), slot(alice, 3));
        assertTrue(slot(alice, 48).contains("\"Search\""));
        s.click(alice, 52);
        assertTrue(slot(alice, 1).startsWith("BOW"), slot(alice, 1));
    }

    @Test
    void limitOrdersEscrowMatchAtTheMakersPriceAndPayFees() throws Exception {
        // This is the UUID Bukkit gives an offline-mode player named treasury, so
        // s.join("treasury") below opens the treasury account.
        UUID treasury = UUID.nameUUIDFromBytes("OfflinePlayer:treasury".getBytes(StandardCharsets.UTF_8));
        // Diamonds fall under ITEMS, so every diamond order pays a 2% buy tax, a 5% sell tax and a
        // $1 listing fee.
        TestServer s = new TestServer(dir, "economy:\n  treasuryAccount: " + treasury + "\n"
                + "market:\n  fees:\n    categories:\n      ITEMS:\n        buyTaxPercent: 2\n        sellTaxPercent: 5\n        listingFeeDollars: 1\n");
        // Alice has $100 and 10 diamonds, bob $1000, and carol $25 and 1 diamond.
        Player alice = rich(s, "alice", 4, 10);
        Player bob = rich(s, "bob", 40, 0);
        Player carol = rich(s, "carol", 1, 1);

        // The 4 diamonds are taken into escrow, leaving 6.
        assertEquals("[alice] [ES] Sell order placed.", s.trade(alice, "diamond", 24, "4 10").getFirst());
        assertEquals(6, count(alice, Material.DIAMOND));
        assertEquals(List.of("[alice] [ES] You don't have enough of that item."), s.trade(alice, "diamond", 24, "100 10"));
        assertEquals(List.of("[alice] [ES] Price too low."), s.trade(alice, "diamond", 24, "1 0.001"));
        assertEquals(List.of("[bob] [ES] Not enough balance."), s.trade(bob, "diamond", 20, "1000 100"));

        // Bob bids 6 at $12 against alice's older ask of 4 at $10: 4 fill at $10, and bob gets back
        // the $2 improvement on each with its tax.
        s.trade(bob, "diamond", 20, "6 12");
        // The other 2 of bob's bid rest on the book at $12.
        assertEquals(4, count(bob, Material.DIAMOND));
        // A listing fee comes back when the order then fails for want of items or balance.
        assertEquals("$137.00", s.balance(alice));   // 100 - 1 fee + 40 - 5% tax
        // Tax is 2% of $72 = $1.44; the refund is 4 × $2 × 1.02 = $8.16.
        assertEquals("$933.72", s.balance(bob));     // 1000 - 1 fee - 72 - 2% tax + 8.16 refund

        // Carol's ask at $9 meets bob's older bid and fills at bob's $12.
        s.trade(carol, "diamond", 24, "1 9");
        assertEquals(5, count(bob, Material.DIAMOND));
        assertEquals("$35.40", s.balance(carol));    // 25 - 1 fee + 12 - 0.60 tax
        assertTrue(slot(carol, 13).contains("Best Bid: $12.00 | Best Ask: — | Last Trade: $12.00"), slot(carol, 13));
        // Taxes: alice $2.00, bob $0.80 on 4 at $10 and $0.24 on 1 at $12, carol $0.60, total
        // $3.64; tax on bob's unfilled diamond is still in escrow.
        assertEquals("$6.64", s.balance(s.join("treasury")));  // 3 fees and 3.64 in taxes
    }

    @Test
    void myOrdersCancelRefundingEscrowOrReturningItems() throws Exception {
        // Only a buy tax is set; the $79.60 below shows no listing fee by default.
        TestServer s = new TestServer(dir, "market:\n  fees:\n    categories:\n      ITEMS:\n        buyTaxPercent: 2\n");
        Player alice = rich(s, "alice", 4, 5);
        // The bid escrows 2 × $10 plus 2% tax, $20.40 in all.
        s.trade(alice, "diamond", 20, "2 10");
        s.trade(alice, "diamond", 24, "3 50");
        assertEquals("$79.60", s.balance(alice));
        assertEquals(2, count(alice, Material.DIAMOND));

        s.type(alice, "/market");
        s.click(alice, 50);
        assertEquals("My Orders", title(alice));
        assertTrue(slot(alice, 0).contains("\"BUY 2 @ $10.00\""), slot(alice, 0));
        assertTrue(slot(alice, 1).contains("\"SELL 3 @ $50.00\""), slot(alice, 1));

        // Cancelling the bid refunds all $20.40, restoring $100.00.
        assertEquals(List.of("[alice] [ES] Order cancelled."), s.click(alice, 0));
        assertEquals("$100.00", s.balance(alice));
        // The sell order has moved to slot 0; cancelling it returns the 3 escrowed diamonds.
        s.click(alice, 0);
        assertEquals(5, count(alice, Material.DIAMOND));
        assertNull(slot(alice, 0));

        // A click cancels the order it shows, even when that order filled in the meantime.
        s.trade(alice, "diamond", 24, "1 50");
        s.trade(alice, "diamond", 24, "1 60");
        s.type(alice, "/market");
        s.click(alice, 50);
        // Bob's instant buy of 1 takes the cheaper $50 ask, the very order shown in slot 0 of
        // alice's open page.
        s.trade(rich(s, "bob", 4, 0), "diamond", 11, "1");
        assertEquals(List.of("[alice] [ES] Could not cancel order."), s.click(alice, 0));
        // After the failed cancel the page is redrawn with only the $60 order.
        assertTrue(slot(alice, 0).contains("\"SELL 1 @ $60.00\""), slot(alice, 0));
    }

    @Test
    void instantTradesFillAgainstTheBookAndReportPartialFills() throws Exception {
        // No fees are configured here, so balances move by trade value alone.
        TestServer s = new TestServer(dir);
        Player alice = rich(s, "alice", 1, 10);
        Player bob = rich(s, "bob", 40, 0);
        Player carol = rich(s, "carol", 1, 0);
        assertEquals(List.of("[bob] [ES] No sell orders available."), s.trade(bob, "diamond", 11, "1"));

        s.trade(alice, "diamond", 24, "2 10");
        s.trade(alice, "diamond", 24, "3 11");
        // Only 5 diamonds are on the book: 2 × $10 + 3 × $11 = $53, so bob has $947 and alice $25
        // + $53 = $78.
        assertEquals(List.of("[bob] [ES] Only filled 5/10."), s.trade(bob, "diamond", 11, "10"));
        assertEquals(5, count(bob, Material.DIAMOND));
        assertEquals("$947.00", s.balance(bob));
        assertEquals("$78.00", s.balance(alice));

        // Carol's bid escrows 2 × $8 = $16.
        s.trade(carol, "diamond", 20, "2 8");
        // Only 2 of bob's 5 fill at $8, paying $16; the other 3 diamonds come back to him.
        assertEquals(List.of("[bob] [ES] Only filled 2/5. Unfilled returned."), s.trade(bob, "diamond", 15, "5"));
        assertEquals(3, count(bob, Material.DIAMOND));
        assertEquals(2, count(carol, Material.DIAMOND));
        assertEquals("$963.00", s.balance(bob));
        assertEquals(List.of("[bob] [ES] No buy orders available."), s.trade(bob, "diamond", 15, "1"));
    }

    @Test
    void deliveriesReachPlayersWhoWereOffline() throws Exception {
        // Bob escrows $20 for 2 diamonds at $10, then goes offline before the fill.
        TestServer s = new TestServer(dir);
        Player alice = rich(s, "alice", 1, 2);
        Player bob = rich(s, "bob", 4, 0);
        s.trade(bob, "diamond", 20, "2 10");
        s.server.quit(bob);

        // The fill pays alice $20 while bob is offline, so his diamonds wait as a delivery.
        s.trade(alice, "diamond", 24, "2 10");
        assertEquals("$45.00", s.balance(alice));

        // While another connection holds market.db's write lock, the claim fails and hands out nothing.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + new File(s.dataFolder(), "market.db"))) {
            // BEGIN IMMEDIATE takes the write lock, so the claim made on join cannot write and
            // hands out nothing.
            lock.createStatement().execute("BEGIN IMMEDIATE");
            bob = s.join("bob");
            assertEquals(0, count(bob, Material.DIAMOND));
        }
        s.server.quit(bob);
        // Remembers the log position so only messages from this join are compared.
        int from = s.lines.size();
        bob = s.join("bob");
        assertEquals(List.of("[bob] [ES] You have market deliveries waiting (1 item type(s))."), s.lines.subList(from, s.lines.size()));
        assertEquals(2, count(bob, Material.DIAMOND));
    }

    @Test
    void feesResolveItemOverCategoryOverDefaults() {
        // Each field resolves by item, then category, then defaults. Percent rates come back
        // scaled by 10,000, so 1% is 10,000. Dollar amounts come back in cents, and $0.125 rounds
        // to 13.
        YamlConfiguration c = new YamlConfiguration();
        c.set("market.fees.defaults.buyTaxPercent", 1.0);
        c.set("market.fees.defaults.sellTaxPercent", 2.5);
        c.set("market.fees.defaults.listingFeeDollars", 0.125);
        c.set("market.fees.categories.COMBAT.sellTaxPercent", 10.0);
        c.set("market.fees.categories.REDSTONE.buyTaxPercent", 5.0);
        c.set("market.fees.items.DIAMOND_SWORD.listingFeeDollars", 3.0);
        FeePolicy fees = new FeePolicy(c);

        // Buy 1% comes from defaults, sell 10% from COMBAT, and the $3 listing fee from the item
        // entry.
        assertEquals(new FeePolicy.Fees(10_000, 100_000, 300), fees.feesFor(Material.DIAMOND_SWORD));
        assertEquals(new FeePolicy.Fees(10_000, 100_000, 13), fees.feesFor(Material.IRON_SWORD));
        // A repeater is a block too, but REDSTONE comes first.
        assertEquals(new FeePolicy.Fees(50_000, 25_000, 13), fees.feesFor(Material.REPEATER));
        // DIRT matches no configured category or item, so it takes every default.
        assertEquals(new FeePolicy.Fees(10_000, 25_000, 13), fees.feesFor(Material.DIRT));
    }

    @Test
    void sparklinesScaleBetweenTheSeriesExtremes() {
        // The minimum maps to ▁ and the maximum to █; 5, halfway between 0 and 10, maps to ▅.
        assertEquals("▁▅█", SparklineUtil.sparkline(List.of(0L, 5L, 10L)));
        // A flat series has no range and draws every value as ▁.
        assertEquals("▁▁", SparklineUtil.sparkline(List.of(3L, 3L)));
        // A null value draws as · and is left out of the scale.
        assertEquals("▁·█", SparklineUtil.sparkline(Arrays.asList(1L, null, 2L)));
        assertEquals("—", SparklineUtil.sparkline(List.of()));
    }
}
