/*
 * Stand-in for Google Maps, whose map is drawn by the Play services app and cannot run here. It
 * keeps what the app gives it (markers, polygons, camera, listeners) and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
