/*
 * For a player sender, opens page 0 of the StoreGui passed to the constructor; any other sender
 * gets a "Players only." reply instead.
 */
package com.example.emeraldstandard.store;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the first page of the player store.
 */
public final class StoreCommand implements CommandExecutor {
    private final StoreGui gui;

    public StoreCommand(StoreGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            // Returning true even on refusal stops Bukkit from also printing the command's usage
            // text.
            return true;
        }
        gui.openMain(player, 0);
        return true;
    }
}
