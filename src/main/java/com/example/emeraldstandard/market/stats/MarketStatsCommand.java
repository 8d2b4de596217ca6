package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.gui.MarketCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /marketstats [item] [timeframe], the same as /market stats [item] [timeframe].
 */
public final class MarketStatsCommand implements CommandExecutor, TabCompleter {

    private final MarketCommand market;

    public MarketStatsCommand(MarketStatsGui gui) {
        // Only the stats branch of the market command is reached, so no market list is needed.
        this.market = new MarketCommand(null, gui);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Prepends "stats" so the arguments line up with /market stats. For example, "/marketstats
        // diamond" becomes ["stats", "diamond"], and no arguments give ["stats"].
        String[] statsArgs = new String[args.length + 1];
        statsArgs[0] = "stats";
        System.arraycopy(args, 0, statsArgs, 1, args.length);
        return market.onCommand(sender, command, label, statsArgs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Item names first, then timeframe labels, each filtered by what has been typed.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // The first argument offers every item material except AIR, in lower case, whose name
        // starts with what was typed.
        if (args.length == 1) {
            return Arrays.stream(Material.values())
                    .filter(m -> m.isItem() && m != Material.AIR)
                    .map(m -> m.name().toLowerCase(Locale.ROOT))
                    .filter(n -> n.startsWith(typed))
                    .toList();
        }
        // The second argument offers the timeframe labels. Matching is case-sensitive against the
        // label as stored.
        if (args.length == 2) {
            return Arrays.stream(MarketTimeframe.values())
                    .map(t -> t.label)
                    .filter(l -> l.startsWith(typed))
                    .toList();
        }
        // The third and later arguments get no suggestions.
        return List.of();
    }
}
