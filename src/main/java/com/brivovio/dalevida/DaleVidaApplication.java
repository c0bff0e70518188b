package com.brivovio.dalevida;

import android.app.Application;
import android.content.Context;

/**
 * Gives the services and utilities, which have no context of their own, the application's.
 */
public class DaleVidaApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
