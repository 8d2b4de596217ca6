// Stand-in for the Paper server API (stubs/, see README.md): settings over nested maps, read and
// written by dotted paths; a missing value falls back to the defaults at the same path.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Bukkit, where this is an interface, the stub is a class over plain nested maps. Its path
 * separator is fixed at "." and an empty path does not give the section itself.
 */
public class ConfigurationSection {
    protected final Map<String, Object> values;
    protected final ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    /** The value at the path, else the default at the path, else null. */
    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    @SuppressWarnings("unchecked")
    public Object get(String path, Object def) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = values;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(map.get(parts[i]) instanceof Map<?, ?> next)) return def;
            map = (Map<String, Object>) next;
        }
        return map.containsKey(parts[parts.length - 1]) ? map.get(parts[parts.length - 1]) : def;
    }

    /**
     * A value that is set but is not a number gives 0 here, where Bukkit falls back to the default
     * at the path.
     */
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? null : v.toString();
    }

    public boolean contains(String path) { return get(path) != null; }

    /** Sets the value at the path, making the sections on the way; null removes it; a Map becomes a section. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = values;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            map.remove(last);
        } else if (value instanceof Map<?, ?> given) {
            Map<String, Object> section = new LinkedHashMap<>();
            given.forEach((k, v) -> section.put(String.valueOf(k), v));
            map.put(last, section);
        } else {
            map.put(last, value);
        }
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> map)) return null;
        ConfigurationSection defs = defaults == null ? null : defaults.getConfigurationSection(path);
        return new ConfigurationSection((Map<String, Object>) map, defs);
    }

    /** The keys of this section; deep also lists every path below it. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && getConfigurationSection(e.getKey()) instanceof ConfigurationSection sub) {
                sub.getKeys(true).forEach(k -> keys.add(e.getKey() + "." + k));
            }
        }
        return keys;
    }
}
