package com.brivovio.dalevida.domain;

import com.brivovio.dalevida.service.BitmapService;

import java.io.Serializable;
import java.util.List;

/**
 * The icon is fetched when the type is built, which happens off the main thread while the
 * service deserializes, so drawing a marker or a filter row never waits on the network.
 */
public class PointType implements Serializable {
    private Integer id;
    private String description;
    private List<Field> fields;
    private byte[] imageStream;

    public PointType(Integer id, String description, String iconUrl, List<Field> fields) {
        this.id = id;
        this.description = description;
        this.fields = fields;
        this.imageStream = BitmapService.get().getImageStream(iconUrl);
    }

    public Integer getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Empty when the icon could not be fetched.
     */
    public byte[] getImageStream() {
        return imageStream;
    }
}
