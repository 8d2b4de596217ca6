package com.example.emeraldstandard.economy;

/**
 * Pure settings model for balance interest.
 *
 * Rules:
 * - APY is a per-year interest rate expressed in percent.
 * - Compound period determines how often interest is applied.
 */
public record InterestSettings(
        boolean enabled,
        double apyPercent,
        long compoundPeriodSeconds,
        long minBalanceCents,
        long maxBalanceCents
) {

    /**
     * Average Gregorian year of 365.2425 days in seconds.
     */
    public static final double SECONDS_PER_YEAR = 31_556_952.0;

    /**
     * Effective periodic interest rate as a decimal (e.g., 0.0025 = 0.25%).
     */
    public double perPeriodRate() {
        if (!enabled) {
            return 0.0;
        }
        double apy = apyPercent / 100.0;
        if (apy <= 0.0 || compoundPeriodSeconds <= 0) {
            return 0.0;
        }

        // With 10% APY and a one-day period, the fraction is about 0.00274 and the result about
        // 0.000261.
        double periodFrac = compoundPeriodSeconds / SECONDS_PER_YEAR;
        return Math.pow(1.0 + apy, periodFrac) - 1.0;
    }
}
