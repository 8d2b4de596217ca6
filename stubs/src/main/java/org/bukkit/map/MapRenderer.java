// Stand-in for the Paper server API (stubs/, see README.md): draws a map's canvas. A contextual
// renderer draws a canvas of each viewer's own; any other draws one canvas that all viewers share.
package org.bukkit.map;

import org.bukkit.entity.Player;

/**
 * There is no initialize(MapView) here; Bukkit calls it on each renderer as it is added.
 */
public abstract class MapRenderer {
    private final boolean contextual;

    protected MapRenderer(boolean contextual) { this.contextual = contextual; }

    public final boolean isContextual() { return contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
