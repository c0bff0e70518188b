/*
 * Holds one public string constant, TAG, and no behaviour.
 */
package com.brivovio.dalevida.util;

public class GcmUtils {

    /**
     * Name of the device registration worker thread.
     */
    public static final String TAG = "GcmUtils";
}
