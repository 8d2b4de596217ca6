// Stand-in for the Paper server API (stubs/, see README.md): draws a map's canvas, for each viewer
// when contextual.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    protected MapRenderer(boolean contextual) { this.contextual = contextual; }

    public final boolean isContextual() { return contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
