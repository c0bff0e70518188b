package com.brivovio.dalevida.domain;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Vertex implements Serializable {
    private Double latitude;
    private Double longitude;

    public Vertex(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }
}
