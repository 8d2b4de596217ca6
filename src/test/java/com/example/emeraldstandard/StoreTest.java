/*
 * Checks the player store: listing items for sale by price prompt, the per-player listing limit,
 * refusal of illegal enchantments, buying, category taxes, and cancelling a listing. Players get
 * dollars by depositing emeralds at the $25 peg, so 4 emeralds give $100 and 40 give $1000. The
 * expected balances are worked out from those sums plus the COMBAT fees set in the config.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.count;
import static com.example.emeraldstandard.TestServer.slot;
import static com.example.emeraldstandard.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    @TempDir File dir;

    /**
     * Deposits the given emeralds at the $25 peg, for example 4 emeralds for $100.
     */
    private static Player withDollars(TestServer s, String name, int emeralds) {
        Player p = s.join(name);
        p.getInventory().addItem(new ItemStack(Material.EMERALD, emeralds));
        s.type(p, "/bank deposit emeralds");
        return p;
    }

    private static ItemStack sword(int sharpness) {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.addEnchant(Enchantment.SHARPNESS, sharpness, true);
        sword.setItemMeta(meta);
        return sword;
    }

    /**
     * Opens the store, clicks the list button (slot 49) and answers the price prompt with the item
     * held in the main hand; returns what was printed.
     */
    private static List<String> list(TestServer s, Player p, String price) {
        s.type(p, "/store");
        s.click(p, 49);
        return s.say(p, price);
    }

    @Test
    void listingsAreLimitedCheckedTaxedBoughtAndCancelled() throws Exception {
        // The same name-based UUID that a player named "treasury" gets, so joining as treasury
        // later reads the account the fees went into.
        UUID treasury = UUID.nameUUIDFromBytes("OfflinePlayer:treasury".getBytes(StandardCharsets.UTF_8));
        TestServer s = new TestServer(dir, "economy:\n  treasuryAccount: " + treasury + "\n"
                + "store:\n  maxListingsPerPlayer: 1\n  blockIllegalItems: true\n"
                + "market:\n  fees:\n    categories:\n      COMBAT:\n        buyTaxPercent: 1\n        sellTaxPercent: 10\n        listingFeeDollars: 1\n");
        Player alice = withDollars(s, "alice", 4);
        Player bob = withDollars(s, "bob", 40);

        alice.getInventory().setItemInMainHand(sword(6));
        // Sharpness VI is above the vanilla maximum of V, so with blockIllegalItems the listing is
        // refused; Sharpness V below passes.
        assertEquals(List.of("[alice] [ES] That item looks illegal (enchant level/type)."), list(s, alice, "40.49"));
        alice.getInventory().setItemInMainHand(sword(5));
        assertEquals(List.of("[alice] [ES] Listed on the store."), list(s, alice, "40.49"));
        // Listing takes the stack out of the seller's main hand.
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 3));
        // maxListingsPerPlayer is 1 and the sword is already listed, so the dirt is refused.
        assertEquals(List.of("[alice] [ES] You have too many active listings."), list(s, alice, "1"));

        s.type(bob, "/store");
        assertEquals("Player Store", title(bob));
        assertTrue(slot(bob, 0).contains("Price: $40.49 | Seller: alice | Click to buy"), slot(bob, 0));
        s.server.drag(bob, new ItemStack(Material.DIRT, 2), 40, 41);
        assertNull(slot(bob, 40));
        // A newer listing comes first, but the click buys the one it shows.
        Player carol = s.join("carol");
        carol.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 3));
        // carol's dirt is listed after bob's screen was drawn. The enchant check below proves the
        // click on slot 0 bought the sword that the slot showed, not the newer listing.
        list(s, carol, "1");
        assertEquals(List.of("[bob] [ES] Purchased."), s.click(bob, 0));
        assertEquals(Map.of(Enchantment.SHARPNESS, 5), bob.getInventory().getItem(0).getItemMeta().getEnchants());

        // Taxes round up to the cent: 1% of $40.49 is $0.41, 10% is $4.05.
        assertEquals("$959.10", s.balance(bob));
        assertEquals("$135.44", s.balance(alice));
        assertEquals("$5.46", s.balance(s.join("treasury")));

        // The seller cancels from My Listings and gets the stack back.
        assertEquals(List.of("[alice] [ES] Listed on the store."), list(s, alice, "1"));
        // Slot 50 opens the seller's own listings, and clicking a listing there cancels it.
        s.click(alice, 50);
        assertEquals("My Store Listings", title(alice));
        assertEquals(List.of("[alice] [ES] Listing cancelled."), s.click(alice, 0));
        // The cancelled listing returns all 3 dirt.
        assertEquals(3, count(alice, Material.DIRT));
        assertEquals(List.of("[console] Players only."), s.type(s.server.getConsoleSender(), "/store"));
    }

    @Test
    void aBanknoteBoughtFromTheStoreIsStillANote() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = withDollars(s, "alice", 1);
        Player bob = withDollars(s, "bob", 1);
        // Withdraws $5 of alice's $25 as a banknote item into her inventory, which she then lists
        // at $1.
        s.type(alice, "/bank withdraw note 5");

        list(s, alice, "1");
        s.type(bob, "/store");
        s.click(bob, 0);
        // The bought note still deposits as $5 money. bob's $25 − $1 + $5 = $29 shows that the
        // default config took no buy tax.
        assertEquals(List.of("[bob] [ES] Deposited $5.00."), s.type(bob, "/bank deposit notes"));
        assertEquals("$29.00", s.balance(bob));
    }

    @Test
    void aDisabledStoreRefuses() throws Exception {
        // With store.enabled false, /store answers with a refusal instead of opening the screen.
        TestServer s = new TestServer(dir, "store:\n  enabled: false\n");
        Player alice = s.join("alice");

        assertEquals(List.of("[alice] [ES] Store is disabled."), s.type(alice, "/store"));
    }
}
