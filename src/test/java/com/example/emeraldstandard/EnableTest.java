/*
 * Checks start-up and shutdown: the default config.yml with its version and defaults, the three
 * SQLite databases, and an executor for every command in plugin.yml. On close the plugin is
 * disabled, homes.yml exists and a log line is written. When economy.db cannot be opened, enabling
 * fails: the plugin stays disabled and commands answer that it is disabled.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class EnableTest {
    @TempDir File dir;

    @Test
    void enablesWithConfigDatabasesAndCommandsThenDisables() throws Exception {
        TestServer s = new TestServer(dir);
        File data = s.dataFolder();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(4, config.getInt("configVersion"));
        assertEquals(25, config.getInt("economy.emeraldPriceDollars"));
        assertEquals(25.0, config.getDouble("economy.backing.basket.components.USD"));
        // The default of -1 makes a missing key fail the check instead of reading as 0.
        assertEquals(0.0, config.getDouble("market.fees.categories.REDSTONE.listingFeeDollars", -1));
        assertNotNull(config.getConfigurationSection("market.fees.items"));
        assertEquals(0.2, config.getDouble("difficulty.weights.hard"));
        // Likewise the -1 default shows that a listing expiry of 0 is really present in the file.
        assertEquals(0, config.getInt("store.listingExpiryDays", -1));
        for (String db : List.of("economy.db", "market.db", "store.db")) {
            assertTrue(new File(data, db).isFile(), db);
        }

        Map<String, Object> pluginYml;
        // Reads the plugin.yml on the test classpath to get the declared command names.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            pluginYml = new Yaml().load(in);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> commands = (Map<String, Object>) pluginYml.get("commands");
        // 11 commands are declared, and each must have an executor bound once the plugin is
        // enabled.
        assertEquals(11, commands.size());
        for (String name : commands.keySet()) {
            assertNotNull(s.plugin.getCommand(name).getExecutor(), name);
        }

        Player alice = s.join("alice");
        assertEquals("$0.00", s.balance(alice));

        // Closing the server disables the plugin, which writes homes.yml and logs its shutdown
        // line.
        s.close();
        assertFalse(s.plugin.isEnabled());
        assertTrue(new File(data, "homes.yml").isFile());
        assertTrue(s.lines.contains("[EmeraldStandard] INFO EmeraldStandard disabled."));
    }

    @Test
    void storageFailureDisablesThePlugin() throws Exception {
        // A folder where economy.db should be makes the database unusable.
        assertTrue(new File(dir, "plugins/EmeraldStandard/economy.db").mkdirs());
        TestServer s = new TestServer(dir);

        // The database error leaves the plugin disabled and is logged.
        assertFalse(s.plugin.isEnabled());
        assertTrue(s.lines.stream().anyMatch(l -> l.contains("Failed to init database")));
        Player alice = s.join("alice");
        // Commands still answer while the plugin is disabled, saying so.
        assertTrue(s.type(alice, "/balance").getFirst().contains("is disabled"));
    }
}
