/*
 * Singleton for map points. getAll gathers every page from the point endpoint through the
 * inherited cached get, and findPointBy keeps the points that the search condition for their type
 * accepts. deserialize turns one page of JSON into Point objects, resolving each point's type
 * through PointTypeService and skipping any point that lacks a field.
 */
package com.brivovio.dalevida.service;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.domain.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;

public class PointService extends AbstractService {

    private static final PointService INSTANCE = new PointService();
    public static PointService get() { return INSTANCE; }

    private PointService() {
        super();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    /**
     * Each page is requested as url?page=n and cached under the key with n appended. If pages 1
     * and 2 hold points and page 3 is empty, three requests are made and the loop stops after
     * adding the empty page. The loop ends only when a page comes back empty.
     */
    public List<Point> getAll(boolean authentication) {
        String url = String.format(context.getString(R.string.url_point), "https://api.server.example");

        String key = context.getString(R.string.cache_key_point);
        List<Point> points = new ArrayList<>();
        List<Point> pagedPoints;
        int page = 1;
        boolean remainingPoints = true;

        // fetch page by page until an empty page is returned
        while (remainingPoints) {
            pagedPoints = get(url + "?page=" + page, key + page, authentication);
            if (pagedPoints.size() > 0) {
                remainingPoints = true;
            } else {
                remainingPoints = false;
            }
            points.addAll(pagedPoints);
            page++;
        }
        return points;
    }

    public List<Point> getAll() {
        return getAll(false);
    }

    public List<Point> findPointBy(List<SearchCondition> searchConditions, LatLng myLocation) {
        // Calls the unauthenticated getAll, so each search walks all pages again.
        List<Point> points = getAll();
        List<Point> result = new ArrayList<>();

        Map<Integer, SearchCondition> map = new HashMap<>();
        for(SearchCondition condition: searchConditions){
            // Conditions are keyed by point type id; if two share a type, the later one wins.
            map.put(condition.getPointType().getId(), condition);
        }

        // A point of a type that no condition names, or whose type is unknown, is left out.
        for(Point point: points){
            SearchCondition condition = (point.getPointType() != null) ? map.get(point.getPointType().getId()) : null;
            if(condition != null && condition.evaluate(point, myLocation))
                result.add(point);
        }
        return result;
    }

    @Override
    protected List<Point> deserialize(String json) {
        List<Point> list;
        try {
            // deserialize string into list of points
            list = new ArrayList<>();
            JSONArray pointJsonArray = new JSONArray(json);

            for (int i = 0; i < pointJsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = pointJsonArray.getJSONObject(i);
                    PointType pointType = PointTypeService.get().get(jsonObject.getInt("point_type_id"));
                    // "fields" must be a JSON object of strings; getString returns its JSON text,
                    // which Gson reads into the map.
                    HashMap<String, String> fields = gson.fromJson(jsonObject.getString("fields"), new TypeToken<HashMap<String, String>>() {}.getType());
                    // Argument order here is id, text, type, latitude, longitude, address, fields.
                    list.add(
                            new Point(
                                    jsonObject.getInt("id"),
                                    jsonObject.getString("text"),
                                    pointType,
                                    jsonObject.getDouble("latitude"),
                                    jsonObject.getDouble("longitude"),
                                    jsonObject.getString("address"),
                                    fields
                            ));
                } catch (JSONException ex) {
                    // A point that lacks a field is skipped; the rest of the page is kept.
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Only a top-level value that is not a JSON array empties the whole page.
            list = new ArrayList<>();
        }
        return list;
    }
}
