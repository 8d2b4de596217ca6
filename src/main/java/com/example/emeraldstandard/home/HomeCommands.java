/*
 * Handles /sethome and /home for players, storing the current location through HomeService and
 * teleporting back to it.
 */
package com.example.emeraldstandard.home;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HomeCommands implements CommandExecutor {
    private final HomeService homes;

    public HomeCommands(HomeService homes) {
        this.homes = homes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks have no location to save or teleport to, so only players are
        // accepted.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // Switches on the registered command name rather than the typed label, so aliases reach
        // the same case.
        String cmd = command.getName().toLowerCase();
        switch (cmd) {
            case "sethome" -> {
                Location loc = player.getLocation();
                homes.setHome(player.getUniqueId(), loc);
                player.sendMessage(TextUtil.ok("Home set at your current location."));
                return true;
            }
            case "home" -> {
                // getHome returns null both when nothing is stored and when the stored world is
                // not loaded, so either case shows this message.
                Location home = homes.getHome(player.getUniqueId());
                if (home == null) {
                    player.sendMessage(TextUtil.warn("You do not have a home set. Use /sethome."));
                    return true;
                }

                if (home.getWorld() == null) {
                    player.sendMessage(TextUtil.warn("Your home world is unavailable."));
                    return true;
                }

                player.teleport(home);
                player.sendMessage(TextUtil.ok("Teleported home."));
                return true;
            }
            // Returning false makes Bukkit show the command's usage text.
            default -> {
                return false;
            }
        }
    }
}
