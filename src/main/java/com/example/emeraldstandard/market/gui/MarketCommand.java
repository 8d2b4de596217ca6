/*
 * Handles the market command for players. A first argument of stats opens the stats screen for an
 * item and timeframe, which default to emerald and H1. Any other input, or stats when no stats
 * screen exists, opens the main market screen.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.market.stats.MarketTimeframe;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MarketCommand implements CommandExecutor {

    private final MarketGui gui;
    private final MarketStatsGui statsGui;

    public MarketCommand(MarketGui gui, MarketStatsGui statsGui) {
        this.gui = gui;
        this.statsGui = statsGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders only get a message, since every screen needs a
        // player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // stats [item] [timeframe]
        if (args.length >= 1 && args[0].equalsIgnoreCase("stats")) {
            Material mat = Material.EMERALD;
            MarketTimeframe tf = MarketTimeframe.H1;

            if (args.length >= 2) {
                Material m = Material.matchMaterial(args[1].trim().toUpperCase(Locale.ROOT));
                // Rejects names that match nothing, materials that are not items, and air; the
                // player gets a warning and no screen opens.
                if (m == null || !m.isItem() || m == Material.AIR) {
                    player.sendMessage(TextUtil.warn("Unknown material: " + args[1]));
                    return true;
                }
                mat = m;
            }
            if (args.length >= 3) {
                // H1 is passed as the fallback timeframe for the given name.
                tf = MarketTimeframe.fromName(args[2], MarketTimeframe.H1);
            }

            // With no stats screen, control falls through to the main market screen, so the stats
            // form still opens something.
            if (statsGui != null) {
                statsGui.open(player, mat, tf);
                return true;
            }
        }

        gui.openMain(player);
        return true;
    }
}
