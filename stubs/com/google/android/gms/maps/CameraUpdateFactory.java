/*
 * Stand-in for Google Maps, whose map is drawn by the Play services app and cannot run here. It
 * keeps what the app gives it (markers, polygons, camera, listeners) and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
