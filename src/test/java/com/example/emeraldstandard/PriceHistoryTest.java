package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceHistoryTest {
    /**
     * emaWindowBuckets 3 matches the alpha 0.5 used below, 2 / (3 + 1); smaWindowBuckets 2
     * averages the last two hourly buckets.
     */
    private static final String PRICING = """
            market:
              pricing:
                history:
                  bucketSeconds: 3600
                smoothing:
                  type: %s
                  emaWindowBuckets: 3
                  smaWindowBuckets: 2
            """;

    @TempDir File dir;

    /** The quote lines of the diamond's market screen. */
    private static String quote(TestServer s, Player p) {
        s.type(p, "/market");
        s.click(p, 48);
        s.say(p, "diamond");
        s.click(p, 0);
        return slot(p, 13);
    }

    @Test
    void historySmoothsQuotesSurvivesRestartsAndIsPruned() throws Exception {
        // Started and stopped first so market.db holds the price_history table before rows are
        // written into it.
        TestServer s = new TestServer(dir, PRICING.formatted("EMA"));
        s.close();
        s.seedHourly("DIAMOND", 1000, 2000, 3000);
        // Long arithmetic: 100 days is 8,640,000,000 ms, past the int range.
        s.sql("market.db", "INSERT INTO price_history(material,bucket_ms,price_cents,volume) VALUES('DIAMOND',?,9999,0)",
                System.currentTimeMillis() - 100L * 24 * 3_600_000L);
        // Without a config argument this start reads back the EMA config.yml written above.
        s = new TestServer(dir);
        Player alice = s.join("alice");
        Player bob = s.join("bob");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        bob.getInventory().addItem(new ItemStack(Material.EMERALD, 10));
        s.type(bob, "/bank deposit emeralds");

        // The EMA is rebuilt from the stored points: 10, 15, 22.50 (alpha 0.5).
        assertTrue(quote(s, alice).contains("Smoothed: $22.50 | SMA: —  |  EMA: $22.50 | Mini trend: ▁▅█"), quote(s, alice));

        // A trade at $40 joins the history: EMA 31.25.
        s.trade(alice, "diamond", 24, "1 40");
        s.trade(bob, "diamond", 20, "1 40");
        assertTrue(quote(s, alice).contains("Last Trade: $40.00 | Mark: $40.00 | Smoothed: $31.25"), quote(s, alice));

        // The snapshot timer (every 60 s) records the mark of a bid at $44 and an ask at $48.
        s.trade(bob, "diamond", 20, "1 44");
        s.trade(alice, "diamond", 24, "1 48");
        // 1200 ticks is 60 s at 20 ticks a second; 0.5 × 46 + 0.5 × 31.25 = 38.625, shown as
        // $38.63.
        s.ticks(1200);
        assertTrue(quote(s, alice).contains("Mark: $46.00 | Smoothed: $38.63"), quote(s, alice));

        // Pruning (after 5 minutes) drops buckets older than the retention from market.db.
        assertEquals(1, s.sql("market.db", "SELECT COUNT(*) FROM price_history WHERE price_cents = 9999"));
        s.ticks(6000);
        assertEquals(0, s.sql("market.db", "SELECT COUNT(*) FROM price_history WHERE price_cents = 9999"));
        s.close();

        // After a restart the SMA of the last two buckets reads the stored history: (30 + 46) / 2.
        s = new TestServer(dir, PRICING.formatted("SMA"));
        String quote = quote(s, s.join("alice"));
        assertTrue(quote.contains("Smoothed: $38.00 | SMA: $38.00  |  EMA: —"), quote);
    }
}
