// The stand-in server's console (stubs/, see README.md): it makes the server in the folder given as
// its argument (default target/server), enables the plug-in, then reads one line at a time from
// standard input and runs a server tick after each. Every message is printed as "[NAME] text".
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public final class Console {
    private final Server server;

    private Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "target/server"), System.out::println);
        server.load();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line.strip());
            try {
                // The line keeps its trailing space, which starts a new argument for "tab".
                console.run(line.strip().split("\\s+"), line.stripLeading());
            } catch (Exception e) {
                server.print("server", "could not run that line: " + e);
            }
            server.tick();
        }
        server.stop();
    }

    private void run(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "console" -> server.dispatch(server.getConsoleSender(), line.substring(line.indexOf('/')));
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(w[1]); i++) server.tick();
            }
            // Unlike Paper, whose server ticks about twenty times a second on its own, time here
            // moves only through server.tick(), so a wait passes wall-clock time but no ticks
            // beyond the one that follows every line.
            case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            default -> {
                Player p = w[0].equals("tab") ? player(w[1]) : w.length > 1 && w[1].startsWith("/") ? player(w[0]) : player(w[1]);
                if (p != null) run(p, w, line);
            }
        }
    }

    private void run(Player p, String[] w, String line) throws Exception {
        switch (w[0]) {
            case "quit" -> server.quit(p);
            case "op" -> p.setOp(true);
            case "give" -> p.getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3])))
                    .values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
            case "enchant" -> {
                ItemStack held = p.getInventory().getItemInMainHand();
                ItemMeta meta = held.getItemMeta();
                meta.addEnchant(Enchantment.valueOf(w[2].toUpperCase(Locale.ROOT)), Integer.parseInt(w[3]), true);
                held.setItemMeta(meta);
            }
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "move" -> {
                World world = w.length > 5 ? server.getOrCreateWorld(w[5]) : p.getWorld();
                p.teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            }
            case "where" -> server.print("server", p.getName() + " is at " + p.getLocation());
            case "tab" -> server.print("server", "completions: " + server.tabComplete(p, line.substring(line.indexOf('/'))));
            case "say" -> server.chat(p, w.length > 2 ? line.split("\\s+", 3)[2] : "");
            case "click" -> server.click(p, Integer.parseInt(w[2]));
            case "show" -> {
                if (p.getOpenInventory() == null) server.print("server", p.getName() + " has no open screen");
                else show(p.getOpenInventory().getTopInventory());
            }
            case "inv" -> {
                show(p.getInventory());
                server.print("server", "held slot " + p.getInventory().getHeldItemSlot());
            }
            case "map" -> map(p, new File(w[2]));
            default -> server.dispatch(p, line.substring(line.indexOf('/')));
        }
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) server.print("server", name + " is not online");
        return p;
    }

    private void show(Inventory inv) {
        server.print("server", inv.getTitle() == null ? "inventory" : PlainTextComponentSerializer.plainText().serialize(inv.getTitle()));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) != null) server.print("server", "  " + slot + ": " + inv.getItem(slot));
        }
    }

    /** Renders the held map and writes it as a PNG. */
    private void map(Player p, File file) throws Exception {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (!(held.getItemMeta() instanceof MapMeta meta) || meta.getMapView() == null) {
            server.print("server", p.getName() + " holds no map");
            return;
        }
        MapView view = meta.getMapView();
        MapCanvas canvas = view.render(p);
        BufferedImage image = new BufferedImage(MapCanvas.SIZE, MapCanvas.SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < MapCanvas.SIZE; y++) {
            for (int x = 0; x < MapCanvas.SIZE; x++) {
                Color c = canvas.getPixelColor(x, y);
                image.setRGB(x, y, c == null ? 0 : c.getRGB());
            }
        }
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        server.print("server", "map " + view.getId() + " written to " + file);
    }
}
