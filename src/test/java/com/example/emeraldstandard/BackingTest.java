/*
 * Checks the emerald rate that /bank reports under each backing mode: fixed peg, the three market
 * modes, fiat, basket and hybrid. Before each test a local HttpServer serves a fixed rates JSON on
 * /latest and records the query it was sent. The response status lives in a field the test can
 * change. fxConfig points the plugin's externalData endpoint at that server. Each test builds a
 * TestServer from a config fragment and compares the rate and source lines that /bank prints.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackingTest {
    @TempDir File dir;

    /** FX rates served on this machine; JPY is in exponent form, which the parser skips. */
    private HttpServer fx;
    /**
     * Volatile because the HttpServer handler reads and writes these fields on its own thread
     * while the test thread sets and checks them.
     */
    private volatile int fxStatus = 200;
    private volatile String fxQuery;

    @BeforeEach
    void serveRates() throws Exception {
        // Port 0 lets the OS choose a free port, and fxConfig reads it back through
        // getAddress().getPort().
        fx = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fx.createContext("/latest", ex -> {
            fxQuery = ex.getRequestURI().getQuery();
            byte[] body = "{\"amount\":1.0,\"base\":\"USD\",\"rates\":{\"EUR\":0.5,\"JPY\":1.5e2}}".getBytes(StandardCharsets.UTF_8);
            // The same body goes out with every status, so under 500 the plugin still has rates to
            // read; the "FX stale" line shows that it goes by the status.
            ex.sendResponseHeaders(fxStatus, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fx.start();
    }

    @AfterEach
    void stopRates() {
        fx.stop(0);
    }

    /**
     * more is spliced under economy.backing right after mode, so it must be indented four spaces;
     * FX refreshes every 30 seconds.
     */
    private String fxConfig(String mode, String more) {
        return "economy:\n  backing:\n    mode: " + mode + "\n" + more
                + "    externalData:\n      enabled: true\n      refreshSeconds: 30\n"
                + "      endpoint: http://127.0.0.1:" + fx.getAddress().getPort() + "/latest\n";
    }

    /** The rate and source lines of /bank help. */
    private static List<String> rate(TestServer s, Player p) {
        // Keeps only the "Current rate" and "Backing/source" lines, in the order /bank prints
        // them.
        return s.type(p, "/bank").stream().filter(l -> l.contains("rate") || l.contains("source")).toList();
    }

    @Test
    void fixedModeConvertsAtThePeg() throws Exception {
        // No mode is set here, and the peg comes from fixedEmeraldPriceDollars, so one emerald
        // deposits as $30.00.
        TestServer s = new TestServer(dir, "economy:\n  backing:\n    fixedEmeraldPriceDollars: 30\n");
        Player alice = s.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.EMERALD, 1));

        assertEquals(List.of("[alice] [ES] Current rate: 1 emerald = $30.00.", "[alice] [ES] Backing/source: Fixed emerald peg @ $30.00"), rate(s, alice));
        assertEquals(List.of("[alice] [ES] Deposited $30.00 worth of emeralds at current rate."), s.type(alice, "/bank deposit emeralds"));
    }

    @Test
    void marketModesFollowLastTradeMarkAndSmoothedPrice() throws Exception {
        // Each row holds the mode, the rate expected after the trades below, and the label shown
        // in the source line.
        String[][] modes = {{"MARKET_LAST", "$60.00", "last trade"}, {"MARKET_MARK", "$80.00", "mark price"}, {"MARKET_SMOOTHED", "$50.00", "smoothed"}};
        for (String[] mode : modes) {
            // Each mode gets its own subfolder, so its databases start empty rather than carrying
            // the previous mode's trades.
            TestServer s = new TestServer(new File(dir, mode[0]), "economy:\n  backing:\n    mode: " + mode[0] + "\n"
                    + "market:\n  pricing:\n    smoothing:\n      emaWindowBuckets: 3\n");
            Player alice = s.join("alice");
            Player bob = s.join("bob");
            alice.getInventory().addItem(new ItemStack(Material.EMERALD, 3));
            bob.getInventory().addItem(new ItemStack(Material.EMERALD, 10));
            // Bob's deposited emeralds pay for his buy orders below.
            s.type(bob, "/bank deposit emeralds");

            // Trades at $40 then $60 (EMA with alpha 0.5: $50), then a bid at $70 and an ask at $90.
            s.trade(alice, "emerald", 24, "1 40");
            // On the trade page, slot 24 places a sell order and slot 20 a buy order; each pair
            // crosses, so a trade fills at $40 and then at $60.
            s.trade(bob, "emerald", 20, "1 40");
            s.trade(alice, "emerald", 24, "1 60");
            s.trade(bob, "emerald", 20, "1 60");
            // This bid and the $90 ask below do not cross and stay on the book, so the mark is
            // their midpoint: (70 + 90) / 2 = $80.
            s.trade(bob, "emerald", 20, "1 70");
            s.trade(alice, "emerald", 24, "1 90");

            assertEquals(List.of("[bob] [ES] Current rate: 1 emerald = " + mode[1] + ".",
                    "[bob] [ES] Backing/source: Market-backed (" + mode[2] + ", FX off)"), rate(s, bob), mode[0]);
            // Each server is closed before the loop builds the next one.
            s.close();
        }
    }

    @Test
    void fiatModeConvertsWithFetchedRatesAndFallsBackWhileFxFails() throws Exception {
        // The first fetch gets a 500, so no usable EUR rate exists yet.
        fxStatus = 500;
        TestServer s = new TestServer(dir, fxConfig("FIAT", "    fiat:\n      currency: EUR\n      amountPerEmerald: 20\n"));
        Player alice = s.join("alice");

        // Until rates arrive, EUR cannot be valued and the market price stands in.
        s.ticks(40);
        // The fetch asked for rates against a USD base.
        assertEquals("base=USD", fxQuery);
        // $25.00 is the default emerald price, reported while the fiat value cannot be worked out.
        assertEquals(List.of("[alice] [ES] Current rate: 1 emerald = $25.00.",
                "[alice] [ES] Backing/source: Fiat-backed (20.0 EUR/emerald, FX stale)"), rate(s, alice));

        fxStatus = 200;
        // 600 ticks at 20 per second are the 30-second refresh interval, so the next fetch sees
        // the 200 response.
        s.ticks(600);
        // 20 EUR at 0.5 EUR per dollar is 20 / 0.5 = $40.00 per emerald.
        assertEquals(List.of("[alice] [ES] Current rate: 1 emerald = $40.00.",
                "[alice] [ES] Backing/source: Fiat-backed (20.0 EUR/emerald, FX ok)"), rate(s, alice));
        alice.getInventory().addItem(new ItemStack(Material.EMERALD, 1));
        // The new rate also governs deposits: one emerald credits $40.00.
        assertEquals(List.of("[alice] [ES] Deposited $40.00 worth of emeralds at current rate."), s.type(alice, "/bank deposit emeralds"));

        s.type(alice, "/marketstats");
        // Slot 13 of the stats screen holds a header that repeats the bank rate and its source.
        String header = TestServer.slot(alice, 13);
        assertTrue(header.contains("Bank rate: $40.00 | Fiat-backed (20.0 EUR/emerald, FX ok) | current: $40.00 | FX age"), header);
    }

    @Test
    void basketModeAddsTheComponentsItCanConvert() throws Exception {
        // The JPY rate is served in exponent form, so of the three components only USD and EUR can
        // be valued.
        TestServer s = new TestServer(dir, fxConfig("BASKET", "    basket:\n      components:\n        USD: 10\n        EUR: 10\n        JPY: 1000\n"));
        Player alice = s.join("alice");
        // Gives the first FX fetch time to run before the rate is read.
        s.ticks(40);

        // $10 + 10 EUR at 0.5 per dollar; JPY has no usable rate and is left out.
        assertEquals(List.of("[alice] [ES] Current rate: 1 emerald = $30.00.",
                "[alice] [ES] Backing/source: Basket-backed (3 currencies, FX ok)"), rate(s, alice));
    }

    @Test
    void hybridModeBlendsMarketAndBacking() throws Exception {
        // There is no externalData section, so FX is off; the basket is pure USD and needs no
        // conversion.
        TestServer s = new TestServer(dir, "economy:\n  backing:\n    mode: HYBRID\n    hybrid:\n      marketWeightPercent: 50\n"
                + "    basket:\n      components:\n        USD: 35\n");
        Player alice = s.join("alice");

        // Half the market's $25.00, half the basket's $35.00.
        assertEquals(List.of("[alice] [ES] Current rate: 1 emerald = $30.00.",
                "[alice] [ES] Backing/source: Hybrid-backed (50% market, FX off)"), rate(s, alice));
    }
}
