/*
 * Gives a joining player any market deliveries waiting for them. Each delivery becomes one item
 * stack in their inventory, and anything that does not fit is dropped at their feet. One message
 * then reports the count.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.util.TextUtil;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class MarketDeliveryListener implements Listener {

    private final MarketService market;

    public MarketDeliveryListener(MarketService market) {
        this.market = market;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        List<MarketService.Delivery> deliveries = market.claimDeliveries(p.getUniqueId());
        if (deliveries.isEmpty()) return;

        int totalDeliveries = 0;
        for (MarketService.Delivery d : deliveries) {
            // addItem returns the stacks it could not place, and each leftover is dropped at the
            // player's location.
            HashMap<Integer, ItemStack> overflow = p.getInventory().addItem(new ItemStack(d.material(), d.qty()));
            overflow.values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
            // Counts deliveries, not items: two deliveries of 64 and 10 report 2.
            totalDeliveries++;
        }

        p.sendMessage(TextUtil.info("You have market deliveries waiting (" + totalDeliveries + " item type(s))."));
    }
}
