// Stand-in for the Paper server API (stubs/, see README.md): a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player, false); }
}
