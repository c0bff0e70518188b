/*
 * Checks the personal data screen and the sending of customer data to AppServer. signedIn gets a
 * token from AuthenticationService for a new random account and stores it, so each test works with
 * its own customer. Saving writes the values to the default preferences and sets
 * DATA_NEEDS_REFRESHING. runStartedServices then runs the queued CustomerService intents, after
 * which the server holds the data and the flag is false.
 */
package com.brivovio.dalevida.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.service.AuthenticationService;
import com.brivovio.dalevida.service.ServerTest;
import com.brivovio.dalevida.util.SignInPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserInfoTest extends ServerTest {

    /**
     * The random UUID gives each call a new customer on the server; apply updates the in-memory
     * preferences at once, so the token is readable before the activity starts.
     */
    private SharedPreferences signedIn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString(SignInPreferences.AUTH_SERVER_TOKEN,
                AuthenticationService.get().postToken("google-" + UUID.randomUUID())).apply();
        return preferences;
    }

    @Test
    public void personalDataIsCheckedSavedAndSentToTheServer() throws Exception {
        SharedPreferences preferences = signedIn();
        ActivityController<MainActivity> controller = start();
        final MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_personal_data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // to the background and back
        controller.pause().stop().restart().start().resume();
        assertEquals(activity.getString(R.string.user_menu_personal_info), activity.getSupportActionBar().getTitle());
        View done = activity.findViewById(R.id.toolbar_button);
        EditText date = (EditText) activity.findViewById(R.id.editFechaNacimiento);
        EditText email = (EditText) activity.findViewById(R.id.editEmail);

        // An impossible day, 31 February, is refused with the date format toast.
        date.setText("31/02/1990");
        done.performClick();
        assertEquals(activity.getString(R.string.date_input_format_warning), ShadowToast.getTextOfLatestToast());
        // A day and month without leading zeros pass, so only the malformed email is refused, with
        // its own toast, and the screen stays current.
        date.setText("1/2/1990");
        email.setText("ana@");
        done.performClick();
        assertEquals(activity.getString(R.string.email_input_format_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof UserInfoFragment);

        email.setText("ana@ejemplo.com.ar");
        ((Spinner) activity.findViewById(R.id.comboTiposSangre)).setSelection(4);
        ((CheckBox) activity.findViewById(R.id.checkContactDonation)).setChecked(true);
        // Spinner position 4 must give "A+"; saving keeps the birthday as typed and sets the
        // refresh flag before anything is sent.
        done.performClick();
        assertEquals("1/2/1990", preferences.getString("birthday", null));
        assertEquals("A+", preferences.getString("blood_type", null));
        assertTrue(preferences.getBoolean("DATA_NEEDS_REFRESHING", false));
        waitFor(() -> current(activity) instanceof MapFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // The server gets the data only when the started services run; then it holds the email,
        // the blood type and donator true, and the flag is cleared.
        runStartedServices();
        Map<String, Object> info = server.getCustomerInfo(preferences.getString(SignInPreferences.AUTH_SERVER_TOKEN, null));
        assertEquals("ana@ejemplo.com.ar", info.get("contact_email"));
        assertEquals("A+", info.get("blood_type"));
        assertEquals(true, info.get("donator"));
        assertFalse(preferences.getBoolean("DATA_NEEDS_REFRESHING", true));

        // a cleared birthday is saved with the other changes
        shadowOf(activity).clickMenuItem(R.id.action_personal_data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.editFechaNacimiento)).setText("");
        ((EditText) activity.findViewById(R.id.editEmail)).setText("ana@ejemplo.com");
        activity.findViewById(R.id.toolbar_button).performClick();
        runStartedServices();
        // An emptied birthday is saved as an empty string rather than dropped, and the changed
        // email reaches the server in the same send.
        assertEquals("", preferences.getString("birthday", null));
        assertEquals("ana@ejemplo.com", server.getCustomerInfo(preferences.getString(SignInPreferences.AUTH_SERVER_TOKEN, null)).get("contact_email"));
    }

    /**
     * Data stored with the flag still set is sent by the next launch once its services run, and
     * the flag is cleared afterwards.
     */
    @Test
    public void personalDataThatNeverReachedTheServerIsSentAtTheNextStart() throws Exception {
        SharedPreferences preferences = signedIn();
        preferences.edit().putBoolean("DATA_NEEDS_REFRESHING", true).putString("birthday", "3/4/1985")
                .putString("blood_type", "0-").putString("contact_email", "luis@ejemplo.com").apply();
        launch();
        runStartedServices();
        Map<String, Object> info = server.getCustomerInfo(preferences.getString(SignInPreferences.AUTH_SERVER_TOKEN, null));
        assertEquals("3/4/1985", info.get("birthday"));
        assertEquals("0-", info.get("blood_type"));
        assertEquals("luis@ejemplo.com", info.get("contact_email"));
        assertFalse(preferences.getBoolean("DATA_NEEDS_REFRESHING", true));
    }
}
