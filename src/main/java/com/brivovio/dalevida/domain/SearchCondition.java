/*
 * Decides whether a point passes a search for one point type by combining an on/off switch, an
 * optional distance limit from the user's location and a set of field filters. evaluate returns
 * true only when all three hold, and it short-circuits, so a disabled condition computes no
 * distance.
 */
package com.brivovio.dalevida.domain;

import com.google.android.gms.maps.model.LatLng;
import com.brivovio.dalevida.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchCondition implements Serializable {
    private PointType pointType;
    private Boolean filterStatus = true;
    private Integer distanceRange;
    private HashMap<String, String> filters = new HashMap<>();

    public SearchCondition(PointType pointType) {
        this.pointType = pointType;
    }

    public Boolean evaluate(Point point, LatLng myLocation) {
        return (
            this.filterStatus &&
            this.evaluateDistanceRange(myLocation, point.getPosition(), this.distanceRange) &&
            this.evaluateFields(point)
        );
    }

    public void addField(String field, String value) {
        // Keeps one value per field name; adding the same field again replaces its value.
        filters.put(field, value);
    }

    public String getField(String field) {
        return filters.get(field);
    }

    private Boolean evaluateDistanceRange(LatLng myLocation, LatLng pointLocation, Integer distanceRange) {
        // A null range means no limit; with a range of 1500 the limit is 1.5 km, so a point 1.2 km
        // away passes and one exactly 1.5 km away does not.
        Double distance = MapUtils.calculateDistanceBetween(myLocation, pointLocation);
        // distanceRange is in meters, the computed distance in kilometers
        return (distanceRange == null || distance < (distanceRange / 1000.0));
    }

    private Boolean evaluateFields(Point point) {
        // The filters are alternatives: with none, every point passes; otherwise one matching
        // field is enough.
        if(filters.size() == 0) { return true; }

        for(Map.Entry<String, String> pair : filters.entrySet()) {
            if(point.fieldHasValue(pair.getKey(), String.valueOf(pair.getValue()))) { return true; }
        }

        return false;
    }

    public String getFormattedDistanceRange() {
        return (this.distanceRange != null ? this.distanceRange.toString() : " - ");
    }

    public void setDistanceRange(Integer distanceRange) {
        this.distanceRange = distanceRange;
    }

    public PointType getPointType() {
        return pointType;
    }

    public Boolean getFilterStatus() {
        return filterStatus;
    }

    public void setFilterStatus(Boolean filterStatus) {
        this.filterStatus = filterStatus;
    }
}
