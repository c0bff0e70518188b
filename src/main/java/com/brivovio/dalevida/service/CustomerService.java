/*
 * IntentService that sends the customer's profile changes to the server. Each optional extra in
 * the intent becomes a field of {"customer": {"info": {...}}}, which is PUT to the customer URL
 * with up to ten attempts and growing waits. A successful PUT clears the DATA_NEEDS_REFRESHING
 * preference; failure leaves it unchanged, and onHandleIntent discards the returned response.
 */
package com.brivovio.dalevida.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.util.HttpUtils;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerService extends IntentService {

    private static final int MAX_ATTEMPTS = 10;
    private static final int BACKOFF_MILLI_SECONDS = 1500;
    private static final Random random = new Random();

    private static final Context context = DaleVidaApplication.getAppContext();

    public CustomerService() {
        super("CustomerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            updateCustomerInfo(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Extras are renamed to the server's fields, e.g. EMAIL becomes contact_email and DONATION
     * becomes donator; absent extras are left out of info.
     */
    private String updateCustomerInfo(Intent intent) throws JSONException {
        String serverUrl = String.format(context.getString(R.string.url_customer), "https://api.server.example");
        JSONObject customer = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject info = new JSONObject();
        if (intent.hasExtra("BLOOD_TYPE")) {
            String blood_type = intent.getStringExtra("BLOOD_TYPE");
            data.put("blood_type", blood_type);
        }
        if (intent.hasExtra("BIRTHDAY")) {
            String birthday = intent.getStringExtra("BIRTHDAY");
            data.put("birthday", birthday);
        }
        if (intent.hasExtra("EMAIL")) {
            String email = intent.getStringExtra("EMAIL");
            data.put("contact_email", email);
        }
        if (intent.hasExtra("DONATION")) {
            boolean donator = intent.getBooleanExtra("DONATION", false);
            data.put("donator", donator);
        }
        if (intent.hasExtra("ADDED_EVENTS")) {
            String user_events = intent.getStringExtra("ADDED_EVENTS");
            // ADDED_EVENTS must hold JSON array text. If it does not parse, the JSONException
            // reaches onHandleIntent before any request is made.
            JSONArray events_arrays = new JSONArray(user_events);
            data.put("added_events", events_arrays);
        }
        info.put("info", data);
        customer.put("customer", info);
        String response = new String();
        // The first wait is 1500 to 2499 ms and doubles after each failure, e.g. 2000, 4000, 8000
        // ms when the random part is 500; no wait follows the tenth failure.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Send the customer data, retrying with exponential backoff.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                response = HttpUtils.put(serverUrl, customer, true);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DATA_NEEDS_REFRESHING", false).apply();
                break;
            } catch (IOException e) {
                // Retry on any I/O error.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                backoff *= 2;
            }
        }
        return response;
    }
}
