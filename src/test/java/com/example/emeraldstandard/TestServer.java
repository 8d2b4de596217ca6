package com.example.emeraldstandard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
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
        // A null config leaves any config.yml already on disk, so a restart without one keeps the
        // earlier settings.
        if (config != null) {
            // Files.writeString does not create parent folders.
            dataFolder().mkdirs();
            Files.writeString(new File(dataFolder(), "config.yml").toPath(), config);
        }
        start();
    }

    TestServer(File folder) throws Exception {
        this(folder, null);
    }

    private void start() throws Exception {
        // Every line the server prints is appended to lines.
        server = new Server(folder, lines::add);
        plugin = server.load();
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
        // One tick lets work the action scheduled run and print too.
        server.tick();
        // Copied because subList is a view of lines, which later actions keep growing.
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

    /**
     * Opens the market screen of the first item whose name holds search, clicks a button of it (11
     * instant buy, 15 instant sell, 20 buy order, 24 sell order) and answers the prompt.
     */
    List<String> trade(Player p, String search, int button, String answer) {
        // Expects the searched item in slot 0 of the filtered list.
        type(p, "/market");
        click(p, 48);
        say(p, search);
        click(p, 0);
        click(p, button);
        return say(p, answer);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** A slot of the player's open screen as the console shows it (name and lore), or null. */
    static String slot(Player p, int slot) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? null : item.toString();
    }

    static String plain(ItemStack item) {
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    static String title(Player p) {
        return PlainTextComponentSerializer.plainText().serialize(p.getOpenInventory().getTopInventory().getTitle());
    }

    /** The balance as /balance prints it. */
    String balance(Player p) {
        // getFirst fails when /balance printed nothing.
        return type(p, "/balance").getFirst().replace("[" + p.getName() + "] [ES] Balance: ", "");
    }

    static int count(Player p, Material m) {
        return p.getInventory().all(m).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /** Runs SQL on a database of the data folder: an update's count, or a query's first number. */
    long sql(String db, String sql, Object... args) throws SQLException {
        // A fresh connection per call, so it also works while the server is stopped.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), db));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            // execute is false for an update, true for a query.
            if (!ps.execute()) return ps.getUpdateCount();
            try (ResultSet rs = ps.getResultSet()) {
                // -1 when the query returns no row.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** Stores one price point an hour for the material, the newest an hour ago, while the server is stopped. */
    void seedHourly(String material, long... cents) throws SQLException {
        long hour = 3_600_000L;
        // Rounded down to the hour: at 10:42 with three points they land at 07:00, 08:00 and
        // 09:00.
        long now = System.currentTimeMillis() / hour * hour;
        for (int i = 0; i < cents.length; i++) {
            sql("market.db", "INSERT INTO price_history(material,bucket_ms,price_cents,volume) VALUES(?,?,?,0)",
                    material, now - (cents.length - i) * hour, cents[i]);
        }
    }

    @Override
    public void close() throws IOException {
        server.stop();
    }
}
