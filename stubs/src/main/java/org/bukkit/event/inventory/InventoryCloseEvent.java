// Stand-in for the Paper server API (stubs/, see README.md): a player's screen closes.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;

public final class InventoryCloseEvent extends Event {}
