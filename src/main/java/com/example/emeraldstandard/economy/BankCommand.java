/*
 * Handles the players-only /bank command. Its two subcommands, deposit and withdraw, each split
 * into emerald and paper-money forms, and all balance changes are made by EconomyService. Missing
 * or unknown arguments fall back to sendHelp, which also shows the current emerald rate and where
 * that rate comes from. Note denominations come from MoneyItem.NOTE_DENOMS_DOLLARS, which is used
 * for validation, help text and tab completion alike.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BankCommand implements CommandExecutor, TabCompleter {
    private final EconomyService economy;
    /**
     * Blocks only emerald withdrawals. Note withdrawals and all deposits do not depend on this
     * flag.
     */
    private final boolean allowWithdrawEmeralds;

    public BankCommand(EconomyService economy, boolean allowWithdrawEmeralds) {
        this.economy = economy;
        this.allowWithdrawEmeralds = allowWithdrawEmeralds;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // The subcommand and its target word are lowercased, so "Deposit" and "deposit" match the
        // same branch.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "deposit" -> {
                if (args.length < 2) {
                    sendHelp(player);
                    return true;
                }
                String what = args[1].toLowerCase();
                // Depositing notes takes no amount. The economy returns the cents credited, and a
                // result of 0 or less is reported as having nothing to deposit.
                if (what.equals("notes")) {
                    long cents = economy.depositNotes(player);
                    if (cents <= 0) {
                        player.sendMessage(TextUtil.warn("You have no banknotes to deposit."));
                    } else {
                        player.sendMessage(TextUtil.ok("Deposited " + String.format(Locale.ROOT, "$%.2f", cents / 100.0) + "."));
                    }
                    return true;
                }
                if (!(what.equals("emeralds") || what.equals("emerald"))) {
                    sendHelp(player);
                    return true;
                }
                // If no amount is given, it defaults to "all". The player's emerald count is the
                // cap. For example, with 10 emeralds, "25" becomes 10, while "-3" or "abc" become
                // 0, and a result of 0 or less from depositEmeralds produces the "No emeralds
                // deposited" warning.
                int amount = parseAmount(args.length >= 3 ? args[2] : "all", countEmeralds(player));
                long cents = economy.depositEmeralds(player, amount);
                if (cents <= 0) {
                    player.sendMessage(TextUtil.warn("No emeralds deposited."));
                } else {
                    // Dollar amounts here use Locale.ROOT, so the decimal separator is always a
                    // point.
                    player.sendMessage(TextUtil.ok("Deposited " + String.format(Locale.ROOT, "$%.2f", cents / 100.0) + " worth of emeralds at current rate."));
                }
                return true;
            }
            case "withdraw" -> {
                if (args.length < 2) {
                    sendHelp(player);
                    return true;
                }
                String what = args[1].toLowerCase();
                if (what.equals("emeralds") || what.equals("emerald")) {
                    // The disabled check runs before the amount is required or parsed, so the
                    // disabled message appears even with no amount given.
                    if (!allowWithdrawEmeralds) {
                        player.sendMessage(TextUtil.warn("Emerald withdrawals are disabled."));
                        return true;
                    }
                    if (args.length < 3) {
                        player.sendMessage(TextUtil.warn("Usage: /bank withdraw emeralds <amount>"));
                        return true;
                    }
                    int amount;
                    try {
                        // Unlike deposits, this amount is not clamped. The parsed value is passed
                        // to withdrawEmeralds unchanged, and any result of 0 or less is shown as
                        // insufficient balance.
                        amount = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        player.sendMessage(TextUtil.warn("Amount must be a number."));
                        return true;
                    }
                    int given = economy.withdrawEmeralds(player, amount);
                    if (given <= 0) {
                        player.sendMessage(TextUtil.warn("Not enough balance."));
                    } else {
                        player.sendMessage(TextUtil.ok("Withdrew " + given + " emerald(s)."));
                    }
                    return true;
                }
                // Withdrawing uses the singular "note" while depositing uses "notes", and tab
                // completion offers the same spellings.
                if (what.equals("note")) {
                    if (args.length < 3) {
                        player.sendMessage(TextUtil.warn("Usage: /bank withdraw note <denomination>"));
                        return true;
                    }
                    int denom;
                    try {
                        denom = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        player.sendMessage(TextUtil.warn("Denomination must be a number."));
                        return true;
                    }
                    // The denomination must match one of the allowed values before the economy is
                    // called. An unlisted number such as 7 is rejected with the allowed list.
                    if (!isValidDenom(denom)) {
                        player.sendMessage(TextUtil.warn("Invalid denom. Allowed: " + Arrays.toString(MoneyItem.NOTE_DENOMS_DOLLARS)));
                        return true;
                    }
                    // A false result from withdrawNote is always reported as insufficient balance.
                    if (!economy.withdrawNote(player, denom)) {
                        player.sendMessage(TextUtil.warn("Not enough balance."));
                        return true;
                    }
                    player.sendMessage(TextUtil.ok("Withdrew a $" + denom + " note."));
                    return true;
                }
                sendHelp(player);
                return true;
            }
            default -> {
                sendHelp(player);
                return true;
            }
        }
    }

    private void sendHelp(Player player) {
        player.sendMessage(TextUtil.info("Bank commands:"));
        player.sendMessage(TextUtil.info("/bank deposit emeralds [amount|all]"));
        player.sendMessage(TextUtil.info("/bank deposit notes"));
        player.sendMessage(TextUtil.info("/bank withdraw emeralds <amount>"));
        player.sendMessage(TextUtil.info("/bank withdraw note <" + Arrays.toString(MoneyItem.NOTE_DENOMS_DOLLARS) + ">"));
        // The help text asks the economy for the live emerald price in cents and prints it in
        // dollars.
        player.sendMessage(TextUtil.info("Current rate: 1 emerald = " + String.format(Locale.ROOT, "$%.2f", economy.emeraldPriceCents() / 100.0) + "."));
        player.sendMessage(TextUtil.info("Backing/source: " + economy.emeraldRateDescription()));
    }

    private static int countEmeralds(Player p) {
        // Adds up the stack sizes across every inventory slot holding emeralds. For example,
        // stacks of 64 and 5 give 69.
        return p.getInventory().all(Material.EMERALD).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    // "all" yields max; numbers are clamped to [0, max]; anything else yields 0.
    private static int parseAmount(String arg, int max) {
        if (arg.equalsIgnoreCase("all")) return max;
        try {
            int v = Integer.parseInt(arg);
            return Math.max(0, Math.min(v, max));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isValidDenom(int d) {
        // Checks each allowed denomination in turn and returns true on the first exact match.
        for (int v : MoneyItem.NOTE_DENOMS_DOLLARS) if (v == d) return true;
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each list is returned whole, without filtering by any partial text already typed.
        if (args.length == 1) return List.of("deposit", "withdraw");
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("deposit")) return List.of("emeralds", "notes");
            if (args[0].equalsIgnoreCase("withdraw")) return List.of("emeralds", "note");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("withdraw") && args[1].equalsIgnoreCase("note")) {
            // The allowed denominations are turned into strings so they can be offered as
            // completions for the third argument.
            return Arrays.stream(MoneyItem.NOTE_DENOMS_DOLLARS).mapToObj(String::valueOf).toList();
        }
        return List.of();
    }
}
