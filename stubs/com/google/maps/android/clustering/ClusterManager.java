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
import java.util.List;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private final List<T> items = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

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
     * Replaces the markers of the previous call with one per item.
     */
    public void cluster() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (T item : items) {
            markers.add(renderer.render(item));
        }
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
