/*
 * Stand-in for Google Maps, whose map is drawn by the Play services app and cannot run here. It
 * keeps what the app gives it (markers, polygons, camera, listeners) and draws nothing.
 */
package com.google.android.gms.maps;

/**
 * The stand-in draws no map toolbar nor location button, so these settings change nothing.
 */
public class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
