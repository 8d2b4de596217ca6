// Stand-in for the Paper server API (stubs/, see README.md): settings kept in a file, with defaults
// that copyDefaults writes into the values.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Map<String, Object> values) {
        super(values, new ConfigurationSection(new LinkedHashMap<>(), null));
    }

    public void addDefault(String path, Object value) { defaults.set(path, value); }

    public Options options() { return new Options(); }

    public abstract void save(File file) throws IOException;

    public final class Options {
        /** With true, every default path missing from the values is copied into them. */
        public Options copyDefaults(boolean copy) {
            // Copies once, at this call, while Bukkit's flag also covers defaults added later.
            if (copy) {
                for (String path : defaults.getKeys(true)) {
                    Object def = defaults.get(path);
                    if (def instanceof Map<?, ?> section && !section.isEmpty()) continue;
                    if (get(path, null) == null) set(path, def instanceof Map ? Map.of() : def);
                }
            }
            return this;
        }
    }
}
