/*
 * Loads map zones page by page from the server and parses each page's JSON into Zone polygons with
 * a color. A boolean resource turns the feature off, in which case no request is made and the list
 * is empty. One eagerly built instance is shared, and its RestTemplate gets a string converter at
 * construction.
 */
package com.brivovio.dalevida.service;

import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Vertex;
import com.brivovio.dalevida.domain.Zone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;

public class ZoneService extends AbstractService {

    private final static ZoneService INSTANCE = new ZoneService();

    public static ZoneService get() {
        return ZoneService.INSTANCE;
    }

    private ZoneService() {
        super();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    public List<Zone> getAll() {
        List<Zone> zones;

        if (!context.getResources().getBoolean(R.bool.zonesEnabled)) {
            zones = new ArrayList<>();

        } else {
            String url = String.format(context.getString(R.string.url_zone), "https://server.example");
            String key = context.getString(R.string.cache_key_zone);

            zones = new ArrayList<>();

            // Pages are numbered from 1, and each is requested with its own key: the base key with
            // the page number appended.
            int page = 1;
            boolean remainingZones = true;

            while (remainingZones) {
                List<Zone> pagedZones = get(url + "?page=" + page, key + page);
                // An empty page ends the loop; for example, pages of 3 and 2 zones followed by an
                // empty page 3 give 5 zones after three requests.
                if (pagedZones.size() > 0) {
                    remainingZones = true;
                } else {
                    remainingZones = false;
                }
                zones.addAll(pagedZones);
                page++;
            }
        }

        return zones;
    }

    /**
     * {@code[{"id": 1, "points": [{"longitude": "-34.59653932485161", "latitude": "-58.44251645813369"}, {"longitude": "-34.5917905289743", "latitude": "-58.44369921315385"}, {"longitude": "-34.592746906570666", "latitude": "-58.44822780029064"}, {"longitude": "-34.597525773436465", "latitude": "-58.446750971806605"}]}....]}
     */
    @Override
    protected List<Zone> deserialize(String json) {
        List<Zone> list;

        try {
            list = new ArrayList<>();
            // Only a body that is not a JSON array reaches the outer catch and empties the whole
            // page.
            JSONArray zoneJsonArray = new JSONArray(json);
            for (int i = 0 ; i < zoneJsonArray.length(); i++) {
                try {
                    JSONObject zoneJsonObject = zoneJsonArray.getJSONObject(i);

                    int id = zoneJsonObject.getInt("id");
                    // color is required; if it is absent, getString throws and the zone is skipped.
                    String colorLine = zoneJsonObject.getString("color");
                    List<Vertex> vertexes = new ArrayList<>();
                    // A zone whose points array is empty is still kept, with no vertices.
                    JSONArray vertexesJsonArray = zoneJsonObject.getJSONArray("points");
                    for (int j = 0 ; j < vertexesJsonArray.length(); j++) {
                        JSONObject vertexJsonObject = vertexesJsonArray.getJSONObject(j);
                        // Vertex takes latitude first; getDouble also accepts numeric strings, so
                        // quoted coordinates like those in the sample parse.
                        vertexes.add(new Vertex(vertexJsonObject.getDouble("latitude"), vertexJsonObject.getDouble("longitude")));
                    }
                    list.add(new Zone(id, vertexes, colorLine));
                } catch (JSONException ex) {
                    // A zone that lacks a field is skipped; the rest of the page is kept.
                    ex.printStackTrace();
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            list = new ArrayList<>();
        }

        return list;
    }
}
