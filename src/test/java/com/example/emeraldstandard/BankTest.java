/*
 * Drives /balance and /bank through TestServer at the default $25 emerald price. It covers
 * depositing and withdrawing emeralds, the flag that turns emerald withdrawals off, and paper
 * banknotes. Only tagged notes count: paper that is merely renamed is rejected.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankTest {
    @TempDir File dir;

    @Test
    void balanceIsForPlayersOnly() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");

        assertEquals("$0.00", s.balance(alice));
        // The console is refused rather than given a balance.
        assertEquals(List.of("[console] Players only."), s.type(s.server.getConsoleSender(), "/balance"));
    }

    @Test
    void emeraldsGoInAndOutAtTheRate() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.EMERALD, 10));

        // 4 emeralds at $25 give $100, leaving 6 in the inventory.
        assertEquals(List.of("[alice] [ES] Deposited $100.00 worth of emeralds at current rate."),
                s.type(alice, "/bank deposit emeralds 4"));
        assertEquals(6, count(alice, Material.EMERALD));
        // With no count, all 6 remaining emeralds go in: $150 more, $250 in all.
        s.type(alice, "/bank deposit emeralds");
        assertEquals(0, count(alice, Material.EMERALD));
        assertEquals("$250.00", s.balance(alice));

        // 3 emeralds cost 3 × $25 = $75, leaving $175.
        assertEquals(List.of("[alice] [ES] Withdrew 3 emerald(s)."), s.type(alice, "/bank withdraw emeralds 3"));
        assertEquals(3, count(alice, Material.EMERALD));
        assertEquals("$175.00", s.balance(alice));

        // 8 emeralds would need $200, more than the $175 held, so nothing changes.
        assertEquals(List.of("[alice] [ES] Not enough balance."), s.type(alice, "/bank withdraw emeralds 8"));
        assertEquals(List.of("[alice] [ES] Amount must be a number."), s.type(alice, "/bank withdraw emeralds x"));
        // A non-numeric deposit count takes nothing rather than failing to parse; the inventory
        // still holds 3 emeralds.
        assertEquals(List.of("[alice] [ES] No emeralds deposited."), s.type(alice, "/bank deposit emeralds abc"));
        assertEquals(3, count(alice, Material.EMERALD));

        List<String> help = s.type(alice, "/bank");
        assertTrue(help.contains("[alice] [ES] Current rate: 1 emerald = $25.00."), help.toString());
        assertTrue(help.contains("[alice] [ES] Backing/source: Fixed emerald peg @ $25.00"), help.toString());
        assertEquals(List.of("deposit", "withdraw"), s.server.tabComplete(alice, "/bank "));
        assertEquals(List.of("emeralds", "notes"), s.server.tabComplete(alice, "/bank deposit "));
        // Note denominations are offered as completions for the amount.
        assertEquals(List.of("1", "5", "10", "25", "50", "100", "250", "500"), s.server.tabComplete(alice, "/bank withdraw note "));
    }

    @Test
    void withdrawFlagOffRefusesWithdrawalsButNotDeposits() throws Exception {
        // Only emerald withdrawals are switched off; deposits still work.
        TestServer s = new TestServer(dir, "economy:\n  allowWithdrawEmeralds: false\n");
        Player alice = s.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.EMERALD, 2));

        assertEquals(List.of("[alice] [ES] Deposited $50.00 worth of emeralds at current rate."),
                s.type(alice, "/bank deposit emeralds"));
        assertEquals(List.of("[alice] [ES] Emerald withdrawals are disabled."), s.type(alice, "/bank withdraw emeralds 1"));
        assertEquals(0, count(alice, Material.EMERALD));
        assertEquals("$50.00", s.balance(alice));
    }

    @Test
    void notesAreTaggedPaperWorthTheirFaceValue() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.EMERALD, 10));
        s.type(alice, "/bank deposit emeralds");

        // From $250, a $5 note and a $10 note leave $235.
        assertEquals(List.of("[alice] [ES] Withdrew a $5 note."), s.type(alice, "/bank withdraw note 5"));
        s.type(alice, "/bank withdraw note 10");
        // The first note lands in slot 0 as PAPER with the name "$5 Note".
        assertEquals("$5 Note", TestServer.plain(alice.getInventory().getItem(0)));
        assertEquals(Material.PAPER, alice.getInventory().getItem(0).getType());
        assertEquals("$235.00", s.balance(alice));
        // Only the listed denominations are accepted, and the reply names them.
        assertEquals(List.of("[alice] [ES] Invalid denom. Allowed: [1, 5, 10, 25, 50, 100, 250, 500]"),
                s.type(alice, "/bank withdraw note 7"));
        // A $500 note is more than the $235 held.
        assertEquals(List.of("[alice] [ES] Not enough balance."), s.type(alice, "/bank withdraw note 500"));

        // Plain paper, and paper renamed to look like a note, are not notes.
        ItemStack renamed = new ItemStack(Material.PAPER);
        ItemMeta meta = renamed.getItemMeta();
        meta.displayName(Component.text("$100 Note"));
        renamed.setItemMeta(meta);
        // Adds 3 plain papers plus one renamed paper beside the two real notes.
        alice.getInventory().addItem(new ItemStack(Material.PAPER, 3), renamed);

        // Only the two tagged notes count: $5 + $10 = $15, back to $250, with 4 untagged papers
        // left over.
        assertEquals(List.of("[alice] [ES] Deposited $15.00."), s.type(alice, "/bank deposit notes"));
        assertEquals("$250.00", s.balance(alice));
        assertEquals(4, count(alice, Material.PAPER));
        // The notes were used up, so a second deposit finds none.
        assertEquals(List.of("[alice] [ES] You have no banknotes to deposit."), s.type(alice, "/bank deposit notes"));
    }
}
