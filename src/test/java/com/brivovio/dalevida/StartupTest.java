/*
 * Covers what happens when the app starts. That includes Google sign-in against the server, push
 * device registration and its undoing at sign-out, a registration that never reaches the server,
 * the one-time welcome screen and the offline warning. Each test first builds the situation: an
 * account, a broadcast receiver, a stopped server or no network. It then launches MainActivity
 * through ServerTest and calls runStartedServices before checking the server, the preferences and
 * what is on screen. Assertions about the server's state therefore always follow a
 * runStartedServices call.
 */
package com.brivovio.dalevida;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovio.dalevida.component.PageSlider;
import com.brivovio.dalevida.fragment.MapFragment;
import com.brivovio.dalevida.gcmservice.RegisterDeviceService;
import com.brivovio.dalevida.fragment.UserInfoFragment;
import com.brivovio.dalevida.service.ServerTest;
import com.brivovio.dalevida.util.SignInPreferences;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends ServerTest {

    @Test
    public void signInWithTheGoogleAccountLoadsTheCustomerOrAsksForTheData() throws Exception {
        Account account = new Account("ana@gmail.com", "com.google");
        // A random token proves that the saved value came from this account in this run.
        String googleToken = "google-" + UUID.randomUUID();
        // The account and its token are registered with the shadow AccountManager, so sign-in
        // finds them without a real Google login.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, app.getString(R.string.google_token_type), googleToken);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        final MainActivity first = launch();
        // A first sign-in has no customer data yet, so the user info form must come up with the
        // account's address filled in.
        waitFor(() -> current(first) instanceof UserInfoFragment);
        assertEquals(googleToken, preferences.getString(SignInPreferences.GOOGLE_TOKEN_ID, null));
        assertEquals("ana@gmail.com", ((EditText) first.findViewById(R.id.editEmail)).getText().toString());
        String serverToken = preferences.getString(SignInPreferences.AUTH_SERVER_TOKEN, null);
        assertNotNull(serverToken);

        ((EditText) first.findViewById(R.id.editFechaNacimiento)).setText("5/6/1977");
        // The toolbar button sends the form; the birthday reaches the server only after the
        // started services run.
        first.findViewById(R.id.toolbar_button).performClick();
        runStartedServices();
        assertEquals("5/6/1977", server.getCustomerInfo(serverToken).get("birthday"));

        // Removing the local birthday forces the second launch to get it back from the server.
        preferences.edit().remove("birthday").apply();
        final MainActivity second = launch();
        waitFor(() -> preferences.getString("birthday", null) != null);
        assertEquals("5/6/1977", preferences.getString("birthday", null));
        // The second sign-in gets a new server token, and with the data complete the map opens
        // instead of the form.
        assertNotEquals(serverToken, preferences.getString(SignInPreferences.AUTH_SERVER_TOKEN, null));
        assertTrue(current(second) instanceof MapFragment);
    }

    @Test
    public void theDeviceIsRegisteredAtStartAndForgottenAtSignOut() throws Exception {
        final List<Intent> broadcasts = new ArrayList<>();
        // Collects every REGISTRATION_COMPLETE broadcast in order, so the indexes below count
        // registrations and sign-outs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("REGISTRATION_COMPLETE"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        MainActivity activity = launch();
        runStartedServices();
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // The last entry in the server's device list is the latest registration, which must be the
        // current token.
        assertEquals(token, server.getDevices().get(server.getDevices().size() - 1));
        assertTrue(preferences.getBoolean("REG_SUCCESS", false));
        assertTrue(broadcasts.get(0).getBooleanExtra("register", false));

        // a refreshed token is sent too
        InstanceID.getInstance(app).deleteToken(app.getString(R.string.gcm_defaultSenderId), "GCM");
        // The token was deleted first, so the next getToken returns a new one, and the refresh
        // must send that one to the server.
        app.startService(new Intent(app, RegisterDeviceService.class).putExtra("register", true).putExtra("tokenRefreshed", true));
        runStartedServices();
        String refreshed = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(refreshed, server.getDevices().get(server.getDevices().size() - 1));

        shadowOf(activity).clickMenuItem(R.id.action_sign_out);
        runStartedServices();
        // Index 2: the start and the refresh sent the first two broadcasts, so sign-out's
        // broadcast is the third, with register false.
        assertFalse(broadcasts.get(2).getBooleanExtra("register", true));
        assertFalse(preferences.contains("REG_SUCCESS"));
        String next = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // Sign-out dropped the old token, so a new one is issued.
        assertNotEquals(refreshed, next);

        // the next start registers the new token
        launch();
        runStartedServices();
        assertEquals(next, server.getDevices().get(server.getDevices().size() - 1));
    }

    @Test
    public void aRegistrationTheServerNeverGotIsNoSuccess() throws Exception {
        // With the server stopped, every registration attempt fails.
        stopServer();
        launch();
        // cuts the first wait before another attempt short, which ends the attempts
        final Thread test = Thread.currentThread();
        Thread waker = new Thread(() -> {
            // Spins until the test thread's top frame is sleep, called directly from
            // RegisterDeviceService, which means the service is waiting between attempts.
            for (StackTraceElement[] stack; !((stack = test.getStackTrace()).length > 1 && stack[0].getMethodName().equals("sleep")
                    && stack[1].getClassName().equals(RegisterDeviceService.class.getName())); ) {
                Thread.yield();
            }
            test.interrupt();
        });
        // Daemon, so a waker that never sees the sleep cannot keep the JVM alive.
        waker.setDaemon(true);
        waker.start();
        runStartedServices();
        // Clears the interrupt flag so it does not carry over into the rest of the test or into
        // later tests.
        Thread.interrupted();
        // The default is true, so only an explicitly stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("REG_SUCCESS", true));
    }

    @Test
    public void theFirstLaunchShowsTheWelcomeOnce() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent welcome;
        // Started intents without a component are skipped; the first one with a component must be
        // the welcome screen.
        while ((welcome = shadowOf(activity).getNextStartedActivity()).getComponent() == null) {
            // the permission request
        }
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        ActivityController<WelcomeActivity> welcomeController = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        WelcomeActivity screen = welcomeController.get();
        final PageSlider slider = (PageSlider) screen.findViewById(R.id.welcome_slider);
        // Three slides, the first one titled for the map.
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(screen.getString(R.string.welcome_title_map), ((TextView) screen.findViewById(R.id.slide_title)).getText().toString());
        // The slider advances by itself, and reaching page 1 proves it is running.
        waitFor(() -> slider.getCurrentItem() == 1);
        // the slider stops with the screen, also when it was started again
        slider.initSlider(2);
        screen.findViewById(R.id.welcome_start).performClick();
        assertTrue(screen.isFinishing());
        // After destroy and 2.5 seconds with the looper idled, the page must still be 1, proving
        // the restarted slider stopped as well.
        welcomeController.pause().stop().destroy();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, slider.getCurrentItem());

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // The second launch may still start component-less requests, but never the welcome screen
        // again.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void startingOfflineSaysSo() {
        // Having no active network at all is the offline case.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
