/*
 * Calls the service singletons directly, as the app does, against AppServer, checking paging,
 * filtering, parsing and the cache. ServerTest's setup gives each service the test's application
 * and an empty cache before every test. The customer test writes through CustomerService and reads
 * back with AuthenticationService.getCustomerData, so the server is the only link between the two.
 * The last tests feed bodies that fail to parse and unreachable URLs, and expect empty results
 * rather than exceptions.
 */
package com.brivovio.dalevida.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.domain.Field;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.domain.SearchCondition;
import com.brivovio.dalevida.domain.Zone;
import com.brivovio.dalevida.util.MapUtils;
import com.brivovio.dalevida.util.SignInPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The services as the app calls them, against the server stand-in.
 */
public class ServicesTest extends ServerTest {

    @Test
    public void pointsComeFromEveryPageWithTheirType() {
        // getAll must gather every page: 29 points with 29 distinct ids, so no page is skipped or
        // read twice, each with its type resolved.
        List<Point> points = PointService.get().getAll();
        Set<Integer> ids = new HashSet<>();
        for (Point point : points) {
            ids.add(point.getId());
            assertNotNull(point.getPointType());
        }
        assertEquals(29, ids.size());
        assertEquals(29, points.size());
    }

    @Test
    public void pointsOfATypeWithoutAConditionAreLeftOut() {
        // A condition built from type 1 alone keeps only points of that type, and it must find
        // some.
        List<Point> found = PointService.get().findPointBy(Collections.singletonList(
                new SearchCondition(PointTypeService.get().get(1))), MapUtils.getDefaultLocation());
        assertFalse(found.isEmpty());
        for (Point point : found) {
            assertEquals(Integer.valueOf(1), point.getPointType().getId());
        }
    }

    @Test
    public void pointTypesHaveFieldsWithOptionsAndAnIcon() {
        // Each of the four types has at least one field with options and an image stream that
        // BitmapService decodes to non-null; an unknown id such as 99 gives null.
        List<PointType> types = PointTypeService.get().getAll();
        assertEquals(4, types.size());
        for (PointType type : types) {
            boolean options = false;
            for (Field field : type.getFields()) {
                options |= field.hasOptions();
            }
            assertTrue(options);
            assertNotNull(BitmapService.get().getImage(type.getImageStream()));
        }
        assertEquals("Hospital", PointTypeService.get().get(1).getDescription());
        assertNull(PointTypeService.get().get(99));
    }

    @Test
    public void zonesComeFromEveryPageWithTheirColour() {
        List<Zone> zones = ZoneService.get().getAll();
        assertEquals(3, zones.size());
        for (Zone zone : zones) {
            // parseColor throws IllegalArgumentException on text it cannot read, so the call alone
            // checks each colour; every zone needs at least three points, the fewest a polygon
            // takes.
            Color.parseColor(zone.getColor());
            assertTrue(zone.getPoints().size() >= 3);
        }
    }

    @Test
    public void aPostedEventIsListedAfterwards() {
        List<Event> events = EventService.get().getAll();
        int withPoint = 0;
        for (Event event : events) {
            // Counts the events whose point was resolved with its type.
            withPoint += (event.getPoint() != null && event.getPoint().getPointType() != null) ? 1 : 0;
        }
        assertTrue(withPoint > 0);
        assertTrue(EventService.get().getEventTypes().contains("Donación de sangre"));

        // The event starts an hour from now and ends an hour after that.
        Date start = new Date(System.currentTimeMillis() + 3600000);
        Event posted = EventService.get().postEvent(new Event("Donación abierta", "Colecta en el club",
                "Donación de sangre", start, new Date(start.getTime() + 3600000)));
        // The posted event's name must be the second constructor argument, and the start is
        // compared to the minute only: dividing by 60000 drops seconds and milliseconds, so
        // 120,000 and 179,999 ms both give 2.
        assertEquals("Colecta en el club", posted.getName());
        assertEquals(start.getTime() / 60000, posted.getStart_at().getTime() / 60000);

        // updateEventsList adds the posted event to the list getAll returns, one more than before;
        // startServer then gives the service a new cache, so the next getAll reads the server,
        // which lists the event last.
        int before = events.size();
        EventService.get().updateEventsList(posted);
        assertEquals(before + 1, EventService.get().getAll().size());
        startServer();
        List<Event> fetched = EventService.get().getAll();
        assertEquals(posted.getId(), fetched.get(fetched.size() - 1).getId());
    }

    @Test
    public void customerDataIsKeptByTheServerForTheSignedInCustomer() throws Exception {
        String token = AuthenticationService.get().postToken("google-" + UUID.randomUUID());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString(SignInPreferences.AUTH_SERVER_TOKEN, token).apply();
        // A new customer has no stored data, so getCustomerData returns false.
        assertFalse(AuthenticationService.get().getCustomerData());

        Intent intent = new Intent(app, CustomerService.class)
                .putExtra("BLOOD_TYPE", "A+").putExtra("BIRTHDAY", "1/2/1990")
                .putExtra("DONATION", true).putExtra("ADDED_EVENTS", "[\"3\"]");
        // The flag is set first so the test can see CustomerService clear it after the send.
        preferences.edit().putBoolean("DATA_NEEDS_REFRESHING", true).apply();
        Robolectric.buildService(CustomerService.class, intent).create().get().onHandleIntent(intent);
        assertEquals("A+", server.getCustomerInfo(token).get("blood_type"));
        assertFalse(preferences.getBoolean("DATA_NEEDS_REFRESHING", true));

        // Clearing everything but the token shows getCustomerData refills birthday, blood type,
        // donator and added events from the server alone.
        preferences.edit().clear().putString(SignInPreferences.AUTH_SERVER_TOKEN, token).apply();
        assertTrue(AuthenticationService.get().getCustomerData());
        assertEquals("1/2/1990", preferences.getString("birthday", null));
        assertEquals("A+", preferences.getString("blood_type", null));
        assertTrue(preferences.getBoolean("donator", false));
        assertEquals("[\"3\"]", preferences.getString("added_events", null));
    }

    @Test
    public void bodiesThatDoNotParseGiveEmptyResults() {
        // Each body gives an empty result, or false, instead of throwing: text that is not JSON, a
        // type with no id, an event whose start_at is in another form, and null info.
        assertTrue(PointService.get().deserialize("<html>").isEmpty());
        assertTrue(PointTypeService.get().deserialize("[{\"description\": \"no id\"}]").isEmpty());
        // an item that lacks a field is left out, the rest of its page is kept
        assertEquals(1, ZoneService.get().deserialize("[{\"id\": 1, \"points\": []}, {\"id\": 2, \"color\": \"#55AA0000\", \"points\": []}]").size());
        assertEquals(1, PointService.get().deserialize("[{\"id\": 1}, {\"id\": 2, \"text\": \"a\", \"point_type_id\": 1, "
                + "\"latitude\": 0, \"longitude\": 0, \"address\": \"b\", \"fields\": {}}]").size());
        assertTrue(EventService.get().deserialize("[{\"id\": 1, \"start_at\": \"15/12/2026\"}]").isEmpty());
        assertFalse(AuthenticationService.get().deserialize("{\"info\": null}"));
    }

    @Test
    public void anUnreachableServerGivesTheSavedTextElseAnEmptyResult() {
        ZoneService zones = ZoneService.get();
        // The first fetch goes online and stores the text under "zones1"; the new CacheClient
        // drops the in-memory copy, so the read from port 1, where nothing answers, can only get
        // text kept outside memory.
        List<Zone> online = zones.get(app.getString(R.string.url_zone) + "?page=1", "zones1");
        zones.cacheClient = new CacheClient(app);

        List<Zone> offline = zones.get("http://localhost:1/zones?page=1", "zones1");
        assertEquals(online.size(), offline.size());
        // A key never stored gives an empty list, and the failed read puts nothing in memory under
        // it.
        assertTrue(((List<Zone>) zones.get("http://localhost:1/zones?page=1", "zones9")).isEmpty());
        assertNull(zones.cacheClient.getFromMemory("zones9"));
    }
}
