package com.example.emeraldstandard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server in a folder of the test's, with the plug-in enabled from plugin.yml; every
 * printed line is kept.
 */
final class TestServer implements AutoCloseable {
    final File folder;
    final List<String> lines = new ArrayList<>();
    Server server;
    JavaPlugin plugin;

    /** config is written to the data folder's config.yml before the start, when not null. */
    TestServer(File folder, String config) throws Exception {
        this.folder = folder;
        if (config != null) {
            dataFolder().mkdirs();
            Files.writeString(new File(dataFolder(), "config.yml").toPath(), config);
        }
        start();
    }

    TestServer(File folder) throws Exception {
        this(folder, null);
    }

    private void start() throws Exception {
        server = new Server(folder, lines::add);
        plugin = server.load();
    }

    /** Stops the server and starts a new one in the same folder. */
    void restart() throws Exception {
        server.stop();
        start();
    }

    File dataFolder() {
        return new File(folder, "plugins/EmeraldStandard");
    }

    Player join(String name) {
        return server.join(name);
    }

    /** What was printed while the action and one tick after it ran. */
    private List<String> during(Runnable action) {
        int from = lines.size();
        action.run();
        server.tick();
        return List.copyOf(lines.subList(from, lines.size()));
    }

    List<String> type(CommandSender sender, String command) {
        return during(() -> server.dispatch(sender, command));
    }

    List<String> say(Player p, String text) {
        return during(() -> server.chat(p, text));
    }

    List<String> click(Player p, int rawSlot) {
        return during(() -> server.click(p, rawSlot));
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The plain name of a slot of the player's open screen, or null. */
    String slotName(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? null : plain(item);
    }

    static String plain(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    String title(Player p) {
        return PlainTextComponentSerializer.plainText().serialize(p.getOpenInventory().getTopInventory().getTitle());
    }

    /** The balance as /balance prints it. */
    String balance(Player p) {
        return type(p, "/balance").getFirst().replace("[" + p.getName() + "] [ES] Balance: ", "");
    }

    static int count(Player p, org.bukkit.Material m) {
        return p.getInventory().all(m).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    @Override
    public void close() throws IOException {
        server.stop();
    }
}
