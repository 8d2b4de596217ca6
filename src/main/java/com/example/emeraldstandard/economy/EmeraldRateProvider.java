/*
 * Supplies the current emerald price in cents and a readable label for it.
 */
package com.example.emeraldstandard.economy;

public interface EmeraldRateProvider {
    long currentEmeraldPriceCents();
    String describe();
}
