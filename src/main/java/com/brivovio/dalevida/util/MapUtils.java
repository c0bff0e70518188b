/*
 * Geographic helpers: a great-circle distance in kilometres, a truncated metre or kilometre label
 * for it, and map defaults read from app resources on every call.
 */
package com.brivovio.dalevida.util;

import com.google.android.gms.maps.model.LatLng;
import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.R;

public class MapUtils {

    /**
     * Mean Earth radius; all distances come out in kilometres because of it.
     */
    private static final int EARTH_RADIUS_IN_KM = 6371;

    public static double calculateDistanceBetween(LatLng startPosition, LatLng endPosition){
        double lat1 = startPosition.latitude;
        double lat2 = endPosition.latitude;
        double lon1 = startPosition.longitude;
        double lon2 = endPosition.longitude;

        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);

        double a =
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon/2) * Math.sin(dLon/2);

        // Haversine formula: two points one degree of latitude apart on one meridian give a ≈
        // 7.6e-5 and c ≈ 0.01745 rad, which is about 111.2 km.
        double c = 2 * Math.asin(Math.sqrt(a));

        return EARTH_RADIUS_IN_KM * c;
    }

    public static String calculateFormattedDistanceBetween(LatLng startPosition, LatLng endPosition){
        double exactValueInKm = calculateDistanceBetween(startPosition, endPosition);
        String distanceString;
        if(exactValueInKm < 1){
            double meters = exactValueInKm * 1000;
            // Casting truncates: 0.4567 km becomes "456 m", and in the other branch 12.9 km
            // becomes "12 Km".
            distanceString = ((int) meters) + " m";
        }else{
            distanceString = ((int) exactValueInKm) + " Km";
        }
        return distanceString;
    }

    public static final LatLng getDefaultLocation() {
        return new LatLng(getDefaultLocationLatitude(), getDefaultLocationLongitude());
    }

    public static Double getDefaultLocationLatitude() {
        // Parsed from a string resource on every call; a non-numeric value throws
        // NumberFormatException.
        return Double.parseDouble(DaleVidaApplication.getAppContext().getResources().getString(R.string.map_default_latitude));
    }

    public static Double getDefaultLocationLongitude() {
        return Double.parseDouble(DaleVidaApplication.getAppContext().getResources().getString(R.string.map_default_longitude));
    }

    public static final Integer getDefaultZoom() {
        return DaleVidaApplication.getAppContext().getResources().getInteger(R.integer.map_default_zoom);
    }

    public static final Integer getFarZoom() {
        return DaleVidaApplication.getAppContext().getResources().getInteger(R.integer.map_far_zoom);
    }
}
