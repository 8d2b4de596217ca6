/*
 * Defines the five chart timeframes, each with a display label, a history window in milliseconds
 * and a cap on history points, and parses user input into one.
 */
package com.example.emeraldstandard.market.stats;

import java.util.Locale;

public enum MarketTimeframe {
    M5("5m", 5*60_000L, 60),
    H1("1h", 60*60_000L, 72),
    H6("6h", 6*60*60_000L, 96),
    D1("1d", 24*60*60_000L, 120),
    D7("7d", 7*24*60*60_000L, 120);

    public final String label;
    public final long windowMillis;
    public final int maxPoints;

    MarketTimeframe(String label, long windowMillis, int maxPoints) {
        this.label = label;
        this.windowMillis = windowMillis;
        this.maxPoints = maxPoints;
    }

    /**
     * Matches the constant name in any case (e.g. "h1") or the label (e.g. "1d"); null or no match
     * returns fallback.
     */
    public static MarketTimeframe fromName(String s, MarketTimeframe fallback) {
        if (s == null) return fallback;
        String n = s.trim().toUpperCase(Locale.ROOT);
        for (MarketTimeframe t : values()) {
            if (t.name().equals(n) || t.label.equalsIgnoreCase(s)) return t;
        }
        return fallback;
    }
}
