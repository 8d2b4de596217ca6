// Stand-in for the Paper server API (stubs/, see README.md): draws a map's canvas. The stand-in
// renders on request for one viewer, so a renderer is always drawn as if contextual.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    protected MapRenderer(boolean contextual) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
