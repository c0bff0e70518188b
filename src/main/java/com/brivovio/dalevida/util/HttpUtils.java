/*
 * Sends JSON bodies by POST or PUT over HttpURLConnection and returns the response body as UTF-8
 * text. Both public senders go through send. send attaches the Authorization header only when the
 * caller asks for it and a server token is saved. The token is read from the default
 * SharedPreferences on every call, so a token saved by sign-in applies to the very next request.
 */
package com.brivovio.dalevida.util;

import android.preference.PreferenceManager;

import com.brivovio.dalevida.DaleVidaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Blocking JSON requests for the app's server. Any answer other than 2xx is an IOException, so
 * callers retry it like a lost connection.
 */
public class HttpUtils {

    public static String post(String url, JSONObject json) throws IOException {
        // POST never carries the Authorization header.
        return send("POST", url, json, false);
    }

    public static String put(String url, JSONObject json, boolean authenticated) throws IOException {
        return send("PUT", url, json, authenticated);
    }

    /**
     * The Authorization header the server expects, or null before sign-in gave a server token.
     */
    public static String authorization() {
        String token = PreferenceManager.getDefaultSharedPreferences(DaleVidaApplication.getAppContext())
                .getString(SignInPreferences.AUTH_SERVER_TOKEN, null);
        // A saved token abc becomes the header value Token abc.
        return (token != null) ? "Token " + token : null;
    }

    private static String send(String method, String url, JSONObject json, boolean authenticated) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String authorization = authorization();
            if (authenticated && authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the status.
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // The error body is never read. The message names the method, the URL and the
                // status, so a 404 on a PUT ends with answered 404.
                throw new IOException(method + " " + url + " answered " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
