/*
 * Gives every test a running AppServer and helpers that drive MainActivity under Robolectric.
 * Setup starts the server once per JVM and points the service singletons at the test's application
 * with new caches. The helpers work by idling the main looper: map and list return widgets once
 * loaded, runStartedServices runs queued IntentService work synchronously, and stopServer cuts the
 * server off for offline cases.
 */
package com.brivovio.dalevida.service;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.util.GlobalConstants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import appserver.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the server stand-in runs in this JVM on the port the url_* strings name, and
 * the service singletons, which outlive Robolectric's application of one test, get the current
 * one and empty caches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Static so one server serves every test; stopServer sets it to null, which makes the next
     * setup start another.
     */
    protected static AppServer server;
    protected Application app;

    @Before
    public void startServer() {
        if (server == null) {
            // The served data is read from stubs/appserver, relative to the working directory of
            // the test run.
            server = AppServer.start(8089, new File("stubs/appserver"));
        }
        app = RuntimeEnvironment.getApplication();
        // New CacheClient instances drop anything cached during an earlier test.
        for (AbstractService service : new AbstractService[] { PointService.get(), PointTypeService.get(),
                ZoneService.get(), EventService.get(), AuthenticationService.get() }) {
            service.context = app;
            service.cacheClient = new CacheClient(app);
        }
    }

    /**
     * Takes the server stand-in down, as when the phone cannot reach it; the next test starts another.
     */
    protected static void stopServer() throws Exception {
        // The private http field is read by reflection and its HttpServer stopped with no delay
        // for open exchanges.
        Field http = AppServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((com.sun.net.httpserver.HttpServer) http.get(server)).stop(0);
        server = null;
    }

    /**
     * MainActivity as Android starts it, past the welcome of a first launch.
     */
    protected MainActivity launch() {
        return start().get();
    }

    protected ActivityController<MainActivity> start() {
        // The first-launch flag is cleared before building, so the activity opens on its main
        // screen; setup takes it through create, start and resume.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GlobalConstants.USER_FIRST_LAUNCH, false).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static Fragment current(MainActivity activity) {
        // The fragment in content_frame, or null when none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The map of the current screen, once its points are drawn.
     */
    protected static GoogleMap map(MainActivity activity) throws Exception {
        // A one-element array lets the callback hand the map out; the wait ends only once the
        // callback ran and a marker is drawn, so a screen with no markers times out.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) current(activity).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    /**
     * The list of the current screen, once its rows are loaded.
     */
    protected static RecyclerView list(final MainActivity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter() != null);
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /**
     * Runs the services the app started, one intent after the other, as Android would.
     */
    protected void runStartedServices() throws Exception {
        // onHandleIntent is protected, so it is called by reflection on a service Robolectric
        // built and created, one intent at a time in start order; intents started meanwhile are
        // drained too, and the final idle delivers what the services posted to the main thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, so background loads can post their results.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with 50 ms sleeps give background threads about ten seconds; the condition is
        // checked after each idle, and the test fails if it never holds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
