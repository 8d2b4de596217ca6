/*
 * Renders a list of numbers as one line of block characters, scaling each value between the list's
 * minimum and maximum onto eight bar heights; null entries show as a dot.
 */
package com.example.emeraldstandard.util;

import java.util.List;

public final class SparklineUtil {

    private static final char[] BARS = new char[]{
            '▁','▂','▃','▄','▅','▆','▇','█'
    };

    private SparklineUtil() {
    }

    public static String sparkline(List<Long> values) {
        // Empty input, and input holding only nulls, yields a dash instead of bars.
        if (values == null || values.isEmpty()) return "—";

        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Long v : values) {
            if (v == null) continue;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }

        if (min == Long.MAX_VALUE) return "—";
        // A flat series would divide by zero below, so its range is widened to one, which draws
        // its values as lowest bars.
        if (max == min) max = min + 1;

        StringBuilder sb = new StringBuilder(values.size());
        for (Long v : values) {
            if (v == null) {
                sb.append('·');
                continue;
            }
            // Values scale linearly onto the eight bars: for [2, 5, 9], the value 5 gives t = 3/7,
            // and 3/7 × 7 = 3 selects bar index 3, while 9 gives the full bar.
            double t = (double) (v - min) / (max - min);
            int idx = (int) Math.round(t * (BARS.length - 1));
            if (idx < 0) idx = 0;
            if (idx >= BARS.length) idx = BARS.length - 1;
            sb.append(BARS[idx]);
        }
        return sb.toString();
    }
}
