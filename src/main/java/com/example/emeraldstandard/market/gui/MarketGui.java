/*
 * Builds the chest-style market screens and routes clicks on them to market actions. The screens
 * are the item list, the per-item trade panel, a fallback chart and the player's open orders. Each
 * screen carries its state in a private holder record, such as category, page, search or the
 * orders shown, so handlers read it back from the holder with no per-player maps. Trade buttons
 * hand off to a chat prompt whose callback parses the text, calls the market service, ends the
 * prompt and reopens the item screen. Clicks and drags are cancelled while any of these screens is
 * on top.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.market.stats.MarketTimeframe;
import com.example.emeraldstandard.util.SparklineUtil;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MarketGui implements Listener {

    /**
     * Six rows of nine: slots 0-44 list entries and the bottom row 45-53 holds navigation and
     * category buttons.
     */
    private static final int MAIN_SIZE = 9 * 6;

    private final MarketService market;
    private final EconomyService economy;
    private final ChatPromptManager prompts;
    private final MarketStatsGui statsGui;

    /**
     * Sorted materials per category, built once in the constructor so each page render only
     * filters and pages these lists.
     */
    private final Map<Category, List<Material>> categoryLists = new EnumMap<>(Category.class);

    /**
     * Without a stats screen, the chart button falls back to the built-in chart inventory.
     */
    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts) {
        this(market, economy, prompts, null);
    }

    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts, MarketStatsGui statsGui) {
        this.market = market;
        this.economy = economy;
        this.prompts = prompts;
        this.statsGui = statsGui;
        buildMaterialLists();
    }

    /**
     * Keeps non-air item materials sorted by enum name, then gives every category its own list
     * filtered by that category's predicate.
     */
    private void buildMaterialLists() {
        List<Material> all = Arrays.stream(Material.values())
                .filter(m -> m != Material.AIR)
                .filter(Material::isItem)
                .sorted(Comparator.comparing(Enum::name))
                .collect(Collectors.toList());

        for (Category c : Category.values()) {
            categoryLists.put(c, all.stream().filter(c.filter).collect(Collectors.toList()));
        }
    }

    // --- Inventory holders ---

    private record MainHolder(Category category, int page, String search) implements InventoryHolder {
        /**
         * getInventory returns null; the record only marks the screen and carries its state, read
         * back through getHolder in the handlers.
         */
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Remembers the list view the item was opened from, so Back and every reopen after a prompt
     * return to the same category, page and search.
     */
    private record ItemHolder(Material material, Category backCategory, int backPage, String backSearch) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Keeps the exact list that was rendered, so a click maps its slot back to the order whose
     * icon it showed.
     */
    private record OrdersHolder(int page, List<Order> orders) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Used only by the fallback chart screen; carries the same back-navigation state as
     * ItemHolder.
     */
    private record ChartHolder(Material material, Category backCategory, int backPage, String backSearch) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    /**
     * Entry view: all categories, first page, no search.
     */
    public void openMain(Player player) {
        openMain(player, Category.ALL, 0, null);
    }

    public void openMain(Player player, Category category, int page, String search) {
        Inventory inv = Bukkit.createInventory(new MainHolder(category, page, search), MAIN_SIZE, Component.text("Market", NamedTextColor.GOLD));

        // Bottom row: 45 Previous, 46 Blocks, 47 Items, 48 Search, 49 Balance, 50 My Orders, 51
        // Food, 52 Combat, 53 Next. onClick switches on these same raw slots, so moving a button
        // means changing both places.
        inv.setItem(45, button(Material.ARROW, "Previous", List.of("Go to previous page")));
        inv.setItem(53, button(Material.ARROW, "Next", List.of("Go to next page")));

        inv.setItem(49, button(Material.SUNFLOWER, "Balance", List.of("View your balance")));
        inv.setItem(48, button(Material.NAME_TAG, "Search", List.of("Filter items by name")));
        inv.setItem(50, button(Material.BOOK, "My Orders", List.of("View/cancel your open orders")));

        inv.setItem(46, button(Material.STONE, "Blocks", List.of("Category")));
        inv.setItem(47, button(Material.CHEST, "Items", List.of("Category")));
        inv.setItem(51, button(Material.BREAD, "Food", List.of("Category")));
        inv.setItem(52, button(Material.DIAMOND_SWORD, "Combat", List.of("Category")));

        // Items list area: slots 0..44
        List<Material> baseList = categoryLists.getOrDefault(category, categoryLists.get(Category.ALL));
        // A null category gets no entry from the map and falls back to the ALL list.
        List<Material> list = baseList;
        // Search is a case-insensitive substring match on the enum name within the current
        // category: 'oak' matches OAK_LOG and DARK_OAK_DOOR.
        if (search != null && !search.isBlank()) {
            String s = search.toLowerCase(Locale.ROOT);
            list = baseList.stream().filter(m -> m.name().toLowerCase(Locale.ROOT).contains(s)).collect(Collectors.toList());
        }

        // Page 2 covers indices 90 to 134, clipped to the list size. A page starting past the end
        // shows the first page instead, and an empty list shows nothing.
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, list.size());
        if (start >= list.size()) {
            start = 0;
            end = Math.min(perPage, list.size());
        }

        // Slots fill from 0 in list order; onClick takes the material from the clicked icon's
        // type, not from an index.
        int slot = 0;
        for (int i = start; i < end; i++) {
            Material m = list.get(i);
            ItemStack icon = new ItemStack(m);
            ItemMeta meta = icon.getItemMeta();
            meta.displayName(Component.text(pretty(m.name()), NamedTextColor.AQUA));

            // Every visible icon does its own quote and history lookup, so a full page makes 45 of
            // each.
            MarketService.Quote q = market.quote(m);
            List<Component> lore = new ArrayList<>();
            // fmt shows a dash for a missing (null) price.
            lore.add(Component.text("Bid: " + fmt(q.bestBidCents()), NamedTextColor.GRAY));
            lore.add(Component.text("Ask: " + fmt(q.bestAskCents()), NamedTextColor.GRAY));
            lore.add(Component.text("Last: " + fmt(q.lastTradeCents()), NamedTextColor.GRAY));
            lore.add(Component.text("Smooth: " + fmt(q.smoothedCents()), NamedTextColor.DARK_GRAY));

            // Up to 24 recent points feed the sparkline, and with none the trend line is left out.
            List<Long> hist = market.recentHistory(m, 24);
            if (!hist.isEmpty()) {
                lore.add(Component.text("Mini trend: " + SparklineUtil.sparkline(hist), NamedTextColor.DARK_GRAY));
            }
            lore.add(Component.text("Click to trade", NamedTextColor.YELLOW));

            meta.lore(lore);
            icon.setItemMeta(meta);

            inv.setItem(slot++, icon);
        }

        // Show current search on the Search button, outside the item area
        if (search != null && !search.isBlank()) {
            // Replaces the button in slot 48, which still opens the search prompt when clicked.
            inv.setItem(48, button(Material.PAPER, "Filter: " + search, List.of("Click to change")));
        }

        player.openInventory(inv);
    }

    /**
     * Trade panel for one material: the quote icon sits in slot 13 with action buttons around it,
     * and the list view to return to is kept in the holder.
     */
    public void openItem(Player player, Material material, Category backCategory, int backPage, String backSearch) {
        Inventory inv = Bukkit.createInventory(new ItemHolder(material, backCategory, backPage, backSearch), 27,
                Component.text("Market: " + pretty(material.name()), NamedTextColor.GOLD));

        MarketService.Quote q = market.quote(material);

        ItemStack icon = new ItemStack(material);
        ItemMeta meta = icon.getItemMeta();
        meta.displayName(Component.text(pretty(material.name()), NamedTextColor.AQUA));
        // Shows a dash instead of a sparkline when there is no history.
        List<Long> hist = market.recentHistory(material, 36);
        String chart = hist.isEmpty() ? "—" : SparklineUtil.sparkline(hist);

        meta.lore(List.of(
                Component.text("Best Bid: " + fmt(q.bestBidCents()), NamedTextColor.GRAY),
                Component.text("Best Ask: " + fmt(q.bestAskCents()), NamedTextColor.GRAY),
                Component.text("Last Trade: " + fmt(q.lastTradeCents()), NamedTextColor.GRAY),
                Component.text("Mark: " + fmt(q.markCents()), NamedTextColor.DARK_GRAY),
                Component.text("Smoothed: " + fmt(q.smoothedCents()), NamedTextColor.DARK_GRAY),
                Component.text("SMA: " + fmt(q.smaCents()) + "  |  EMA: " + fmt(q.emaCents()), NamedTextColor.DARK_GRAY),
                Component.text("Mini trend: " + chart, NamedTextColor.DARK_GRAY)
        ));
        icon.setItemMeta(meta);
        inv.setItem(13, icon);

        // Buttons
        inv.setItem(10, button(Material.FILLED_MAP, "Market Stats / Live Chart", List.of("Open dedicated stats GUI", "Generate a live chart map image")));
        inv.setItem(11, button(Material.LIME_WOOL, "Instant Buy", List.of("Buy at best ask", "(emerald trades on the order book too)")));
        inv.setItem(15, button(Material.RED_WOOL, "Instant Sell", List.of("Sell to best bid", "(emerald trades on the order book too)")));
        inv.setItem(20, button(Material.EMERALD, "Place Buy Order", List.of("Limit order: qty + max price")));
        inv.setItem(24, button(Material.CHEST, "Place Sell Order", List.of("Limit order: qty + min price")));

        inv.setItem(18, button(Material.BARRIER, "Back", List.of("Return to list")));

        // The balance is read once when the screen opens: 1250 cents shows $12.50.
        inv.setItem(22, button(Material.SUNFLOWER, "Balance", List.of("Your balance: " + String.format("$%.2f", (economy.getBalanceCents(player.getUniqueId()) / 100.0)))));

        player.openInventory(inv);
    }

    /**
     * Prefers the stats screen at H1. Otherwise it shows the same quote lore as openItem with 48
     * history points, and only a Back button in slot 18.
     */
    public void openChart(Player player, Material material, Category backCategory, int backPage, String backSearch) {
        if (statsGui != null) {
            statsGui.open(player, material, MarketTimeframe.H1);
            return;
        }

        // Fallback (no stats GUI wired)
        Inventory inv = Bukkit.createInventory(new ChartHolder(material, backCategory, backPage, backSearch), 27,
                Component.text("Chart: " + pretty(material.name()), NamedTextColor.GOLD));

        MarketService.Quote q = market.quote(material);
        List<Long> hist = market.recentHistory(material, 48);
        String chart = hist.isEmpty() ? "—" : SparklineUtil.sparkline(hist);

        ItemStack icon = new ItemStack(material);
        ItemMeta meta = icon.getItemMeta();
        meta.displayName(Component.text(pretty(material.name()), NamedTextColor.AQUA));
        meta.lore(List.of(
                Component.text("Best Bid: " + fmt(q.bestBidCents()), NamedTextColor.GRAY),
                Component.text("Best Ask: " + fmt(q.bestAskCents()), NamedTextColor.GRAY),
                Component.text("Last Trade: " + fmt(q.lastTradeCents()), NamedTextColor.GRAY),
                Component.text("Mark: " + fmt(q.markCents()), NamedTextColor.DARK_GRAY),
                Component.text("Smoothed: " + fmt(q.smoothedCents()), NamedTextColor.DARK_GRAY),
                Component.text("SMA: " + fmt(q.smaCents()) + "  |  EMA: " + fmt(q.emaCents()), NamedTextColor.DARK_GRAY),
                Component.text("Mini trend: " + chart, NamedTextColor.DARK_GRAY)
        ));
        icon.setItemMeta(meta);
        inv.setItem(13, icon);

        inv.setItem(18, button(Material.BARRIER, "Back", List.of("Return")));

        player.openInventory(inv);
    }

    public void openMyOrders(Player player, int page) {
        // This list is stored in the holder, so later clicks refer to exactly these objects.
        List<Order> orders = market.playerOrders(player.getUniqueId());

        Inventory inv = Bukkit.createInventory(new OrdersHolder(page, orders), 54, Component.text("My Orders", NamedTextColor.GOLD));

        inv.setItem(45, button(Material.ARROW, "Previous", List.of("Go to previous page")));
        inv.setItem(53, button(Material.ARROW, "Next", List.of("Go to next page")));
        inv.setItem(49, button(Material.BARRIER, "Back", List.of("Return to market")));

        // Same paging as openMain: 45 per page, and a page past the end shows the first page.
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, orders.size());
        if (start >= orders.size()) {
            start = 0;
            end = Math.min(perPage, orders.size());
        }

        int slot = 0;
        for (int i = start; i < end; i++) {
            Order o = orders.get(i);
            ItemStack icon = new ItemStack(o.material);
            ItemMeta meta = icon.getItemMeta();

            // A title such as 'BUY 64 @ $12.50', green for buys and red for sells.
            String title = (o.side == Side.BUY ? "BUY " : "SELL ") + o.qtyRemaining + " @ " + fmt(o.limitPriceCents);
            meta.displayName(Component.text(title, o.side == Side.BUY ? NamedTextColor.GREEN : NamedTextColor.RED));
            // The lore shows a short id: the first 8 characters of the UUID string.
            meta.lore(List.of(
                    Component.text("Order ID: " + o.id.toString().substring(0, 8), NamedTextColor.GRAY),
                    Component.text("Click to cancel", NamedTextColor.YELLOW)
            ));
            icon.setItemMeta(meta);

            inv.setItem(slot++, icon);
        }

        player.openInventory(inv);
    }

    // --- Event handling ---

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory topInv = event.getView().getTopInventory();
        InventoryHolder holder = topInv.getHolder();
        // The top inventory's holder decides the screen, so clicks in the player's own inventory
        // below are caught too while a market screen is open.
        int topSize = topInv.getSize();

        // If the player clicks in their own inventory, do NOT let it shift-place items into our GUI.
        // This prevents cases like: shift-click an item from the player's inventory while hovering
        // over a GUI button/slot, which would otherwise "place" the item into the top inventory.
        if (!(holder instanceof MainHolder) && !(holder instanceof ItemHolder) && !(holder instanceof OrdersHolder) && !(holder instanceof ChartHolder)) {
            return;
        }
        // Cancelled before any slot check, so even clicks on empty slots or the bottom inventory
        // move nothing.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Clicks on empty slots end here, after the cancel.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        if (holder instanceof MainHolder main) {
            // Raw slots count the top inventory first, so 0-44 is the item area, and
            // bottom-inventory clicks start at 54.
            int raw = event.getRawSlot();

            // Item picker slots (0..44)
            if (raw >= 0 && raw < 45 && raw < topSize) {
                Material m = clicked.getType();
                openItem(player, m, main.category(), main.page(), main.search());
                return;
            }

            // Bottom-inventory raw slots (54 and up) match no case and do nothing.
            switch (raw) {
                // Previous stops at page 0. Next has no upper bound because openMain shows the
                // first page for an out-of-range page.
                case 45 -> openMain(player, main.category(), Math.max(0, main.page() - 1), main.search());
                case 53 -> openMain(player, main.category(), main.page() + 1, main.search());
                // Category buttons reset to page 0 and clear the search.
                case 46 -> openMain(player, Category.BLOCKS, 0, null);
                case 47 -> openMain(player, Category.ITEMS, 0, null);
                case 51 -> openMain(player, Category.FOOD, 0, null);
                case 52 -> openMain(player, Category.COMBAT, 0, null);

                case 48 -> {
                    // The first callback gets the typed text and starts that search at page 0; the
                    // second reopens the view unchanged.
                    prompts.begin(player, "Search items by name (e.g. 'diamond' or 'oak').", input -> {
                        prompts.end(player);
                        openMain(player, main.category(), 0, input);
                    }, () -> openMain(player, main.category(), main.page(), main.search()));
                }
                case 50 -> openMyOrders(player, 0);
                case 49 -> player.sendMessage(TextUtil.info("Balance: $" + String.format("%.2f", economy.getBalanceCents(player.getUniqueId()) / 100.0)));
            }
            return;
        }

        if (holder instanceof ItemHolder it) {
            int raw = event.getRawSlot();
            Material mat = it.material();

            switch (raw) {
                case 18 -> openMain(player, it.backCategory(), it.backPage(), it.backSearch());
                case 22 -> player.sendMessage(TextUtil.info("Balance: $" + String.format("%.2f", economy.getBalanceCents(player.getUniqueId()) / 100.0)));
                case 10 -> openChart(player, mat, it.backCategory(), it.backPage(), it.backSearch());

                case 11 -> {
                    prompts.begin(player, "Instant buy: enter quantity (e.g. 16)", input -> {
                        // parseInt throws for text, zero or negatives, which skips the market call
                        // and prompts.end below.
                        int qty = parseInt(input);
                        // Returns null on success, otherwise a message that is shown as a warning.
                        String err = market.instantBuy(player, mat, qty);
                        prompts.end(player);
                        if (err != null) player.sendMessage(TextUtil.warn(err));
                        openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch());
                    }, () -> openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch()));
                }
                case 15 -> {
                    prompts.begin(player, "Instant sell: enter quantity (e.g. 16)", input -> {
                        int qty = parseInt(input);
                        String err = market.instantSell(player, mat, qty);
                        prompts.end(player);
                        if (err != null) player.sendMessage(TextUtil.warn(err));
                        openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch());
                    }, () -> openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch()));
                }
                case 20 -> {
                    prompts.begin(player, "Place BUY order: enter '<qty> <price>' (e.g. '64 12.50')", input -> {
                        String[] parts = input.split("\\s+");
                        // Needs exactly two whitespace-separated parts: '64 12.50' gives qty 64
                        // and 1250 cents, while one or three parts throw.
                        if (parts.length != 2) throw new IllegalArgumentException();
                        int qty = parseInt(parts[0]);
                        long cents = parsePriceCents(parts[1]);
                        String err = market.placeBuy(player, mat, qty, cents);
                        prompts.end(player);
                        if (err != null) player.sendMessage(TextUtil.warn(err));
                        else player.sendMessage(TextUtil.ok("Buy order placed."));
                        openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch());
                    }, () -> openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch()));
                }
                case 24 -> {
                    prompts.begin(player, "Place SELL order: enter '<qty> <price>' (e.g. '64 12.50')", input -> {
                        String[] parts = input.split("\\s+");
                        if (parts.length != 2) throw new IllegalArgumentException();
                        int qty = parseInt(parts[0]);
                        long cents = parsePriceCents(parts[1]);
                        String err = market.placeSell(player, mat, qty, cents);
                        prompts.end(player);
                        if (err != null) player.sendMessage(TextUtil.warn(err));
                        else player.sendMessage(TextUtil.ok("Sell order placed."));
                        openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch());
                    }, () -> openItem(player, mat, it.backCategory(), it.backPage(), it.backSearch()));
                }
            }
            return;
        }

        if (holder instanceof ChartHolder ch) {
            int raw = event.getRawSlot();
            // Back in slot 18 is the only action; it returns to the trade panel with the stored
            // list state.
            if (raw == 18) {
                openItem(player, ch.material(), ch.backCategory(), ch.backPage(), ch.backSearch());
            }
            return;
        }

        if (holder instanceof OrdersHolder oh) {
            int raw = event.getRawSlot();

            if (raw >= 0 && raw < 45 && raw < topSize) {
                // The orders this screen shows, so a click cancels the one whose icon was clicked
                // even if others filled or were added meanwhile
                List<Order> orders = oh.orders();
                // Same wrap-around as openMyOrders: a page past the end shows the first page
                int start = oh.page() * 45;
                if (start >= orders.size()) start = 0;
                // Slot 3 on page 1 of a 60-order list gives start 45 and index 48.
                int idx = start + raw;
                if (idx >= 0 && idx < orders.size()) {
                    Order o = orders.get(idx);
                    // Returns whether the cancel succeeded. The screen is then rebuilt from fresh
                    // market data on the same page.
                    boolean ok = market.cancelOrder(player, o.id);
                    if (!ok) player.sendMessage(TextUtil.warn("Could not cancel order."));
                    else player.sendMessage(TextUtil.info("Order cancelled."));
                    openMyOrders(player, oh.page());
                }
                return;
            }

            // Previous stops at page 0, Next relies on openMyOrders showing the first page past
            // the end, and Back opens the default market view.
            switch (raw) {
                case 45 -> openMyOrders(player, Math.max(0, oh.page() - 1));
                case 53 -> openMyOrders(player, oh.page() + 1);
                case 49 -> openMain(player);
            }
        }
    }

    /** A drag would place items in these screens as well, so it is cancelled too. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Uses the top inventory's holder, as onClick does, so any drag is cancelled while one of
        // these screens is open.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof MainHolder || holder instanceof ItemHolder || holder instanceof OrdersHolder || holder instanceof ChartHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Does nothing; this class keeps no per-player state to clear on close.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // no-op
    }

    /**
     * Yellow display name with each lore line in gray.
     */
    private static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        meta.lore(loreLines.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Title-cases each underscore-separated word: DIAMOND_SWORD becomes 'Diamond Sword', and an
     * empty word from a double underscore stays empty.
     */
    private static String pretty(String enumName) {
        return Arrays.stream(enumName.split("_"))
                .map(w -> w.isEmpty() ? w : (w.substring(0, 1) + w.substring(1).toLowerCase(Locale.ROOT)))
                .collect(Collectors.joining(" "));
    }

    /**
     * Null becomes a dash; 1250 becomes $12.50.
     */
    private static String fmt(Long cents) {
        if (cents == null) return "—";
        return String.format("$%.2f", cents / 100.0);
    }

    /**
     * Strips dollar signs and rounds to whole cents: '$12.5' gives 1250, and non-numeric text
     * throws NumberFormatException.
     */
    private static long parsePriceCents(String s) {
        String v = s.replace("$", "");
        double d = Double.parseDouble(v);
        return Math.round(d * 100.0);
    }

    /**
     * Only positive integers pass: '0' and '-5' throw IllegalArgumentException, and 'abc' throws
     * NumberFormatException.
     */
    private static int parseInt(String s) {
        int v = Integer.parseInt(s);
        if (v <= 0) throw new IllegalArgumentException();
        return v;
    }
}
