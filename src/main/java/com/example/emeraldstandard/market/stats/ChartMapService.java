/*
 * Hands out filled map items that display live candlestick charts. Each combination of material,
 * timeframe, axes flag and legend flag gets one MapView. That view is created in the requesting
 * player's world on first request, with its renderers replaced by a ChartMapRenderer. Later
 * requests reuse it from the cache, so every item for that combination shows the same map.
 * giveChartMap builds the item, adds it to the inventory, drops any overflow at the player's
 * location and sends a confirmation.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * Live candlestick-style chart map items backed by custom map renderers.
 */
public final class ChartMapService {
    private final Plugin plugin;
    private final MarketService market;
    /**
     * Cache of map views by option key, held in memory for the life of this service.
     */
    private final Map<String, MapView> mapByKey = new ConcurrentHashMap<>();

    public ChartMapService(Plugin plugin, MarketService market) {
        this.plugin = plugin;
        this.market = market;
    }

    public ItemStack createChartMapItem(Player player, Material material, MarketTimeframe timeframe) {
        return createChartMapItem(player, material, timeframe, true, true);
    }

    public ItemStack createChartMapItem(Player player, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        MapView view = getOrCreateMapView(player, material, timeframe, showAxes, showLegend);

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        // A FILLED_MAP item's meta is a MapMeta, which is what allows the cast.
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("Live Candlestick Chart: " + pretty(material.name()) + " [" + timeframe.label + "]", NamedTextColor.AQUA));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Live map chart (candlestick style)", NamedTextColor.GRAY));
        lore.add(Component.text("Hold the map to view the image", NamedTextColor.YELLOW));
        lore.add(Component.text("Timeframe: " + timeframe.label, NamedTextColor.GRAY));
        lore.add(Component.text("Axes: " + (showAxes ? "ON" : "OFF") + " | Legend: " + (showLegend ? "ON" : "OFF"), NamedTextColor.DARK_GRAY));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    public void giveChartMap(Player player, Material material, MarketTimeframe timeframe) {
        giveChartMap(player, material, timeframe, true, true);
    }

    public void giveChartMap(Player player, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        ItemStack map = createChartMapItem(player, material, timeframe, showAxes, showLegend);
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // location.
        player.getInventory().addItem(map).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        player.sendMessage(TextUtil.ok("Gave live candlestick chart map for " + pretty(material.name()) + " (" + timeframe.label + ")."));
    }

    private MapView getOrCreateMapView(Player player, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
    // For IRON_INGOT with axes on and legend off, the key starts with IRON_INGOT:: and ends with
    // ::axes=true::legend=false.
    String key = material.name() + "::" + timeframe.name() + "::axes=" + showAxes + "::legend=" + showLegend;
        MapView existing = mapByKey.get(key);
        // A cached view keeps the world of whichever player first requested it.
        if (existing != null) return existing;

        World world = player.getWorld();
        MapView mapView = Bukkit.createMap(world);
        // Remove any existing renderers before adding the chart renderer.
        for (MapRenderer r : new ArrayList<>(mapView.getRenderers())) {
            mapView.removeRenderer(r);
        }
        mapView.addRenderer(new ChartMapRenderer(market, material, timeframe, showAxes, showLegend));
        mapByKey.put(key, mapView);
        return mapView;
    }

    /**
     * Title-cases an enum constant name without truncating it, so IRON_INGOT gives "Iron Ingot";
     * the first letter of each word is kept as it is.
     */
    private static String pretty(String enumName) {
        String[] parts = enumName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.substring(0, 1)).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
