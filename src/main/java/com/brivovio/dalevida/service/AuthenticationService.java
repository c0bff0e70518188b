/*
 * Singleton that loads the signed-in customer's record and copies its "info" object into default
 * SharedPreferences, and posts a sign-in token to the customer authenticate endpoint.
 * getCustomerData returns the Boolean from the inherited get for the customer URL and cache key.
 * deserialize, the base-class hook overridden here, yields true only when "info" is present and
 * non-null, after handing the parsed map to initCustomerData.
 */
package com.brivovio.dalevida.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.util.PersonalInfoConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;

public class AuthenticationService extends AbstractService {

    private static final AuthenticationService INSTANCE = new AuthenticationService();
    public static AuthenticationService get() { return INSTANCE; }

    private AuthenticationService() {
        super();
        // Adds a String converter to the inherited RestTemplate so bodies can be exchanged as
        // plain text.
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
    }

    public boolean getCustomerData()  {
        String url = String.format(context.getString(R.string.url_customer_single), "https://api.server.example");
        String key = context.getString(R.string.cache_key_customer_info);
        return get(url, key, false, true);
    }

    public void initCustomerData(HashMap<String, Object> info) {
        // Only keys listed in STRING_PREFERENCES_ARRAY are copied as strings; a listed key whose
        // value is not a String fails the cast.
        String[] customerPreferences = PersonalInfoConstants.STRING_PREFERENCES_ARRAY;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //store each key passed in hashmap
        for (String preference : customerPreferences) {
            if (info.containsKey(preference)) {
                sharedPreferences.edit().putString(preference, (String) info.get(preference)).apply();
            }
        }
        if (info.containsKey("donator")) {
            sharedPreferences.edit().putBoolean("donator", (Boolean) info.get("donator")).apply();
        }
        if (info.containsKey("added_events")) {
            // Gson turns a JSON array under an Object-typed map value into an ArrayList. It is
            // stored as JSON array text because SharedPreferences has no ordered list type.
            ArrayList<String> added_events = (ArrayList<String>) info.get("added_events");
            JSONArray events_array = new JSONArray(added_events);
            sharedPreferences.edit().putString("added_events", events_array.toString()).apply();
        }
    }

    /**
     * Returns null when the token cannot be put into JSON, and otherwise whatever body
     * postAuthenticated gives back.
     */
    public String postToken(String token) {
        String response = null;
        String serverUrl = String.format(context.getString(R.string.url_customer), "https://api.server.example") + "/authenticate";
        JSONObject jsonToken = new JSONObject();
        try {
            jsonToken.put("token_id", token);
            response = postAuthenticated(serverUrl, jsonToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected Boolean deserialize(String json) {
        Boolean has_data = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // result false.
            if (!jsonObject.isNull("info")) {
                has_data = true;
                HashMap<String, Object> info = gson.fromJson(jsonObject.getString("info"), new TypeToken<HashMap<String, Object>>() {}.getType());
                initCustomerData(info);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } 
        return has_data;
    }


}
