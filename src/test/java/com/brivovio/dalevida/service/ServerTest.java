package com.brivovio.dalevida.service;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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

    protected static AppServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = AppServer.start(8089, new File("stubs/appserver"));
        }
        Application app = RuntimeEnvironment.getApplication();
        for (AbstractService service : new AbstractService[] { PointService.get(), PointTypeService.get(),
                ZoneService.get(), EventService.get(), AuthenticationService.get() }) {
            service.context = app;
            service.cacheClient = new CacheClient(app);
        }
    }

    /**
     * Runs the main looper until the condition holds, so background loads can post their results.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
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
