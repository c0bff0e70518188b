/*
 * Fetches the server's JSON through Spring's RestTemplate and hands the text to each subclass's
 * deserialize. Every GET runs through the four-argument get. A result already in memory is
 * returned at once. Otherwise the request is wrapped in a Closure so CacheClient can run it and
 * fall back to the file it saved last time. Each service instance makes its own RestTemplate, Gson
 * and CacheClient, so services share no memory cache, though their files live in one cache
 * directory. The Authorization header comes from HttpUtils.authorization, which is read again for
 * every request.
 */
package com.brivovio.dalevida.service;

import android.content.Context;

import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.interfaces.Closure;
import com.brivovio.dalevida.util.HttpUtils;
import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Base of the services that read the app's server. Subclasses add the message converters they
 * need and turn the server's text into their results in deserialize.
 */
public abstract class AbstractService {

    protected Context context;
    protected RestTemplate restTemplate;
    protected Gson gson;
    protected CacheClient cacheClient;

    protected AbstractService() {
        context = DaleVidaApplication.getAppContext();
        restTemplate = new RestTemplate();
        gson = new Gson();
        cacheClient = new CacheClient(context);
    }

    protected abstract Object deserialize(String json);

    protected <T> T get(String url, String key) {
        // Goes through the cache and is sent without the Authorization header.
        return get(url, key, false);
    }

    protected <T> T get(String url, String key, boolean authentication) {
        // Always goes through the cache; only the header choice is left to the caller.
        return get(url, key, true, authentication);
    }

    /**
     * With useCache, a result already in memory is returned as it is, and a new one is kept there.
     * When the server can't be reached and no text was saved, the result is what deserialize makes
     * of an empty text, and it is not kept.
     */
    @SuppressWarnings("unchecked")
    protected <T> T get(final String url, String key, boolean useCache, final boolean authentication) {
        // ConcurrentHashMap stores no null values, so a non-null lookup always means an earlier
        // result for this key.
        if (useCache && cacheClient.getFromMemory(key) != null) {
            return (T) cacheClient.getFromMemory(key);
        }
        // The request is wrapped, not run, so CacheClient decides when it runs and can catch its
        // failure.
        Closure apiCall = new Closure() {
            @Override
            public Object call() {
                HttpEntity<Object> request = new HttpEntity<Object>(headers(authentication));
                return restTemplate.exchange(url, HttpMethod.GET, request, String.class).getBody();
            }
        };
        T result;
        try {
            // Without the cache there is no saved text to fall back on, and a failing request goes
            // straight to the catch below.
            String json = useCache ? cacheClient.get(key, apiCall) : (String) apiCall.call();
            result = (T) deserialize(json);
        } catch (RestClientException ex) {
            ex.printStackTrace();
            // This fallback result is not put in memory, so the next call asks the server again.
            return (T) deserialize("");
        }
        if (useCache) {
            cacheClient.putInMemory(key, result);
        }
        return result;
    }

    /**
     * Posts json with the server token, when there is one, and returns the server's answer.
     */
    protected String postAuthenticated(String url, JSONObject json) {
        // The content type is set on top of headers(true), so the optional Authorization header
        // stays alongside it.
        HttpHeaders headers = headers(true);
        headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
        return restTemplate.postForObject(url, new HttpEntity<String>(json.toString(), headers), String.class);
    }

    private HttpHeaders headers(boolean authentication) {
        HttpHeaders headers = new HttpHeaders();
        String authorization = HttpUtils.authorization();
        // Both conditions are needed: with no saved server token, even an authenticated request
        // goes out without the header.
        if (authentication && authorization != null) {
            headers.set("Authorization", authorization);
        }
        return headers;
    }
}
