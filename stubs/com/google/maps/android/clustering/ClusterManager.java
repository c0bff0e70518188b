/*
 * Stand-in for the Google Maps clustering utility, a part of the map renderer that cannot run
 * here. It does not group items: each item becomes one marker, made by the renderer.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private final List<T> items = new ArrayList<>();
    private final Map<T, Marker> markers = new HashMap<>();
    private DefaultClusterRenderer<T> renderer;

    /**
     * Both arguments are ignored and no renderer is made, unlike the library, which sets a default
     * one, so setRenderer must come before cluster().
     */
    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    /**
     * One marker per item: an item that stays keeps the marker made for it before, as the real
     * renderer does, the markers of items that went are removed.
     */
    public void cluster() {
        // Runs at once on the calling thread, whereas the library clusters in a background task.
        Map<T, Marker> kept = new HashMap<>();
        for (T item : items) {
            Marker marker = markers.remove(item);
            kept.put(item, (marker != null) ? marker : renderer.render(item));
        }
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
        markers.putAll(kept);
    }

    /**
     * Items are never grouped, so a new camera changes nothing.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /**
     * Not consumed: the map opens the marker's info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
