/*
 * Answers the credit score command for players only. It takes a fixed score from
 * getPlaceholderScore, maps it to a tier name and a colour using matching thresholds, and sends
 * three lines of output. Other senders get a plain-text refusal.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CreditScoreCommand implements CommandExecutor {

    // Fixed score until a real scoring source exists.
    public static int getPlaceholderScore(Player player) {
        return 400;
    }

    /**
     * The thresholds are checked from highest to lowest, so the first one the score meets wins.
     * The fixed score 400 gives "Bad". Both the 200 check and the final return yield "Terrible",
     * so any score below 400 is "Terrible".
     */
    public static String tierName(int score) {
        if (score >= 1000) return "Great";
        if (score >= 800) return "Good";
        if (score >= 600) return "Okay";
        if (score >= 400) return "Bad";
        if (score >= 200) return "Terrible";
        return "Terrible";
    }

    /**
     * Uses the same thresholds as tierName, except that every score below 400 shares RED. The
     * fixed score 400 is shown in GOLD.
     */
    public static NamedTextColor tierColor(int score) {
        if (score >= 1000) return NamedTextColor.GREEN;
        if (score >= 800) return NamedTextColor.DARK_GREEN;
        if (score >= 600) return NamedTextColor.YELLOW;
        if (score >= 400) return NamedTextColor.GOLD;
        return NamedTextColor.RED;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        int score = getPlaceholderScore(p);
        String tier = tierName(score);

        p.sendMessage(TextUtil.info("Credit score (placeholder feature):"));
        p.sendMessage(Component.text("Score: ", NamedTextColor.GRAY)
                .append(Component.text(score, tierColor(score)))
                .append(Component.text(" (" + tier + ")", tierColor(score))));
        // The range text is a literal string, so changing the thresholds above does not change
        // what this line shows.
        p.sendMessage(Component.text("Ranges: 200-399 Terrible, 400-599 Bad, 600-799 Okay, 800-999 Good, 1000+ Great", NamedTextColor.DARK_GRAY));

        return true;
    }
}
