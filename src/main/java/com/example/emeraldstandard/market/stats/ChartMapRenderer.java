/*
 * Draws a candlestick chart of one material's recent prices onto a 128x128 map canvas. Each render
 * call fetches a history window and a quote from the market service. It skips the redraw when the
 * series and display flags hash the same as last time and less than a second has passed. Otherwise
 * it lays out the header, plot area and footer, groups the series into candles, scales prices to
 * pixel rows, and draws the grid, candles, a reference line and the legend. Every drawing helper
 * clips to the 128-pixel canvas.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Live candlestick-style chart map renderer.
 */
public final class ChartMapRenderer extends MapRenderer {
    private final MarketService market;
    private final Material material;
    private final MarketTimeframe timeframe;
    private final boolean showAxes;
    private final boolean showLegend;

    /**
     * Throttle state, read and written only in render; the canvas is redrawn when the hash changes
     * or at least one second has elapsed.
     */
    private long lastRedrawMillis = 0L;
    private int lastHash = 0;

    /**
     * Open, high, low and close of one contiguous slice of the series; all drawn labels divide by
     * 100, so values are treated as cents.
     */
    private record Candle(long open, long high, long low, long close) {}

    /**
     * Defaults to showing both axes and legend.
     */
    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe) {
        this(market, material, timeframe, true, true);
    }

    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        // Not contextual: the chart is the same for every viewer, so all share one canvas and the
        // redraw throttle below.
        super(false);
        this.market = market;
        this.material = material;
        this.timeframe = timeframe;
        this.showAxes = showAxes;
        this.showLegend = showLegend;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        List<Long> series = market.historyWindow(material, timeframe.windowMillis, timeframe.maxPoints);

        // Keep stats-map redraws reasonably fresh without hammering full canvas redraws every tick.
        MarketService.Quote q = market.quote(material);

        // The quote is not part of the hash, so a change only in bid, ask or smoothed price
        // appears on the next redraw after the one-second throttle expires.
        int h = (series.hashCode() * 31)
                + (Boolean.hashCode(showAxes) * 7)
                + Boolean.hashCode(showLegend);

        long now = System.currentTimeMillis();
        if (h == lastHash && (now - lastRedrawMillis) < 1000L) return;
        lastHash = h;
        lastRedrawMillis = now;

        // With axes and legend on: top 14, height 96 (128-14-14-4), left 16, width 108; with both
        // off: top 4, height 118, left 4, width 120.
        int titleH = showLegend ? 12 : 2;
        int footerH = showLegend ? 14 : 2;
        int left = showAxes ? 16 : 4;
        int rightPad = 4;
        // Give the top of the chart a little padding so the first candle does not visually collide
        // with the legend/title strip.
        int top = titleH + 2;
        int height = 128 - top - footerH - 4;
        int width = 128 - left - rightPad;
        if (width < 20 || height < 20) return; // requested panel too small for useful chart

        // Background
        fill(canvas, 0, 0, 128, 128, new Color(18, 24, 30));

        // Header/footer strips
        if (showLegend) {
            fill(canvas, 0, 0, 128, titleH, new Color(30, 38, 46));
            fill(canvas, 0, 128 - footerH, 128, footerH, new Color(24, 30, 36));
        }

        // Chart background
        fill(canvas, left, top, width, height, new Color(10, 14, 18));

        // Target candle count is width/4 clamped to 8..26; widths of 108 or 120 both give 26.
        List<Candle> candles = buildCandles(series, Math.min(26, Math.max(8, width / 4)));

        // Global range from candles (or fallback quote)
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Candle c : candles) {
            min = Math.min(min, c.low);
            max = Math.max(max, c.high);
        }
        // An empty series still draws one flat candle at the smoothed, last trade or mark price,
        // tried in that order, and never below 1.
        if (candles.isEmpty()) {
            Long ref0 = (q.smoothedCents() != null) ? q.smoothedCents() : (q.lastTradeCents() != null ? q.lastTradeCents() : q.markCents());
            long seed = Math.max(1L, ref0 == null ? 1L : ref0);
            candles = List.of(new Candle(seed, seed, seed, seed));
            min = seed;
            max = seed;
        }
        // Forces a non-zero range, then pads each side by 5% (at least 1) and keeps min at or
        // above 1; for example 1000..1200 becomes 990..1210.
        if (max <= min) max = min + 1;
        long pad = Math.max(1, (max - min) / 20);
        min = Math.max(1, min - pad);
        max = max + pad;

        // Y axis labels + grid
        if (showAxes) {
            // Five rows at quarter steps, labelled from max at the top to min at the bottom; with
            // top 14 and height 96 the rows land at y 14, 37, 61, 85 and 109.
            for (int i = 0; i <= 4; i++) {
                int y = top + (i * (height - 1) / 4);
                hLine(canvas, left, left + width - 1, y, new Color(28, 34, 40));
                long labelVal = max - Math.round((max - min) * (i / 4.0));
                safeDrawText(canvas, 1, Math.max(0, y - 3), shortMoney(labelVal), new Color(180, 190, 205));
            }
            for (int i = 0; i <= 4; i++) {
                int x = left + (i * (width - 1) / 4);
                vLine(canvas, x, top, top + height - 1, new Color(24, 30, 36));
            }
            hLine(canvas, left, left + width - 1, top + height - 1, new Color(95, 105, 115));
            vLine(canvas, left, top, top + height - 1, new Color(95, 105, 115));
        }

        // Candlesticks
        int n = candles.size();
        // Body width is one less than each candle's share of the width, capped at 5; width 108
        // with 26 candles gives span 4 and body 3.
        int candleSpan = Math.max(2, width / Math.max(1, n));
        int bodyWidth = Math.max(1, Math.min(5, candleSpan - 1));
        for (int i = 0; i < n; i++) {
            Candle c = candles.get(i);
            // Candles are spread evenly from the first to the last plot column, and a single
            // candle is centred.
            int cx = left + (n == 1 ? width / 2 : (i * (width - 1) / (n - 1)));

            int yHigh = priceToY(c.high, min, max, top, height);
            int yLow = priceToY(c.low, min, max, top, height);
            int yOpen = priceToY(c.open, min, max, top, height);
            int yClose = priceToY(c.close, min, max, top, height);

            boolean up = c.close >= c.open;
            Color wick = up ? new Color(85, 220, 120) : new Color(235, 95, 95);
            Color body = up ? new Color(70, 200, 105) : new Color(210, 80, 80);

            // Wick
            vLine(canvas, cx, yHigh, yLow, wick);

            // Body
            int x1 = cx - (bodyWidth / 2);
            // Body covers cx-1..cx+1 for width 3 and cx-2..cx+1 for width 4.
            int x2 = cx + ((bodyWidth - 1) / 2);
            int y1 = Math.min(yOpen, yClose);
            int y2 = Math.max(yOpen, yClose);
            // When open and close map to the same row, the body collapses to a single horizontal
            // line.
            if (y1 == y2) {
                hLine(canvas, x1, x2, y1, body);
            } else {
                fill(canvas, x1, y1, Math.max(1, x2 - x1 + 1), Math.max(1, y2 - y1 + 1), body);
            }
        }

        // Latest marker (smoothed/mark line)
        Long ref = (q.smoothedCents() != null) ? q.smoothedCents() : (q.markCents() != null ? q.markCents() : q.lastTradeCents());
        // A reference price outside the padded range is clamped by priceToY to the top or bottom
        // row.
        if (ref != null) {
            int y = priceToY(ref, min, max, top, height);
            hLine(canvas, left, left + width - 1, y, new Color(240, 210, 90));
        }

        if (showLegend) {
            // The footer lines at y 116 and 123 sit inside the 14-pixel footer strip.
            String title = shortName(material.name()) + " " + timeframe.label + " (Candles)";
            String last = "L " + money(q.lastTradeCents());
            String bidAsk = "B " + money(q.bestBidCents()) + " A " + money(q.bestAskCents());
            String range = shortMoney(min) + "-" + shortMoney(max);

            safeDrawText(canvas, 2, 2, title, new Color(230, 230, 230));
            safeDrawText(canvas, 2, 116, last + "  " + range, new Color(220, 220, 220));
            safeDrawText(canvas, 2, 123, bidAsk, new Color(180, 190, 205));
        }
    }

    /**
     * Splits n values into contiguous, nearly equal slices; n=10 into 4 gives indices 0-1, 2-4,
     * 5-6 and 7-9, and fewer values than the target give one candle per value.
     */
    private static List<Candle> buildCandles(List<Long> series, int targetCandles) {
        if (series == null || series.isEmpty()) return List.of();
        int n = series.size();
        int candles = Math.max(1, Math.min(targetCandles, n));
        List<Candle> out = new ArrayList<>(candles);
        for (int i = 0; i < candles; i++) {
            int start = (int) Math.floor(i * (n / (double) candles));
            int end = (int) Math.floor((i + 1) * (n / (double) candles)) - 1;
            // Pinning the last slice to n-1 keeps floating-point rounding from dropping trailing
            // values.
            if (i == candles - 1) end = n - 1;
            if (start < 0) start = 0;
            if (end < start) end = start;

            long open = series.get(start);
            long close = series.get(end);
            long low = Long.MAX_VALUE;
            long high = Long.MIN_VALUE;

            for (int j = start; j <= end && j < n; j++) {
                long v = series.get(j);
                if (v < low) low = v;
                if (v > high) high = v;
            }
            // These fallbacks only matter if the inner loop ran zero times.
            if (low == Long.MAX_VALUE) low = open;
            if (high == Long.MIN_VALUE) high = open;
            out.add(new Candle(open, high, low, close));
        }
        return out;
    }

    /**
     * Maps min to the bottom row (top+height-1) and max to the top row, clamping anything outside;
     * with top 14 and height 96 that is 109 and 14.
     */
    private static int priceToY(long p, long min, long max, int top, int height) {
        double norm = (p - min) / (double) Math.max(1L, (max - min));
        norm = Math.max(0.0, Math.min(1.0, norm));
        return top + height - 1 - (int) Math.round(norm * (height - 1));
    }

    /**
     * Any Throwable from drawing is swallowed, so one bad label cannot stop the rest of the frame.
     */
    private static void safeDrawText(MapCanvas canvas, int x, int y, String text, Color color) {
        try {
            // The colour code prefix (34, white in the map palette) forces white text; the color
            // argument is not applied.
            canvas.drawText(x, y, MinecraftFont.Font, "\u00a734;" + text);
        } catch (Throwable ignored) {
            // Skip the text if drawing fails.
        }
    }

    /**
     * Clipped to the canvas; zero or negative width or height draws nothing.
     */
    private static void fill(MapCanvas c, int x, int y, int w, int h, Color color) {
        int sx = Math.max(0, x);
        int sy = Math.max(0, y);
        int ex = Math.min(128, x + w);
        int ey = Math.min(128, y + h);
        for (int yy = sy; yy < ey; yy++) {
            for (int xx = sx; xx < ex; xx++) {
                c.setPixelColor(xx, yy, color);
            }
        }
    }

    /**
     * Both ends are inclusive, and x1 greater than x2 draws nothing.
     */
    private static void hLine(MapCanvas c, int x1, int x2, int y, Color color) {
        if (y < 0 || y >= 128) return;
        for (int x = Math.max(0, x1); x <= Math.min(127, x2); x++) {
            c.setPixelColor(x, y, color);
        }
    }

    /**
     * Callers pass the high price's row first, which is the smaller y, so wicks draw downward from
     * y1 to y2 inclusive.
     */
    private static void vLine(MapCanvas c, int x, int y1, int y2, Color color) {
        if (x < 0 || x >= 128) return;
        for (int y = Math.max(0, y1); y <= Math.min(127, y2); y++) {
            c.setPixelColor(x, y, color);
        }
    }

    /**
     * A single word is cut to 8 upper-case letters (NETHERITE gives NETHERIT); multi-word names
     * become title case and stop adding words once 16 characters are reached, so the result can
     * run past 16.
     */
    private static String shortName(String material) {
        String[] parts = material.split("_");
        if (parts.length == 1) return parts[0].substring(0, Math.min(8, parts[0].length())).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT));
            if (sb.length() >= 16) break;
        }
        return sb.toString();
    }

    /**
     * Null shows as "-"; 12345 gives "$123.45".
     */
    private static String money(Long cents) {
        if (cents == null) return "-";
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    /**
     * Fewer decimals for larger values: 150000 gives "$1500", 12345 gives "$123.5" and 999 gives
     * "$9.99".
     */
    private static String shortMoney(long cents) {
        double v = cents / 100.0;
        if (v >= 1000) return String.format(Locale.ROOT, "$%.0f", v);
        if (v >= 100) return String.format(Locale.ROOT, "$%.1f", v);
        return String.format(Locale.ROOT, "$%.2f", v);
    }
}
