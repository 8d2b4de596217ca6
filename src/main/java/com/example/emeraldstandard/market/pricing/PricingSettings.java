/*
 * Immutable set of pricing options: how price history is bucketed and kept, snapshot timing,
 * whether mid prices are preferred, and an optional smoothing mode with separate SMA and EMA
 * window lengths.
 */
package com.example.emeraldstandard.market.pricing;

public record PricingSettings(
        boolean historyEnabled,
        int bucketSeconds,
        int retentionBuckets,
        boolean snapshotsEnabled,
        int snapshotEverySeconds,
        boolean preferMidWhenAvailable,
        boolean smoothingEnabled,
        SmoothingType smoothingType,
        int smaWindowBuckets,
        int emaWindowBuckets
) {
    public enum SmoothingType {
        NONE, SMA, EMA
    }
}
