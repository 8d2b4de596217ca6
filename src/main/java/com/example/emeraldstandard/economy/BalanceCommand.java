/*
 * Players-only command that reads the caller's balance from EconomyService as whole cents and
 * prints it as dollars with two decimals.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BalanceCommand implements CommandExecutor {
    private final EconomyService economy;

    public BalanceCommand(EconomyService economy) {
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        long cents = economy.getBalanceCents(p.getUniqueId());
        // Converts cents to dollars, so 12345 prints as 123.45. This format call passes no Locale,
        // so the decimal separator follows the JVM default locale.
        p.sendMessage(TextUtil.info("Balance: $" + String.format("%.2f", cents / 100.0)));
        return true;
    }
}
