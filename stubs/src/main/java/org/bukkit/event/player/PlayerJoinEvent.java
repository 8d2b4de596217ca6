// Stand-in for the Paper server API (stubs/, see README.md): a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player, false); }
}
