// Stand-in for the Paper server API (stubs/, see README.md): a player the server has seen, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a player this server has never seen. */
    String getName();
}
