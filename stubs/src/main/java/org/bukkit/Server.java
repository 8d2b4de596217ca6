// Stand-in for the Paper server (stubs/, see README.md): it loads the plug-in that plugin.yml names
// from <folder>/plugins/<name>, keeps the worlds, the players, the scheduler and the events, and
// prints every message as "[NAME] plain text". It is a plain stand-in, not a game server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {}

    private final File folder;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private int nextMapId;

    /** A server in the folder; every printed line goes to out. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        getOrCreateWorld("world");
        Bukkit.setServer(this);
    }

    public void print(String who, String text) { out.accept("[" + who + "] " + text); }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml on the class path");
            yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((cmd, props) -> {
            Map<String, Object> p = props == null ? Map.of() : props;
            Object aliases = p.get("aliases");
            commands.put(cmd.toLowerCase(Locale.ROOT), new PluginCommand(cmd, (String) p.get("usage"),
                    aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of()));
        });
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(folder, "plugins"), name), commands, logger(name));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { print(name, r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Disables the plug-in. */
    public void stop() {
        if (plugin != null) pluginManager.disablePlugin(plugin);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public void tick() { scheduler.tick(); }

    // ---- Worlds ----

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World getWorld(String name) { return worlds.get(name); }

    public World getOrCreateWorld(String name) { return worlds.computeIfAbsent(name, n -> new World(this, n)); }

    public MapView createMap(World world) { return new MapView(nextMapId++); }

    // ---- Players ----

    /** The player joins in world "world" at 0 64 0; an offline-mode id follows from the name. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player p = new Player(this, name, id, new Location(getWorld("world"), 0, 64, 0));
        online.put(id, p);
        seen.put(id, name);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(UUID id) { return online.get(id); }

    /** An online player by name, ignoring case. */
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        return p != null ? p : new Offline(id, seen.get(id));
    }

    /**
     * Every online player gets it here, while Paper sends it only to holders of
     * bukkit.broadcast.user.
     */
    public int broadcast(Component message) {
        online.values().forEach(p -> p.sendMessage(message));
        print("broadcast", PlainTextComponentSerializer.plainText().serialize(message));
        return online.size();
    }

    // ---- What players do ----

    /** Runs "/label args..." for the sender; an unknown command is refused. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand cmd = command(parts[0]);
        if (cmd == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot run /" + parts[0] + ": " + plugin.getName() + " is disabled.");
            return false;
        }
        return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The completions of the last argument of "/label args..."; a trailing space starts a new one. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^\\s*/", "").split(" ", -1);
        PluginCommand cmd = command(parts[0]);
        if (cmd == null || parts.length < 2) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        for (PluginCommand c : commands.values()) {
            if (c.getName().equalsIgnoreCase(l) || c.getAliases().contains(l)) return c;
        }
        return null;
    }

    /** The line goes through AsyncChatEvent; one nobody cancels is broadcast. */
    public void chat(Player p, String text) {
        AsyncChatEvent event = new AsyncChatEvent(true, p, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) broadcast(Component.text("<" + p.getName() + "> " + text));
    }

    /**
     * A click on a raw slot of the open screen. Raw slots past the top are the player's own: 27 main
     * slots (9-35), then the hotbar (0-8).
     */
    public void click(Player p, int rawSlot) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            print("server", p.getName() + " has no open screen");
            return;
        }
        Inventory top = view.getTopInventory();
        int own = rawSlot - top.getSize();
        ItemStack current = own < 0 ? top.getItem(rawSlot) : p.getInventory().getItem(own < 27 ? own + 9 : own - 27);
        pluginManager.callEvent(new InventoryClickEvent(view, rawSlot, current));
    }

    /**
     * The player drags the stack on the cursor across raw slots of the open screen, numbered as for
     * click; each slot gets an equal share unless the drag is cancelled.
     */
    public void drag(Player p, ItemStack cursor, int... rawSlots) {
        InventoryView view = p.getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(view);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        Inventory top = view.getTopInventory();
        for (int raw : rawSlots) {
            ItemStack share = cursor.clone();
            // Integer split: 10 over 3 slots gives 3 each, and the spare 1 is placed nowhere,
            // unlike the game, which leaves it on the cursor.
            share.setAmount(cursor.getAmount() / rawSlots.length);
            int own = raw - top.getSize();
            if (own < 0) top.setItem(raw, share);
            else p.getInventory().setItem(own < 27 ? own + 9 : own - 27, share);
        }
    }
}
