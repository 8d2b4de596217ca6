/*
 * Keeps one home location per player in homes.yml under homes.<uuid>, holding the whole file in
 * memory and rewriting it after each change. The file is loaded once in the constructor. setHome
 * and deleteHome update the in-memory YAML and then call save. All access is synchronized on the
 * service.
 */
package com.example.emeraldstandard.home;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class HomeService {
    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    public HomeService(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized void setHome(UUID player, Location loc) {
        String p = "homes." + player + ".";
        yaml.set(p + "world", loc.getWorld() == null ? null : loc.getWorld().getName());
        yaml.set(p + "x", loc.getX());
        yaml.set(p + "y", loc.getY());
        yaml.set(p + "z", loc.getZ());
        yaml.set(p + "yaw", (double) loc.getYaw());
        yaml.set(p + "pitch", (double) loc.getPitch());
        save();
    }

    public synchronized Location getHome(UUID player) {
        String p = "homes." + player + ".";
        String worldName = yaml.getString(p + "world");
        // A missing or blank world means no home; missing coordinates would read as 0.
        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        // Only loaded worlds resolve, so a home in an unloaded world also reads as absent.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        double x = yaml.getDouble(p + "x");
        double y = yaml.getDouble(p + "y");
        double z = yaml.getDouble(p + "z");
        float yaw = (float) yaml.getDouble(p + "yaw");
        float pitch = (float) yaml.getDouble(p + "pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    public synchronized boolean hasHome(UUID player) {
        // Checks only the world key, so an entry without it counts as no home.
        return yaml.contains("homes." + player + ".world");
    }

    public synchronized boolean deleteHome(UUID player) {
        String p = "homes." + player;
        if (!yaml.contains(p)) {
            return false;
        }
        // Setting null removes the player's whole subtree.
        yaml.set(p, null);
        save();
        return true;
    }

    public synchronized void save() {
        try {
            // Creates the data folder on the first save. An IO failure is logged, and the
            // in-memory change is kept.
            file.getParentFile().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save homes.yml: " + e.getMessage());
        }
    }
}
