// Stand-in for the Paper server API (stubs/, see README.md): an online player with a location, an
// inventory, an open screen and permissions (an op has all, others none); what it is told is printed.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class Player implements CommandSender, OfflinePlayer, HumanEntity, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean op;
    private Location location;
    private InventoryView openView;

    public Player(Server server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public PlayerInventory getInventory() { return inventory; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.getWorld(); }

    public void setOp(boolean op) { this.op = op; }

    /**
     * The permission is ignored, while Paper also grants permissions set on the player or
     * defaulting to true for everyone.
     */
    @Override public boolean hasPermission(String permission) { return op; }

    @Override public void sendMessage(String message) { server.print(name, message); }

    @Override public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * This always succeeds and fires no teleport event, unlike Paper, where a cancelled
     * PlayerTeleportEvent makes it return false.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public void teleportAsync(Location to) { teleport(to); }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        return openView;
    }

    /** The open screen, or null when none is open. */
    public InventoryView getOpenInventory() { return openView; }

    public void closeInventory() {
        if (openView == null) return;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent());
    }
}
