/*
 * Registers or unregisters the device for GCM messages, chosen by the boolean "register" extra,
 * and reports the outcome in a local "REGISTRATION_COMPLETE" broadcast. On registration it reuses
 * the token kept in default SharedPreferences unless "tokenRefreshed" is set or none is kept, then
 * posts it to the app server. On unregistration it deletes the InstanceID token, clears every
 * preference and posts the old token. The two server helpers share the sharedPreferences field and
 * the SENT_TOKEN_TO_SERVER flag, which onHandleIntent copies into REG_SUCCESS. The intent must
 * carry an extras bundle, since it is read again after the try block.
 */
package com.brivovio.dalevida.gcmservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.util.GcmUtils;
import com.brivovio.dalevida.util.HttpUtils;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceService extends IntentService {
    private static final String TAG = "RegIntentService";
    /**
     * Each post is tried at most MAX_ATTEMPTS times. With the random part at zero, the nine waits
     * between ten attempts are 1500, 3000, 6000 ... 384000 ms, about 12.8 minutes in total, all on
     * this service's worker thread.
     */
    private static final int MAX_ATTEMPTS = 10;
    private static final int BACKOFF_MILLI_SECONDS = 1500;
    private static final Random random = new Random();

    private static final Context context = DaleVidaApplication.getAppContext();

    /**
     * Set at the start of every onHandleIntent; registerWithServer and unregisterFromServer read
     * and write it, so they may only run after that assignment.
     */
    SharedPreferences sharedPreferences;

    public RegisterDeviceService() {
        super(GcmUtils.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
        registrationComplete.putExtra("prefix","");
        // Read before the unregister branch clears preferences, so the token the server holds can
        // still be sent to it afterwards.
        String token = sharedPreferences.getString("", "");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Bundle.getBoolean returns false for a missing key, so an intent without "register"
            // takes the unregister path.
            if (!intent.getExtras().getBoolean("register")) {
                instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
                sharedPreferences.edit().clear().apply();
                unregisterFromServer(token);
            } else {
                // A new token is requested when the caller says the old one was refreshed or when
                // no token has been stored yet; otherwise the stored one is reposted.
                if (intent.getExtras().getBoolean("tokenRefreshed") || token.equals("")) {
                    token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                    // The server has yet to get the new token.
                    sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
                    registrationComplete.putExtra("prefix","Fresh Token:\n");
                } else {
                    registrationComplete.putExtra("prefix","Old Token:\n");
                }
                // registerWithServer swallows I/O and JSON failures, so returning here does not
                // mean the server accepted the token; only the flag it leaves behind says so.
                registerWithServer(token, instanceID);
                // Reached only when nothing above threw; success is the server having the token.
                sharedPreferences.edit().putString("", token).apply();
                sharedPreferences.edit().putBoolean("REG_SUCCESS", sharedPreferences.getBoolean("SENT_TOKEN_TO_SERVER", false)).apply();
            }
        } catch (Exception e) {
            // Fetching the token or updating the server failed; record the failure.
            sharedPreferences.edit().putBoolean("REG_SUCCESS", false).apply();
        }
        // Sent whether registration succeeded, failed or threw, so receivers learn which path ran
        // from this extra and the outcome from REG_SUCCESS.
        if (intent.getExtras().getBoolean("register")) {
            registrationComplete.putExtra("register", true);
        } else {
            registrationComplete.putExtra("register", false);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Posts {"registration_token": token} only while SENT_TOKEN_TO_SERVER is false, so a token
     * already accepted is not posted again. The flag ends true after a successful post and false
     * after every attempt fails or the thread is interrupted; no failure reaches the caller.
     */
    private void registerWithServer(String token, InstanceID instanceID) {

        String serverUrl = String.format(context.getString(R.string.url_device), "https://api.server.example");
        try {
            JSONObject params = new JSONObject();
            params.put("registration_token", token);
            if (!sharedPreferences.getBoolean("SENT_TOKEN_TO_SERVER", false)) {
                // Once the tokens have been sent to the server, don't send them again.
                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
                // Post token to the app server, retrying with exponential backoff.
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    try {
                        HttpUtils.post(serverUrl, params);
                        sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
                        break;
                    } catch (IOException e) {
                        // Retry on any I/O error.
                        sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Interrupted before we complete - exit.
                            Thread.currentThread().interrupt();
                            // Restoring the interrupt status lets callers further up see it;
                            // retrying stops and the flag stays false.
                            break;
                        }
                        backoff *= 2;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same retry schedule as registerWithServer, but posts whatever the
     * SENT_TOKEN_TO_SERVER flag says, and leaves that flag false.
     */
    private void unregisterFromServer(String regId) {

        String serverUrl = String.format(context.getString(R.string.url_device), "https://api.server.example");
        try {
            JSONObject params = new JSONObject();
            params.put("registration_token", regId);
            // The wait starts between 1500 and 2499 ms and doubles after each failure, e.g. 1800,
            // 3600, 7200 ms when the random part is 300.
            long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
            // Post token to the app server, retrying with exponential backoff.
            for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                try {
                    HttpUtils.post(serverUrl, params);
                    // The server no longer has a token of this device.
                    sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
                    break;
                } catch (IOException e) {
                    // Retry on any I/O error.
                    sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
                    if (i == MAX_ATTEMPTS) {
                        break;
                    }
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        // Interrupted before we complete - exit.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    backoff *= 2;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
