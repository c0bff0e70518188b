package com.brivovio.dalevida;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.service.CustomerService;
import com.brivovio.dalevida.util.DateUtils;
import com.brivovio.dalevida.util.GlobalConstants;
import com.brivovio.dalevida.util.PersonalInfoConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the event passed as extra EVENT and adds it to the phone's first calendar. The ids of the
 * events added are kept as a JSON array and sent to the server.
 */
public class EventDescriptionActivity extends AppCompatActivity {

    private Event mEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_description);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEvent = (Event) getIntent().getSerializableExtra("EVENT");
        ((TextView) findViewById(R.id.event_name)).setText(mEvent.getName());
        ((TextView) findViewById(R.id.event_description)).setText(mEvent.getDescription());

        Calendar start = Calendar.getInstance();
        start.setTime(mEvent.getStart_at());
        SimpleDateFormat timeFormat = new SimpleDateFormat(GlobalConstants.HOUR_MINUTE_FORMAT);
        ((TextView) findViewById(R.id.event_date)).setText(DateUtils.formatDate(start) + ", "
                + timeFormat.format(mEvent.getStart_at()) + " - " + timeFormat.format(mEvent.getFinish_at()));

        TextView address = (TextView) findViewById(R.id.event_address);
        if (mEvent.getPoint() != null) {
            address.setText(mEvent.getPoint().getAddress());
        } else {
            address.setVisibility(View.GONE);
        }

        findViewById(R.id.event_add_to_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCalendar();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings({"ResourceType"})
    private void addToCalendar() {
        // The events list asked for these permissions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.calendar_permission_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        Cursor calendars = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID }, null, null, null);
        if (calendars == null || !calendars.moveToFirst()) {
            Toast.makeText(this, R.string.calendar_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        long calendarId = calendars.getLong(0);
        calendars.close();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, mEvent.getName());
        values.put(CalendarContract.Events.DESCRIPTION, mEvent.getDescription());
        values.put(CalendarContract.Events.DTSTART, mEvent.getStart_at().getTime());
        values.put(CalendarContract.Events.DTEND, mEvent.getFinish_at().getTime());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (mEvent.getPoint() != null) {
            values.put(CalendarContract.Events.EVENT_LOCATION, mEvent.getPoint().getAddress());
        }
        getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        saveAddedEvent();
        Toast.makeText(this, R.string.event_added_to_calendar, Toast.LENGTH_SHORT).show();
    }

    private void saveAddedEvent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            JSONArray addedEvents = new JSONArray(preferences.getString(PersonalInfoConstants.CALENDAR_EVENTS_PREFERENCES_KEY, "[]"));
            addedEvents.put(String.valueOf(mEvent.getId()));
            preferences.edit()
                    .putString(PersonalInfoConstants.CALENDAR_EVENTS_PREFERENCES_KEY, addedEvents.toString())
                    .putBoolean(PersonalInfoConstants.DATA_NEEDS_REFRESHING, true)
                    .apply();

            Intent serviceIntent = new Intent(this, CustomerService.class);
            serviceIntent.putExtra(PersonalInfoConstants.CALENDAR_EVENTS_INTENT_KEY, addedEvents.toString());
            startService(serviceIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
