/*
 * Builds two chest screens over the store: a paged browse of every listing, and a paged view of
 * the player's own listings. Each screen has a fixed bottom row of buttons. Each screen's
 * inventory carries a holder record with the page number and the exact listings drawn, and the
 * click handler reads that holder to tell the screens apart and to map a clicked slot back to a
 * listing. Clicks then call StoreService to buy, cancel or list, and each completed action reopens
 * a screen so it shows the new state. The economy is only read, for the balance display.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StoreGui implements Listener {

    // --- Typed holders so we can disambiguate the two inventories ---
    private record StoreMainHolder(int page, List<StoreService.Listing> listings) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }
    /**
     * Holds the seller's whole listing list, not just the page, so onClick can repeat the page
     * slicing that openMine did.
     */
    private record StoreMineHolder(int page, List<StoreService.Listing> listings) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }

    private final StoreService store;
    private final EconomyService economy;
    private final ChatPromptManager prompts;

    public StoreGui(StoreService store, EconomyService economy, ChatPromptManager prompts) {
        this.store = store;
        this.economy = economy;
        this.prompts = prompts;
    }

    /**
     * Fetches one page straight from the database with LIMIT 45 and OFFSET page*45, so page 2
     * reads rows 90 to 134, newest first. A negative page is read as page 0 for the offset but is
     * kept unchanged in the holder. A page past the end gives an empty grid with the buttons still
     * shown.
     */
    public void openMain(Player player, int page) {
        if (!store.isEnabled()) {
            player.sendMessage(TextUtil.warn("Store is disabled."));
            return;
        }
        // 45 covers the five top rows, slots 0 to 44; the sixth row, slots 45 to 53, holds the
        // buttons.
        int perPage = 45;
        int offset = Math.max(0, page) * perPage;
        List<StoreService.Listing> listings = store.listAll(perPage, offset);

        // The holder is set at creation so onClick can recognise this screen and recover the page
        // and the listings shown from it.
        Inventory inv = Bukkit.createInventory(new StoreMainHolder(page, listings), 54, Component.text("Player Store", NamedTextColor.GOLD));

        // Bottom row controls
        inv.setItem(45, button(Material.ARROW, "Previous", List.of("Go to previous page")));
        inv.setItem(53, button(Material.ARROW, "Next", List.of("Go to next page")));
        inv.setItem(49, button(Material.ANVIL, "List Item", List.of("List the stack in your main hand")));
        inv.setItem(50, button(Material.CHEST, "My Listings", List.of("View/cancel your listings")));
        // The balance is read once when the screen is built, so it only updates when the screen is
        // reopened.
        inv.setItem(48, button(Material.SUNFLOWER, "Balance", List.of("Your balance: " + fmt(economy.getBalanceCents(player.getUniqueId())))));

        int slot = 0;
        for (StoreService.Listing l : listings) {
            // Cloned so the added store lore doesn't change the ItemStack inside the listing,
            // which the holder still keeps.
            ItemStack icon = l.item().clone();
            ItemMeta meta = icon.getItemMeta();
            OfflinePlayer op = Bukkit.getOfflinePlayer(l.seller());
            // getName can be null for a player the server has never seen, in which case the first
            // eight characters of the UUID are shown instead.
            String sellerName = op.getName() != null ? op.getName() : l.seller().toString().substring(0, 8);

            List<Component> lore = new ArrayList<>();
            // The item's own lore stays on top; a blank spacer line and the store details are
            // appended below it.
            if (meta != null && meta.lore() != null) lore.addAll(meta.lore());
            lore.add(Component.text("", NamedTextColor.GRAY));
            lore.add(Component.text("Price: " + fmt(l.priceCents()), NamedTextColor.YELLOW));
            lore.add(Component.text("Seller: " + sellerName, NamedTextColor.GRAY));
            lore.add(Component.text("Click to buy", NamedTextColor.GREEN));
            lore.add(Component.text("ID: " + l.id().toString().substring(0, 8), NamedTextColor.DARK_GRAY));
            meta.lore(lore);
            icon.setItemMeta(meta);

            // Slots fill from 0 in list order, which is what lets onClick use the raw slot as a
            // list index.
            inv.setItem(slot++, icon);
        }

        player.openInventory(inv);
    }

    /**
     * Unlike openMain, this loads every listing of the player and slices the page in memory.
     */
    public void openMine(Player player, int page) {
        if (!store.isEnabled()) {
            player.sendMessage(TextUtil.warn("Store is disabled."));
            return;
        }
        List<StoreService.Listing> all = store.listBySeller(player.getUniqueId());
        Inventory inv = Bukkit.createInventory(new StoreMineHolder(page, all), 54, Component.text("My Store Listings", NamedTextColor.GOLD));

        inv.setItem(45, button(Material.ARROW, "Previous", List.of("Go to previous page")));
        inv.setItem(53, button(Material.ARROW, "Next", List.of("Go to next page")));
        inv.setItem(49, button(Material.BARRIER, "Back", List.of("Return to store")));

        int perPage = 45;
        // Example: with 50 listings, page 1 gives start 45 and end 50; page 2 gives start 90,
        // which the clamp below turns into start 0 and end 45.
        int start = Math.max(0, page) * perPage;
        int end = Math.min(start + perPage, all.size());
        // If asking beyond range, clamp to first page
        if (start >= all.size()) {
            start = 0;
            end = Math.min(perPage, all.size());
        }

        int slot = 0;
        for (int i = start; i < end; i++) {
            StoreService.Listing l = all.get(i);
            ItemStack icon = l.item().clone();
            ItemMeta meta = icon.getItemMeta();
            List<Component> lore = new ArrayList<>();
            if (meta != null && meta.lore() != null) lore.addAll(meta.lore());
            lore.add(Component.text("", NamedTextColor.GRAY));
            lore.add(Component.text("Price: " + fmt(l.priceCents()), NamedTextColor.YELLOW));
            lore.add(Component.text("Click to cancel and return item", NamedTextColor.RED));
            lore.add(Component.text("ID: " + l.id().toString().substring(0, 8), NamedTextColor.DARK_GRAY));
            meta.lore(lore);
            icon.setItemMeta(meta);

            inv.setItem(slot++, icon);
        }

        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory topInv = event.getView().getTopInventory();
        InventoryHolder holder = topInv.getHolder();

        // Inventories without one of these holders are left alone, so ordinary chests and other
        // screens are unaffected.
        if (!(holder instanceof StoreMainHolder) && !(holder instanceof StoreMineHolder)) return;

        // Because this runs before any slot check, clicks in the player's own inventory are
        // blocked too while a store screen is open; raw slots from 54 up belong to that bottom
        // inventory.
        event.setCancelled(true); // GUI is buttons only; no taking items
        int raw = event.getRawSlot();

        if (holder instanceof StoreMainHolder main) {
            // Navigation
            if (raw == 45) { // Previous
                // Clamped so Previous on page 0 just reopens page 0.
                openMain(player, Math.max(0, main.page() - 1));
                return;
            }
            if (raw == 53) { // Next
                // No upper bound is checked; stepping past the last listing shows an empty grid.
                openMain(player, main.page() + 1);
                return;
            }
            if (raw == 49) { // List item
                // The price is taken from chat: the first callback runs with the typed text, and
                // the second reopens the current page. prompts.end is called after the listing
                // attempt and before the reply is sent.
                prompts.begin(player, "List item: enter a price like '12.50' (this applies to the stack in your main hand)", input -> {
                    // "12.50" or "$12.50" becomes 1250 cents here; a zero or negative result is
                    // rejected inside listFromHand.
                    long cents = parsePriceCents(input);
                    String err = store.listFromHand(player, cents);
                    prompts.end(player);
                    if (err != null) player.sendMessage(TextUtil.warn(err));
                    else player.sendMessage(TextUtil.ok("Listed on the store."));
                    // Re-open main
                    openMain(player, main.page());
                }, () -> openMain(player, main.page()));
                return;
            }
            if (raw == 50) { // My listings
                openMine(player, 0);
                return;
            }
            if (raw == 48) { // Balance
                player.sendMessage(TextUtil.info("Balance: " + fmt(economy.getBalanceCents(player.getUniqueId()))));
                return;
            }

            // Grid area: purchase the listing shown in the clicked slot
            if (raw >= 0 && raw < 45) {
                // The slot is the listing's index on this page, as the grid fills in order.
                // The page shown is kept in the holder, so the listing bought is the one whose icon
                // was clicked, even if listings changed meanwhile.
                List<StoreService.Listing> listings = main.listings();
                if (raw >= 0 && raw < listings.size()) {
                    StoreService.Listing l = listings.get(raw);
                    // Buying goes by listing id, so if that listing was sold or cancelled after
                    // the screen opened, StoreService reports it instead of selling a different
                    // item.
                    String err = store.buy(player, l.id());
                    if (err != null) player.sendMessage(TextUtil.warn(err));
                    else player.sendMessage(TextUtil.ok("Purchased."));
                    openMain(player, main.page());
                }
            }
            return;
        }

        // Player listings inventory
        if (holder instanceof StoreMineHolder mine) {
            // Grid clicks are handled first here; the bottom-row slots are checked below.
            if (raw >= 0 && raw < 45) {
                // Cancel that listing
                // The same 45 slice of the listings shown, with openMine's clamp of an out-of-range
                // page to the first
                List<StoreService.Listing> all = mine.listings();
                int start = mine.page() * 45;
                if (start >= all.size()) start = 0;
                // Example: on page 1, raw slot 3 maps to index 48 of the full list.
                int idx = start + raw;
                if (idx >= 0 && idx < all.size()) {
                    StoreService.Listing l = all.get(idx);
                    String err = store.cancel(player, l.id());
                    if (err != null) player.sendMessage(TextUtil.warn(err));
                    else player.sendMessage(TextUtil.ok("Listing cancelled."));
                    // Reopens the same page number; openMine falls back to the first page if the
                    // cancel left too few listings for it.
                    openMine(player, mine.page());
                }
                return;
            }
            if (raw == 45) { // Previous
                openMine(player, Math.max(0, mine.page() - 1));
                return;
            }
            if (raw == 53) { // Next
                openMine(player, mine.page() + 1);
                return;
            }
            if (raw == 49) { // Back to main
                // Goes to the first page of the main store, not the page the player came from.
                openMain(player, 0);
                return;
            }
        }
    }

    /** A drag would place items in the store screens as well, so it is cancelled too. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (holder instanceof StoreMainHolder || holder instanceof StoreMineHolder) event.setCancelled(true);
    }

    // ==== Helpers ====

    private static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        meta.lore(loreLines.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        return item;
    }

    private static String fmt(long cents) {
        // Divides by 100.0 for display, so 1250 gives "$12.50" and 5 gives "$0.05".
        return String.format("$%.2f", cents / 100.0);
    }

    /**
     * Strips dollar signs and surrounding spaces, then rounds to whole cents, so "0.1" becomes 10;
     * text that isn't a number makes Double.parseDouble throw NumberFormatException.
     */
    private static long parsePriceCents(String s) {
        String v = s.replace("$","").trim();
        double d = Double.parseDouble(v);
        return Math.round(d * 100);
    }
}
