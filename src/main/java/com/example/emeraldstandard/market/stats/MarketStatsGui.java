/*
 * Builds and handles a six-row chest GUI that shows price statistics for one material over one
 * timeframe. Each open reads a quote and a price history window from the market service, condenses
 * the history into open, close, low, high and change for the header lore, and puts buttons at
 * fixed slots. The view state (material, timeframe, axes, legend) rides on the StatsHolder
 * attached to the inventory; onClick reads it back and reopens a fresh inventory with one field
 * changed, so the slot numbers in open and onClick must stay in step. Axes and legend choices are
 * also kept per player UUID, so later opens without explicit flags reuse them.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * /market stats GUI with timeframe buttons and a button to produce a chart filled map.
 */
public final class MarketStatsGui implements Listener {

    private final MarketService market;
    private final EconomyService economy;
    private final DynamicEmeraldRateService backing;
    private final ChatPromptManager prompts;
    private final ChartMapService chartMaps;

    // Defaults used when a player has no stored preference
    private final boolean defaultShowAxes;
    private final boolean defaultShowLegend;

    // Per-player chart options (axes/legend), remembered across opens
    private final Map<UUID, Boolean> axesPref = new HashMap<>();
    private final Map<UUID, Boolean> legendPref = new HashMap<>();

    public MarketStatsGui(MarketService market,
                          EconomyService economy,
                          DynamicEmeraldRateService backing,
                          ChatPromptManager prompts,
                          ChartMapService chartMaps) {
        this(market, economy, backing, prompts, chartMaps, true, true);
    }

    public MarketStatsGui(MarketService market,
                          EconomyService economy,
                          DynamicEmeraldRateService backing,
                          ChatPromptManager prompts,
                          ChartMapService chartMaps,
                          boolean defaultShowAxes,
                          boolean defaultShowLegend) {
        this.market = market;
        this.economy = economy;
        this.backing = backing;
        this.prompts = prompts;
        this.chartMaps = chartMaps;
        this.defaultShowAxes = defaultShowAxes;
        this.defaultShowLegend = defaultShowLegend;
    }

    /**
     * Tags inventories as belonging to this GUI and carries the view state; onClick and onDrag
     * recognise the GUI by this holder type, and onClick rebuilds the view from its fields.
     */
    private record StatsHolder(Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend)
            implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    public void open(Player player) {
        open(player, Material.EMERALD, MarketTimeframe.H1);
    }

    /**
     * Looks up the player's stored axes and legend flags, falling back to the constructor defaults
     * when none are stored yet.
     */
    public void open(Player player, Material material, MarketTimeframe timeframe) {
        boolean axes = axesPref.getOrDefault(player.getUniqueId(), defaultShowAxes);
        boolean legend = legendPref.getOrDefault(player.getUniqueId(), defaultShowLegend);
        open(player, material, timeframe, axes, legend);
    }

    public void open(Player player, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        // Null, AIR or a material that is not an item falls back to emerald, and a null timeframe
        // falls back to one hour, so the rest of the method always has a displayable item.
        if (material == null || material == Material.AIR || !material.isItem()) material = Material.EMERALD;
        if (timeframe == null) timeframe = MarketTimeframe.H1;

        // Stored on every open, so a toggle made in the GUI is remembered by later opens through
        // the shorter overloads.
        axesPref.put(player.getUniqueId(), showAxes);
        legendPref.put(player.getUniqueId(), showLegend);

        Inventory inv = Bukkit.createInventory(new StatsHolder(material, timeframe, showAxes, showLegend), 54, Component.text("Market Stats", NamedTextColor.GOLD));

        MarketService.Quote q = market.quote(material);
        List<Long> series = market.historyWindow(material, timeframe.windowMillis, timeframe.maxPoints);
        // With an empty history, summarize takes its values from the quote instead, so the header
        // still shows a price.
        PriceStats stats = summarize(series, q);

        // Header (center)
        ItemStack icon = new ItemStack(material);
        ItemMeta meta = icon.getItemMeta();
        meta.displayName(Component.text(pretty(material.name()), NamedTextColor.AQUA));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Timeframe: " + timeframe.label, NamedTextColor.GRAY));
        lore.add(Component.text("Last: " + money(q.lastTradeCents()), NamedTextColor.GRAY));
        lore.add(Component.text("Bid/Ask: " + money(q.bestBidCents()) + " / " + money(q.bestAskCents()), NamedTextColor.GRAY));
        lore.add(Component.text("Mark / Smooth: " + money(q.markCents()) + " / " + money(q.smoothedCents()), NamedTextColor.DARK_GRAY));
        lore.add(Component.text("Open: " + money(stats.open) + "   Close: " + money(stats.close), NamedTextColor.GRAY));
        lore.add(Component.text("Low / High: " + money(stats.low) + " / " + money(stats.high), NamedTextColor.GRAY));
        // changePct is null when there is no history or the first point is not positive, which
        // shows "-"; otherwise the sign is forced, e.g. 3.456 becomes "+3.46%".
        lore.add(Component.text("Change: " + (stats.changePct == null ? "-" : String.format(Locale.ROOT, "%+.2f%%", stats.changePct)), stats.changeColor));
        if (material == Material.EMERALD) {
            // Cents are divided by 100 for display, e.g. 1250 becomes "$12.50".
            lore.add(Component.text("Bank rate: " + String.format(Locale.ROOT, "$%.2f", economy.emeraldPriceCents()/100.0), NamedTextColor.YELLOW));
            lore.add(Component.text(backing.detailedStatus(), NamedTextColor.DARK_GRAY));
        }
        lore.add(Component.text("Map chart style: Candlesticks", NamedTextColor.YELLOW));
        lore.add(Component.text("Axes: " + onOff(showAxes) + " | Legend: " + onOff(showLegend), NamedTextColor.GRAY));
        meta.lore(lore);
        icon.setItemMeta(meta);
        inv.setItem(13, icon);

        // Timeframe buttons
        int[] tfSlots = {28, 29, 30, 31, 32};
        // Indexed in parallel with tfSlots, so M5 sits in slot 28 through D7 in slot 32, matching
        // cases 28 to 32 in onClick; the current timeframe gets lime dye and a dot.
        MarketTimeframe[] tfs = new MarketTimeframe[]{
                MarketTimeframe.M5, MarketTimeframe.H1, MarketTimeframe.H6, MarketTimeframe.D1, MarketTimeframe.D7
        };
        for (int i=0; i<tfs.length; i++) {
            MarketTimeframe tf = tfs[i];
            boolean selected = (tf == timeframe);
            inv.setItem(tfSlots[i], button(selected ? Material.LIME_DYE : Material.GRAY_DYE,
                    (selected ? "● " : "") + tf.label, List.of("Switch chart timeframe")));
        }

        // Action buttons
        inv.setItem(10, button(Material.FILLED_MAP, "Get Live Candlestick Map",
                List.of("Creates a filled map with a rendered price chart",
                        "Hold the map to view the image",
                        "Updates as market data changes",
                        "Axes: " + onOff(showAxes) + " | Legend: " + onOff(showLegend))));

        inv.setItem(11, button(Material.COMPASS, "Change Item", List.of("Choose another item/material")));
        inv.setItem(12, button(Material.CLOCK, "Refresh", List.of("Refresh this stats view")));

        // Chart label toggles
        inv.setItem(14, button(showAxes ? Material.OAK_SIGN : Material.BIRCH_SIGN, "Toggle Axes",
                List.of("Current: " + onOff(showAxes), "Shows/hides axes and gridlines")));
        inv.setItem(15, button(showLegend ? Material.NAME_TAG : Material.PAPER, "Toggle Legend",
                List.of("Current: " + onOff(showLegend), "Shows/hides chart labels")));

        // Balance
        inv.setItem(16, button(Material.SUNFLOWER, "Your Balance",
                List.of(String.format(Locale.ROOT, "$%.2f", economy.getBalanceCents(player.getUniqueId()) / 100.0))));

        // Info buttons
        inv.setItem(21, button(Material.PAPER, "History Points",
                List.of("Points loaded: " + series.size(),
                        "Window: " + timeframe.label,
                        "Map uses synthesized candlesticks")));
        inv.setItem(22, button(Material.ENDER_EYE, "Rendering",
                List.of("Style: Candlestick",
                        "Real image via filled map renderer",
                        "Refresh rate: ~1s while viewed")));
        inv.setItem(23, button(Material.BOOK, "Tip",
                List.of("Use /market stats <item> <timeframe>",
                        "Example: /market stats emerald 1d")));

        inv.setItem(49, button(Material.BARRIER, "Close", List.of("Close this GUI")));

        // Every button that changes state calls open again, which builds and opens a new inventory
        // with a new holder rather than editing this one.
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only clicks by players in a view whose top inventory carries a StatsHolder are handled.
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof StatsHolder holder)) return;
        // Cancelled before the slot check, so clicks in the player's own inventory below are
        // cancelled too and shift-clicks cannot move items into the GUI.
        e.setCancelled(true);

        int raw = e.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory and
        // trigger no action.
        if (raw < 0 || raw >= top.getSize()) return;

        switch (raw) {
            case 10 -> chartMaps.giveChartMap(p, holder.material(), holder.timeframe(), holder.showAxes(), holder.showLegend());
            // Opens a chat prompt; the first callback handles the typed name and the second
            // reopens the unchanged view when the prompt ends without input.
            case 11 -> prompts.begin(p,
                    "Enter a material name (e.g. emerald, diamond_sword, cooked_beef)",
                    input -> {
                        // Input is trimmed and uppercased before lookup, e.g. "diamond_sword"
                        // becomes "DIAMOND_SWORD".
                        Material m = Material.matchMaterial(input.trim().toUpperCase(Locale.ROOT));
                        // The prompt is ended before reopening, on both the error and the success
                        // path.
                        prompts.end(p);
                        // Uses the same material rules as open, and on failure warns and reopens
                        // the previous state instead of falling back to emerald.
                        if (m == null || !m.isItem() || m == Material.AIR) {
                            p.sendMessage(TextUtil.warn("Unknown item/material."));
                            open(p, holder.material(), holder.timeframe(), holder.showAxes(), holder.showLegend());
                            return;
                        }
                        open(p, m, holder.timeframe(), holder.showAxes(), holder.showLegend());
                    },
                    () -> open(p, holder.material(), holder.timeframe(), holder.showAxes(), holder.showLegend())
            );
            case 12 -> open(p, holder.material(), holder.timeframe(), holder.showAxes(), holder.showLegend());

            // Each toggle flips one flag and keeps the rest; open then stores the new flag as the
            // player's preference.
            case 14 -> open(p, holder.material(), holder.timeframe(), !holder.showAxes(), holder.showLegend());
            case 15 -> open(p, holder.material(), holder.timeframe(), holder.showAxes(), !holder.showLegend());

            case 28 -> open(p, holder.material(), MarketTimeframe.M5, holder.showAxes(), holder.showLegend());
            case 29 -> open(p, holder.material(), MarketTimeframe.H1, holder.showAxes(), holder.showLegend());
            case 30 -> open(p, holder.material(), MarketTimeframe.H6, holder.showAxes(), holder.showLegend());
            case 31 -> open(p, holder.material(), MarketTimeframe.D1, holder.showAxes(), holder.showLegend());
            case 32 -> open(p, holder.material(), MarketTimeframe.D7, holder.showAxes(), holder.showLegend());

            case 49 -> p.closeInventory();
            // The header icon in slot 13 also hands out a chart map when it holds an item; other
            // unlisted slots do nothing.
            default -> {
                ItemStack clicked = e.getCurrentItem();
                if (clicked != null && clicked.getType().isItem() && clicked.getType() != Material.AIR) {
                    if (raw == 13) {
                        chartMaps.giveChartMap(p, holder.material(), holder.timeframe(), holder.showAxes(), holder.showLegend());
                    }
                }
            }
        }
    }

    /** A drag would place items in this GUI as well, so it is cancelled too. */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof StatsHolder) e.setCancelled(true);
    }

    /* ---------------- Summary helper (for the lore) ---------------- */
    private static final class PriceStats {
        /**
         * Fields stay null when there is no history and the quote's smoothed, last trade and mark
         * values are all null; money shows them as a dash.
         */
        Long open, close, low, high;
        Double changePct;
        /**
         * Stays gray whenever no change percentage is computed.
         */
        NamedTextColor changeColor = NamedTextColor.GRAY;
    }

    private static PriceStats summarize(List<Long> series, MarketService.Quote q) {
        PriceStats s = new PriceStats();
        if (series == null || series.isEmpty()) {
            // Fallback order is smoothed, then last trade, then mark; all four fields get the same
            // price and changePct stays null.
            Long p = q.smoothedCents() != null ? q.smoothedCents() : (q.lastTradeCents() != null ? q.lastTradeCents() : q.markCents());
            s.high = p; s.low = p; s.close = p; s.open = p;
            return s;
        }
        s.open = series.get(0);
        s.close = series.get(series.size()-1);
        s.low = series.stream().min(Long::compareTo).orElse(s.close);
        s.high = series.stream().max(Long::compareTo).orElse(s.close);
        // The positive check on open avoids dividing by zero; e.g. open 200, close 250 gives (50 *
        // 100.0) / 200 = 25.0, shown in green, and a zero change is green too.
        if (s.open != null && s.open > 0 && s.close != null) {
            s.changePct = ((s.close - s.open) * 100.0) / s.open;
            s.changeColor = (s.changePct >= 0) ? NamedTextColor.GREEN : NamedTextColor.RED;
        }
        return s;
    }

    /* ---------------- GUI helpers ---------------- */
    private static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        // Every lore line is gray, unlike the header lore, which sets colors per line.
        meta.lore(loreLines.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        it.setItemMeta(meta);
        return it;
    }

    /**
     * Capitalises each underscore-separated word and lowercases the rest, e.g. "DIAMOND_SWORD"
     * becomes "Diamond Sword"; empty parts from doubled underscores are skipped.
     */
    private static String pretty(String enumName) {
        String[] parts = enumName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.substring(0,1)).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    private static String onOff(boolean b) { return b ? "ON" : "OFF"; }

    private static String money(Long cents) {
        if (cents == null) return "—";
        // Cents are shown as dollars with two decimals, e.g. 1999 becomes "$19.99".
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }
}
