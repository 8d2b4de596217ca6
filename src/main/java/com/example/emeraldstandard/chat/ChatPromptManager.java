/*
 * Holds at most one pending prompt per player UUID and turns that player's next chat messages into
 * input instead of public chat. A prompt is registered with begin and removed by end, by cancel,
 * by typing "cancel" or by quitting. The chat event may arrive off the main thread, so the map is
 * concurrent and the callbacks are run on the server thread.
 */
package com.example.emeraldstandard.chat;

import com.example.emeraldstandard.util.TextUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Captures the next chat message from a player as prompt input.
 */
public final class ChatPromptManager implements Listener {

    /**
     * The pair of callbacks for one prompt: onInput receives the trimmed plain text, and onCancel
     * runs when the prompt is aborted.
     */
    public record Prompt(Consumer<String> onInput, Runnable onCancel) {}

    private final Plugin plugin;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void begin(Player player, String instruction, Consumer<String> onInput, Runnable onCancel) {
        // Any existing prompt for the player is replaced without its onCancel being run.
        prompts.put(player.getUniqueId(), new Prompt(onInput, onCancel));
        player.sendMessage(TextUtil.info(instruction));
        player.sendMessage(TextUtil.info("Type 'cancel' to abort."));
    }

    public boolean isPrompting(Player player) {
        return prompts.containsKey(player.getUniqueId());
    }

    /**
     * This removes the prompt silently; cancel below also runs onCancel and swallows any exception
     * it throws.
     */
    public void end(Player player) {
        prompts.remove(player.getUniqueId());
    }

    public void cancel(Player player) {
        Prompt p = prompts.remove(player.getUniqueId());
        if (p != null) {
            try { p.onCancel().run(); } catch (Exception ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = prompts.get(player.getUniqueId());
        if (prompt == null) return;

        // The message is cancelled so prompt input is never broadcast to other players.
        event.setCancelled(true);

        Component msg = event.message();
        String plain = PlainTextComponentSerializer.plainText().serialize(msg).trim();

        Runnable handle = () -> {
            // The prompt is looked up again when the task runs, because it may have ended or been
            // replaced since the event fired; the newest prompt is the one that gets used.
            Prompt current = prompts.get(player.getUniqueId());
            if (current == null) return;

            if (plain.equalsIgnoreCase("cancel")) {
                prompts.remove(player.getUniqueId());
                try { current.onCancel().run(); } catch (Exception ignored) {}
                player.sendMessage(TextUtil.info("Cancelled."));
                return;
            }

            // The prompt is not removed on input, so it stays active until onInput calls end or
            // begin replaces it; if onInput throws, the player sees a warning and can type again.
            try {
                current.onInput().accept(plain);
            } catch (Exception ex) {
                player.sendMessage(TextUtil.warn("Invalid input."));
            }
        };

        // Asynchronous chat is moved to the main thread with runTask, so callbacks can use the
        // Bukkit API.
        if (event.isAsynchronous()) {
            Bukkit.getScheduler().runTask(plugin, handle);
        } else {
            handle.run();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting drops the prompt without running onCancel.
        prompts.remove(event.getPlayer().getUniqueId());
    }
}
