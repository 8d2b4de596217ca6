package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterestTest {
    /** One compounding period is a year, so 10% APY pays exactly 10% a period. */
    private static final String CONFIG = """
            economy:
              interest:
                enabled: true
                apyPercent: 10
                compoundPeriodSeconds: 31556952
                minBalanceDollars: 50
                maxBalanceDollars: 1000
                applyOnlineEverySeconds: 1
            """;
    /**
     * 31,556,952 seconds × 1000 × 2 periods, in milliseconds.
     */
    private static final long TWO_PERIODS_MS = 2 * 31_556_952_000L;

    @TempDir File dir;

    @Test
    void compoundsAboveTheMinimumAndOnlyUpToTheCap() throws Exception {
        TestServer s = new TestServer(dir, CONFIG);
        deposit(s, s.join("alice"), 4);   // $100
        deposit(s, s.join("bob"), 1);     // $25, below the minimum
        deposit(s, s.join("carol"), 80);  // $2000, above the cap
        // The server is closed before the database is edited, so it holds no connection or lock.
        s.close();

        // Two periods have passed since each balance was last credited.
        s.sql("economy.db", "UPDATE interest_state SET last_applied = last_applied - ?", TWO_PERIODS_MS);
        s = new TestServer(dir);

        // The online-player timer pays alice without her reading her balance.
        Player alice = s.join("alice");
        s.ticks(20);
        // 100 × 1.1² = $121, stored as 12,100 cents.
        assertEquals(12_100, s.sql("economy.db", "SELECT balance_cents FROM balances WHERE uuid = ?", alice.getUniqueId().toString()));
        assertEquals("$121.00", s.balance(alice));

        // Bob's $25 is below the $50 minimum and earns nothing.
        assertEquals("$25.00", s.balance(s.join("bob")));
        // Only the first $1000 earns: 1000 * 1.21 - 1000 = $210.
        assertEquals("$2210.00", s.balance(s.join("carol")));
    }

    /**
     * Each emerald is deposited at the default $25.
     */
    private static void deposit(TestServer s, Player p, int emeralds) {
        p.getInventory().addItem(new ItemStack(Material.EMERALD, emeralds));
        s.type(p, "/bank deposit emeralds");
    }
}
