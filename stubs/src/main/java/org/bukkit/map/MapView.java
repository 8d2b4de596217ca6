// Stand-in for the Paper server API (stubs/, see README.md): a map with an id and its renderers.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public final class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }

    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
}
