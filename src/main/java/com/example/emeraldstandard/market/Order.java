/*
 * Holds one open limit order: owner, side, material, limit price in cents and creation time. Only
 * qtyRemaining can change; every other field is fixed at construction.
 */
package com.example.emeraldstandard.market;

import java.util.UUID;

import org.bukkit.Material;

public final class Order {
    public final UUID id;
    public final UUID player;
    public final Side side;
    public final Material material;
    public int qtyRemaining;
    public final long limitPriceCents;
    public final long createdAtMillis;

    public Order(UUID id, UUID player, Side side, Material material, int qtyRemaining, long limitPriceCents, long createdAtMillis) {
        this.id = id;
        this.player = player;
        this.side = side;
        this.material = material;
        this.qtyRemaining = qtyRemaining;
        this.limitPriceCents = limitPriceCents;
        this.createdAtMillis = createdAtMillis;
    }
}
