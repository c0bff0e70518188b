/*
 * Reports whether the device has an active network that is connected or still connecting, using
 * the system connectivity service from the application context.
 */
package com.brivovio.dalevida.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivovio.dalevida.DaleVidaApplication;

public class NetworkUtils {

    public static boolean hasInternetAccess() {
        ConnectivityManager cm = (ConnectivityManager) DaleVidaApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null here means no default network, which counts as no access.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }
}
