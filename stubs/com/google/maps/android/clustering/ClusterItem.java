/*
 * Stand-in for the Google Maps clustering utility, a part of the map renderer that cannot run
 * here. It does not group items: each item becomes one marker, made by the renderer.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
