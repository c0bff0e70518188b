/*
 * Fetches the point-type list through the inherited get method, turns its JSON into PointType
 * objects with optional fields and icon URLs, and offers lookups over that list. One eagerly built
 * instance is shared. Every public query calls getAll again, so each one goes through the
 * inherited fetch path.
 */
package com.brivovio.dalevida.service;

import com.google.gson.reflect.TypeToken;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Field;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.domain.SearchCondition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;

public class PointTypeService extends AbstractService {

    private final static PointTypeService INSTANCE = new PointTypeService();

    public static PointTypeService get() {
        return PointTypeService.INSTANCE;
    }

    private PointTypeService() {
        super();
        // Lets the inherited RestTemplate read and write bodies as plain String values.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    public List<PointType> getAll() {
        String url = String.format(context.getString(R.string.url_point_type), "https://server.example");
        String key = context.getString(R.string.cache_key_point_type);
        // The request URL is the point-type template filled with the server base; the key and the
        // true flag go to the inherited get unchanged.
        return get(url, key, true);
    }

    public List<SearchCondition> getSearchConditions() {
        List<SearchCondition> conditions = new ArrayList<>();

        for (PointType pointType : getAll()) {
            conditions.add(new SearchCondition(pointType));
        }

        return conditions;
    }

    public PointType get(int id) {
        PointType result = null;

        // Linear scan over a fresh getAll result; the first match wins, and null comes back if no
        // type has that id.
        for (PointType pointType : getAll()) {
            if (pointType.getId() == id) {
                result = pointType;
                break;
            }
        }

        return result;
    }

    /**
     * {@code[{"id": 1, "description": "Punto de Signos Vitales", "fields": [{"name": "fecha", "availableValues": ["28/06/2014", "27/06/2014"]}, {"name": "barrio", "availableValues": ["San Francisco"]}]},....]}
     */
    @Override
    protected List<PointType> deserialize(String json) {
        List<PointType> list;

        try {
            list = new ArrayList<>();
            JSONArray typeJsonArray = new JSONArray(json);
            for (int i = 0 ; i < typeJsonArray.length(); i++) {
                List<Field> fields = new ArrayList<>();

                JSONObject jsonObject = typeJsonArray.getJSONObject(i);
                // Fields are optional: an absent or JSON-null fields entry leaves the type with an
                // empty field list.
                if (!jsonObject.isNull("fields")) {
                    JSONArray jsonFields = new JSONArray(jsonObject.getString("fields"));
                    for (int j = 0; j < jsonFields.length(); j++) {
                        JSONObject jsonField = jsonFields.getJSONObject(j);
                        // availableValues is read as its JSON text and handed to Gson as a list of
                        // strings, so ["San Francisco"] becomes a one-element list.
                        List<String> availableValues = gson.fromJson(jsonField.getString("availableValues"), new TypeToken<ArrayList<String>>() {}.getType());

                        Field field = new Field(jsonField.getString("name"), availableValues);
                        fields.add(field);
                    }
                }

                PointType type = new PointType(
                        jsonObject.getInt("id"),
                        jsonObject.getString("description"),
                        iconUrl(jsonObject.getString("id")),
                        fields);

                list.add(type);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A single malformed type or field throws out the whole list, so callers get an empty
            // list rather than a partial one.
            list = new ArrayList<>();
        }

        return list;
    }

    private String iconUrl(String id) {
        // Appends the id and /image to the point-type list URL, so id 1 yields that URL followed
        // by /1/image.
        return String.format(context.getString(R.string.url_point_type), "https://server.example") + "/" + id + "/image";

    }
}
