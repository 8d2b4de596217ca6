// Stand-in for the Paper server API (stubs/, see README.md): a filled map's meta, naming its map view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public final class MapMeta extends ItemMeta {
    /**
     * Transient, so lost on serialization; Paper keeps the map id.
     */
    private transient MapView mapView;

    public MapView getMapView() { return mapView; }

    public void setMapView(MapView mapView) { this.mapView = mapView; }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && mapView == ((MapMeta) o).mapView;
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
