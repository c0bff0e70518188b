/*
 * String keys, each equal to its own constant name, grouped into point and event data, saved map
 * state, user profile, a location-update flag and a Graph API response flag.
 */
package com.brivovio.dalevida.util;

public class Keywords {

    public static final String POINT = "POINT";
    public static final String POINT_TYPES = "POINT_TYPES";
    public static final String SEARCH_CONDITIONS = "SEARCH_CONDITIONS";
    public static final String EVENT = "EVENT";
    public static final String TITLE_ID = "TITLE_ID";
    public static final String TEXT_ID = "TEXT_ID";

    public static final String MY_LOCATION = "MY_LOCATION";
    public static final String LAST_LOCATION = "LAST_LOCATION";
    public static final String LAST_ZOOM = "LAST_ZOOM";
    public static final String CHANGE_MODE_BUTTON = "CHANGE_MODE_BUTTON";

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_PICTURE = "USER_PICTURE";

    /**
     * All values here are distinct, so no two of these keys overwrite each other when they share
     * one store.
     */
    public static final String REQUESTING_LOCATION_UPDATES = "REQUESTING_LOCATION_UPDATES";

    public static final String GRAPH_API_RESPONSE_OK = "GRAPH_API_RESPONSE_OK";
}
