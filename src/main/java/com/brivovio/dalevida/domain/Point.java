/*
 * Models a map location with an id, label, type, coordinates, address and a map of named field
 * values, and serves as an item for the Maps clustering library through getPosition. Equality and
 * hashing go by id alone. The field map feeds two paths: fieldHasValue, which SearchCondition uses
 * for loose text matching, and getContent, which joins the address and the values into one block
 * of text.
 */
package com.brivovio.dalevida.domain;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.Map;

public class Point implements ClusterItem, Serializable {
    private Integer id;
    private String text;
    private PointType pointType;
    private Double latitude;
    private Double longitude;
    private String address;
    private Map<String, String> fields;

    public Point(Integer id, String text, PointType pointType, Double latitude, Double longitude, String address, Map<String, String> fields){
        this.id = id;
        this.text = text;
        this.pointType = pointType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.fields = fields;
    }

    public Point(Integer id, String address, Double latitude, Double longitude, PointType pointType){
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.pointType = pointType;
    }

    /**
     * Two points are equal when their ids are equal, whatever their other fields hold.
     */
    public boolean equals(Object obj)
    {
        Point other = (Point)obj;
        return this.id.equals(other.getId());
    }

    /**
     * Matches equals, so a set holds one point per id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    private String getFieldValue(String field) {
        // A key not in the map yields the empty string, which fieldHasValue then treats as no
        // match.
        String fieldValue = "";
        for(String key : fields.keySet()) {
            if(key.equals(field)) {
                fieldValue = fields.get(key);
                break;
            }
        }

        return fieldValue;
    }

    public boolean fieldHasValue(String field, String value) {
        String val = this.getFieldValue(field).toLowerCase().trim();
        String filterVal = String.valueOf(value).toLowerCase().trim();

        // Ignores case and outer spaces and matches in either direction: a stored "north side"
        // matches the filter "north", and a stored "abc" also matches the filter "abcd"; an empty
        // stored value never matches.
        return !val.isEmpty() && (val.contains(filterVal) || filterVal.contains(val));
    }

    public String getContent() {
        StringBuffer sb = new StringBuffer();
        // Without a field map the result is empty, address included; otherwise it is the address,
        // a line break, then every value followed by ". ".
        if(fields != null) {
            sb.append(address);
            sb.append("\n");
            for(String value : fields.values()) {
                sb.append(value);
                sb.append(". ");
            }
        }

        return sb.toString();
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        return text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PointType getPointType() {
        return pointType;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
}
