package com.brivovio.dalevida.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A field of a point type. A field with available values can be filtered on by picking one.
 */
public class Field implements Serializable {
    private String name;
    private List<String> availableValues;

    public Field(String name, List<String> availableValues) {
        this.name = name;
        this.availableValues = availableValues;
    }

    public boolean hasOptions() {
        return availableValues != null && !availableValues.isEmpty();
    }

    public String getName() {
        return name;
    }

    public List<String> getAvailableValues() {
        return availableValues;
    }
}
