// Stand-in for the Paper server API (stubs/, see README.md): a map with an id and its renderers.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    /** Each renderer's canvases, by viewer for a contextual renderer, else under null. */
    private final Map<MapRenderer, Map<UUID, MapCanvas>> canvases = new HashMap<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }

    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    /**
     * A renderer added twice draws twice here; Bukkit ignores the second add.
     */
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /**
     * The map as the player sees it: each renderer draws on its canvas for that player, which keeps
     * what was drawn before, and the canvases are laid over each other in order.
     */
    public MapCanvas render(Player player) {
        MapCanvas seen = new MapCanvas();
        for (MapRenderer r : renderers) {
            MapCanvas canvas = canvases.computeIfAbsent(r, k -> new HashMap<>())
                    .computeIfAbsent(r.isContextual() ? player.getUniqueId() : null, k -> new MapCanvas());
            r.render(this, canvas, player);
            seen.draw(canvas);
        }
        return seen;
    }
}
