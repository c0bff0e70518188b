package com.brivovio.dalevida.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A coloured polygon; color is a string Color.parseColor reads, such as "#5500AA00".
 */
public class Zone implements Serializable {
    private Integer id;
    private List<Vertex> points;
    private String color;

    public Zone(Integer id, List<Vertex> points, String color) {
        this.id = id;
        this.points = points;
        this.color = color;
    }

    public List<Vertex> getPoints() {
        return points;
    }

    public String getColor() {
        return color;
    }
}
