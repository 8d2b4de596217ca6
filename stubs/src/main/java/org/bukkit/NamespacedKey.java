// Stand-in for the Paper server API (stubs/, see README.md): a key namespaced by the plug-in's name.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Unchecked here, unlike Bukkit, which throws on invalid namespace or key characters.
 */
public record NamespacedKey(String namespace, String key) implements Serializable {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
