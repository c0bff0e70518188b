/*
 * Drives the event screens of MainActivity under Robolectric against the AppServer that ServerTest
 * starts. Each test opens a screen through a menu item and waits for its background load with the
 * inherited waitFor, list or current helpers. It then checks what the user sees and what the app
 * hands on: the intent to EventDescriptionActivity, the calendar insert, the "added_events"
 * preference and the intent to CustomerService. The form tests go through the add-event fragment,
 * set dates with pickDate, and end either on a toast with the form still current or back on the
 * map.
 */
package com.brivovio.dalevida.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivovio.dalevida.EventDescriptionActivity;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.service.CustomerService;
import com.brivovio.dalevida.service.ServerTest;
import com.brivovio.dalevida.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends ServerTest {

    /**
     * Reads the text of the TextView with the given id under view; the cast throws if the id names
     * another kind of widget and a missing id gives a NullPointerException, so callers pass only
     * ids of text views present in that row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Follows one event the whole way: list, row click, description screen, calendar insert, then
     * the preference and the service intent that record it.
     */
    @Test
    public void eventsListedByMonthOpenTheirDescriptionWhichAddsThemToTheCalendar() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_events);
        RecyclerView list = list(activity);
        // Opening the event list asks for both calendar permissions in one request, read first
        // then write; the array comparison also fails if the order changes.
        assertEquals(activity.getString(R.string.event_list_title), activity.getSupportActionBar().getTitle());
        assertArrayEquals(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Position 0 is bound as view type 0, the month header; its text is the month name, " de "
        // and the year of the current date, so the list must start with the current month.
        RecyclerView.ViewHolder header = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(header, 0);
        Calendar now = Calendar.getInstance();
        assertEquals(DateUtils.getMonthName(now.get(Calendar.MONTH)) + " de " + now.get(Calendar.YEAR), text(header.itemView, R.id.txt_header_item));
        // today's first event, at a point
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(row, 1);
        // The row shows today's day of month, and its click must start an activity whose "EVENT"
        // extra carries the same name as the row.
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(row.itemView, R.id.eventDayNumber));
        row.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Event event = (Event) intent.getSerializableExtra("EVENT");
        assertEquals(text(row.itemView, R.id.listItemName), event.getName());

        // The description activity is built from the very intent the row click started, so it
        // reads the Event as the list passed it; setup takes it through create, start and resume.
        EventDescriptionActivity description = Robolectric.buildActivity(EventDescriptionActivity.class, intent).setup().get();
        View screen = description.getWindow().getDecorView();
        assertEquals(event.getName(), text(screen, R.id.event_name));
        assertEquals(event.getPoint().getAddress(), text(screen, R.id.event_address));
        // Only the start of the date line is fixed: DateUtils.formatDate of today followed by ",
        // ".
        assertTrue(text(screen, R.id.event_date).startsWith(DateUtils.formatDate(now) + ", "));

        // The permissions are granted only after the list asked for them, so the add button finds
        // them held when clicked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Any query on the calendars URI gets this cursor: moveToFirst always succeeds and every
        // getLong returns 7, so whichever column the app reads as the calendar id, the insert must
        // carry 7; close does nothing so the app may close it freely.
        shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        screen.findViewById(R.id.event_add_to_calendar).performClick();
        // Only the first insert is checked; it must target the events URI with the event's name,
        // calendar 7, its start in milliseconds and its point's address as location.
        ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals(event.getName(), added.getAsString(CalendarContract.Events.TITLE));
        assertEquals(Long.valueOf(7), added.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(Long.valueOf(event.getStart_at().getTime()), added.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(event.getPoint().getAddress(), added.getAsString(CalendarContract.Events.EVENT_LOCATION));

        // The expected text is a JSON array holding the one id as a string, e.g. an id of 12 gives
        // ["12"]; the same text must be in the preference and in the extra sent to
        // CustomerService.
        String ids = "[\"" + event.getId() + "\"]";
        assertEquals(ids, PreferenceManager.getDefaultSharedPreferences(app).getString("added_events", null));
        Intent sent = null;
        // Drains every started service and keeps only the last, which must be the CustomerService
        // start made by the calendar add.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            sent = started;
        }
        assertEquals(CustomerService.class.getName(), sent.getComponent().getClassName());
        assertEquals(ids, sent.getStringExtra("ADDED_EVENTS"));
    }

    /**
     * Clicks the button that opens a DatePickerDialog, sets the day on the latest dialog and
     * confirms it, then idles the main looper so the date reaches the form before the next click;
     * the Calendar month is passed zero-based, as updateDate takes it.
     */
    private static void pickDate(MainActivity activity, int button, Calendar date) {
        activity.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEventChecksTheFormThenPostsTheEventWhichIsListed() throws Exception {
        ActivityController<MainActivity> controller = start();
        final MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_add_event);
        // The form counts as loaded only once the type spinner exists and has an adapter.
        waitFor(() -> activity.findViewById(R.id.comboTipoEvento) != null
                && ((Spinner) activity.findViewById(R.id.comboTipoEvento)).getAdapter() != null);
        // to the background and back
        controller.pause().stop().restart().start().resume();
        // After the restart the title and the hidden search view must still match the add-event
        // screen.
        assertEquals(activity.getString(R.string.add_event_title), activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.search_view).getVisibility());

        View done = activity.findViewById(R.id.toolbar_button);
        EditText name = (EditText) activity.findViewById(R.id.editNombre);
        EditText description = (EditText) activity.findViewById(R.id.editDescripcion);
        // An empty form is refused with an error set on both the name and the description field.
        done.performClick();
        assertNotNull(name.getError());
        assertNotNull(description.getError());

        // A random UUID makes the title unique, so a match in the list can only be this event,
        // even with events posted by earlier tests still on the server.
        String title = "Charla " + UUID.randomUUID();
        name.setText(title);
        description.setText("Prevención cardiovascular");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // An end date of yesterday lies before the start, so the form is refused with a toast and
        // stays current.
        pickDate(activity, R.id.buttonFechaFin, yesterday);
        done.performClick();
        assertEquals("La fecha de fin debe ser posterior a la de inicio", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof AddEventFragment);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // With the end tomorrow the form passes; the post completes in the background and the app
        // returns to the map, with the app title and the search view shown again.
        pickDate(activity, R.id.buttonFechaFin, tomorrow);
        done.performClick();
        waitFor(() -> current(activity) instanceof MapFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_events);
        RecyclerView list = list(activity);
        boolean listed = false;
        // Every position is bound with its own view type; header rows have no listItemName, so the
        // null check skips them before the text is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            listed |= row.itemView.findViewById(R.id.listItemName) != null && text(row.itemView, R.id.listItemName).equals(title);
        }
        assertTrue(listed);
    }

    @Test
    public void anEventNeedsItsTypeWhichMayNotHaveLoaded() throws Exception {
        // With the server down no event type loads; the spinner still gets an adapter, ending the
        // wait, but no type is chosen and the submit is refused with a toast while the form stays
        // current.
        stopServer();
        final MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_add_event);
        waitFor(() -> ((Spinner) activity.findViewById(R.id.comboTipoEvento)).getAdapter() != null);
        ((EditText) activity.findViewById(R.id.editNombre)).setText("Charla");
        ((EditText) activity.findViewById(R.id.editDescripcion)).setText("Prevención");
        activity.findViewById(R.id.toolbar_button).performClick();
        assertEquals("Elija el tipo de evento", ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof AddEventFragment);
    }
}
