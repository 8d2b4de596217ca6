/*
 * Handles the /tpa, /tpaccept and /tpdeny player commands and their tab completion, and keeps no
 * request state of its own. /tpa checks the target and records a request in the shared TpaManager.
 * /tpaccept and /tpdeny first work out which requester is meant, then ask the manager to consume
 * the request, and act only if that succeeds. An accepted request teleports the requester to the
 * accepting player's current location.
 */
package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class TpaCommands implements CommandExecutor, TabCompleter {

    /**
     * Holds the pending requests and their expiry; these commands only record, read and consume
     * requests through it.
     */
    private final TpaManager tpa;

    public TpaCommands(TpaManager tpa) {
        this.tpa = tpa;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command-block senders are turned away with true, so Bukkit prints no usage
        // line for them.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // Dispatch goes by the registered command name, not the typed label, so aliases reach the
        // same branch. Returning false makes Bukkit show the command's usage text.
        switch (command.getName().toLowerCase()) {
            case "tpa" -> {
                // Exactly one argument, the target's name, is accepted; any other count falls back
                // to the usage text.
                if (args.length != 1) return false;
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    player.sendMessage(TextUtil.warn("That player is not online."));
                    return true;
                }
                // Comparing UUIDs rather than typed names keeps the self check correct whatever
                // letter case was used.
                if (target.getUniqueId().equals(player.getUniqueId())) {
                    player.sendMessage(TextUtil.warn("You can't tpa to yourself."));
                    return true;
                }
                // A repeat request to the same target replaces the earlier one and restarts its
                // timeout.
                tpa.request(player, target);
                player.sendMessage(TextUtil.ok("TPA request sent to " + target.getName() + "."));
                target.sendMessage(TextUtil.info(player.getName() + " wants to teleport to you. Use /tpaccept " + player.getName() + " or /tpdeny " + player.getName() + "."));
                return true;
            }
            case "tpaccept" -> {
                // resolveRequester has already messaged the player whenever it returns null, so
                // only the return is left to do here.
                Player requester = resolveRequester(player, args);
                if (requester == null) return true;
                // accept fails when there is no request or it has expired; in both cases nobody is
                // teleported.
                if (!tpa.accept(player, requester)) {
                    player.sendMessage(TextUtil.warn("No pending request from that player."));
                    return true;
                }
                player.sendMessage(TextUtil.ok("Accepted teleport request from " + requester.getName() + "."));
                requester.sendMessage(TextUtil.ok(player.getName() + " accepted. Teleporting..."));
                // The requester moves to where the accepting player stands now, not where they
                // stood when asked, and both messages go out before the move starts.
                requester.teleportAsync(player.getLocation());
                return true;
            }
            case "tpdeny" -> {
                Player requester = resolveRequester(player, args);
                if (requester == null) return true;
                if (!tpa.deny(player, requester)) {
                    player.sendMessage(TextUtil.warn("No pending request from that player."));
                    return true;
                }
                player.sendMessage(TextUtil.info("Denied teleport request from " + requester.getName() + "."));
                requester.sendMessage(TextUtil.warn(player.getName() + " denied your teleport request."));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Finds the requester for /tpaccept and /tpdeny, and sends the player a message on every null
     * return. Given a name, it only looks that player up and leaves the pending check to accept or
     * deny. With no name, it uses the single pending request. Two or more arguments get a usage
     * hint. For example, with pending requests from two players, a bare /tpaccept asks for a name.
     */
    private Player resolveRequester(Player target, String[] args) {
        if (args.length == 1) {
            Player p = Bukkit.getPlayerExact(args[0]);
            if (p == null) target.sendMessage(TextUtil.warn("That player is not online."));
            return p;
        }

        if (args.length == 0) {
            List<UUID> pending = tpa.pendingRequesters(target);
            if (pending.isEmpty()) {
                target.sendMessage(TextUtil.warn("You have no pending teleport requests."));
                return null;
            }
            if (pending.size() > 1) {
                target.sendMessage(TextUtil.warn("You have multiple pending requests. Use /tpaccept <player>."));
                return null;
            }
            // The lookup uses a UUID because the pending list stores requesters by id, and the
            // requester may have logged out since asking.
            Player p = Bukkit.getPlayer(pending.getFirst());
            if (p == null) {
                target.sendMessage(TextUtil.warn("That player is no longer online."));
                return null;
            }
            return p;
        }

        target.sendMessage(TextUtil.warn("Usage: /tpaccept [player] or /tpdeny [player]"));
        return null;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-players get no suggestions, matching how onCommand turns them away.
        if (!(sender instanceof Player player)) return List.of();

        if (command.getName().equalsIgnoreCase("tpa")) {
            if (args.length == 1) {
                // Suggests online names that start with the typed text, ignoring case, so "st"
                // offers "Steve"; at most 20 are returned.
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                        .limit(20)
                        .toList();
            }
            return List.of();
        }

        if (command.getName().equalsIgnoreCase("tpaccept") || command.getName().equalsIgnoreCase("tpdeny")) {
            // Only the first argument is completed, using the player's unexpired pending
            // requesters who are still online.
            if (args.length != 1) return List.of();
            List<UUID> pending = tpa.pendingRequesters(player);
            List<String> names = new ArrayList<>();
            for (UUID id : pending) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) names.add(p.getName());
            }
            return names.stream().filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase())).toList();
        }

        return List.of();
    }
}
