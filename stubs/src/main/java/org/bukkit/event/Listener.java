// Stand-in for the Paper server API (stubs/, see README.md): a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
