/*
 * Checks the market stats screen and the candlestick chart map against diamond history seeded at
 * $10, $30 and $20 an hour apart. The tests open the screen by command, read the header in slot
 * 13, and click its buttons: timeframe, axes toggle, item prompt, map and close. They also check
 * that chart options are kept for each player, tab completion, and the drawn pixels of the map.
 * The last test covers how MarketTimeframe.fromName picks a timeframe.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.slot;
import static com.example.emeraldstandard.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.market.stats.ChartMapRenderer;
import com.example.emeraldstandard.market.stats.MarketTimeframe;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsTest {
    @TempDir File dir;

    /**
     * Seeding needs the server stopped, so the plug-in is shut down, three hourly DIAMOND points
     * are written to market.db, and a new server is started that reads them back.
     */
    private TestServer withDiamondHistory() throws Exception {
        TestServer s = new TestServer(dir);
        s.close();
        s.seedHourly("DIAMOND", 1000, 3000, 2000);
        return new TestServer(dir);
    }

    @Test
    void statsScreenSummarizesTheTimeframeAndKeepsChartOptions() throws Exception {
        TestServer s = withDiamondHistory();
        Player alice = s.join("alice");

        s.type(alice, "/market stats diamond 1d");
        assertEquals("Market Stats", title(alice));
        String header = slot(alice, 13);
        assertTrue(header.contains("\"Diamond\" [Timeframe: 1d"), header);
        // From the seeded points the open is the first ($10), the close is the last ($20), the low
        // and high are $10 and $30, and the change is (20 − 10) / 10 = +100%.
        assertTrue(header.contains("Open: $10.00   Close: $20.00 | Low / High: $10.00 / $30.00 | Change: +100.00%"), header);
        assertTrue(slot(alice, 31).contains("\"● 1d\""));

        s.type(alice, "/marketstats diamond 1h");
        assertTrue(slot(alice, 13).contains("Timeframe: 1h"));
        // Slot 30 moves to the next longer timeframe; from 1h the header reads 6h.
        s.click(alice, 30);
        assertTrue(slot(alice, 13).contains("Timeframe: 6h"));

        // The axes toggle is remembered for this player only.
        s.click(alice, 14);
        assertTrue(slot(alice, 13).contains("Axes: OFF | Legend: ON"));
        // A drag across empty slots places nothing in the screen.
        s.server.drag(alice, new ItemStack(Material.DIAMOND, 2), 0, 1);
        assertNull(slot(alice, 0));
        s.click(alice, 49);
        assertNull(alice.getOpenInventory());
        // With no argument the screen shows Emerald. The axes setting is still OFF after the
        // screen was closed, so it outlives the screen.
        s.type(alice, "/marketstats");
        assertTrue(slot(alice, 13).contains("\"Emerald\""));
        assertTrue(slot(alice, 13).contains("Axes: OFF | Legend: ON"));
        assertTrue(slot(alice, 13).contains("Bank rate: $25.00 | Fixed emerald peg @ $25.00 | current: $25.00"), slot(alice, 13));
        Player bob = s.join("bob");
        // bob starts with the default Axes ON, so alice's toggle did not change anyone else's
        // view.
        s.type(bob, "/marketstats");
        assertTrue(slot(bob, 13).contains("Axes: ON | Legend: ON"));

        s.click(alice, 11);
        s.say(alice, "diamond_sword");
        assertTrue(slot(alice, 13).contains("\"Diamond Sword\""));
        s.click(alice, 11);
        // An unknown answer prints an error and leaves the previous item (Diamond Sword) on the
        // screen.
        assertEquals(List.of("[alice] [ES] Unknown item/material."), s.say(alice, "nope"));
        assertTrue(slot(alice, 13).contains("\"Diamond Sword\""));

        assertEquals(List.of("[alice] [ES] Unknown material: foo"), s.type(alice, "/marketstats foo"));
        assertEquals(List.of("[console] Players only."), s.type(s.server.getConsoleSender(), "/marketstats"));
        // Completions come in the order of the Material enum (DIAMOND, DIAMOND_PICKAXE,
        // DIAMOND_SWORD, DIAMOND_CHESTPLATE) and not alphabetically.
        assertEquals(List.of("diamond", "diamond_pickaxe", "diamond_sword", "diamond_chestplate"), s.server.tabComplete(alice, "/marketstats dia"));
        assertEquals(List.of("5m", "1h", "6h", "1d", "7d"), s.server.tabComplete(alice, "/marketstats diamond "));
    }

    @Test
    void chartMapRendersCandlesOfTheHistory() throws Exception {
        TestServer s = withDiamondHistory();
        Player alice = s.join("alice");
        s.type(alice, "/marketstats diamond 1d");

        // Slot 10 puts a filled map in the first free inventory slot, 0, and prints a line naming
        // the item and timeframe.
        assertEquals(List.of("[alice] [ES] Gave live candlestick chart map for Diamond (1d)."), s.click(alice, 10));
        ItemStack map = alice.getInventory().getItem(0);
        assertEquals(Material.FILLED_MAP, map.getType());
        assertEquals("Live Candlestick Chart: Diamond [1d]", TestServer.plain(map));
        MapView view = ((MapMeta) map.getItemMeta()).getMapView();
        assertEquals(1, view.getRenderers().size());
        assertInstanceOf(ChartMapRenderer.class, view.getRenderers().getFirst());

        MapCanvas canvas = view.render(alice);
        // The top-right pixel (127, 0) holds the chart's background colour.
        assertEquals(new Color(30, 38, 46), canvas.getPixelColor(127, 0));
        // The legend's title is written in white.
        assertTrue(IntStream.range(0, 128).anyMatch(x -> Color.WHITE.equals(canvas.getPixelColor(x, 4))));
        // Another player holding the same map at once sees the chart too.
        assertEquals(new Color(30, 38, 46), view.render(s.join("bob")).getPixelColor(127, 0));
        // Three one-point candles ($10, $30, $20) are flat bodies on three rows.
        Set<Integer> candleRows = new HashSet<>();
        // Every pixel of the 128×128 canvas is scanned, and each row that holds the candle colour
        // is collected.
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                if (new Color(70, 200, 105).equals(canvas.getPixelColor(x, y))) candleRows.add(y);
            }
        }
        // Each of the three candles has a single price, so it draws as a flat body on its own row.
        // Three distinct prices give three rows.
        assertEquals(3, candleRows.size(), candleRows.toString());

        // The header icon gives a map of the same view, which stacks; other options get a view of their own.
        s.click(alice, 13);
        // The map from the header icon shares the first map's view, so it stacks onto slot 0 as an
        // amount of 2.
        assertEquals(2, alice.getInventory().getItem(0).getAmount());
        s.click(alice, 14);
        s.click(alice, 10);
        // After the axes toggle, a new map lands in slot 1 with a MapView other than the first
        // one.
        assertNotEquals(view, ((MapMeta) alice.getInventory().getItem(1).getItemMeta()).getMapView());
    }

    @Test
    void timeframesAreNamedByConstantOrLabel() {
        // fromName accepts the label "1d" as well as the constant name. " d7 " is matched after
        // trimming and ignoring case.
        assertEquals(MarketTimeframe.D1, MarketTimeframe.fromName("1d", MarketTimeframe.H1));
        assertEquals(MarketTimeframe.D7, MarketTimeframe.fromName(" d7 ", MarketTimeframe.H1));
        // "2w" matches neither a label nor a constant, and null is no name at all, so both return
        // the given default.
        assertEquals(MarketTimeframe.M5, MarketTimeframe.fromName("2w", MarketTimeframe.M5));
        assertEquals(MarketTimeframe.H6, MarketTimeframe.fromName(null, MarketTimeframe.H6));
    }
}
