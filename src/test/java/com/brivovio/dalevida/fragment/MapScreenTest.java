/*
 * Checks the map screen of MainActivity and the point list its toolbar button switches to, against
 * the points AppServer serves. Each test launches the activity and takes the GoogleMap through the
 * inherited map helper, which waits until markers are drawn. It then finds markers by title with
 * marker and compares positions with assertAt. OnePlaceGeocoder replaces Geocoder for the address
 * search, records the thread it ran on and answers at once through the listener. Other tests
 * follow a point from the map or the list into PointDescriptionActivity and back.
 */
package com.brivovio.dalevida.fragment;

import android.Manifest;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.PointDescriptionActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.service.ServerTest;
import com.brivovio.dalevida.util.MapUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapScreenTest extends ServerTest {

    /**
     * Returns the first marker whose title equals the given one, a null title matching only
     * untitled markers, or null when none matches, so callers that use the result at once fail
     * with a NullPointerException.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Latitude and longitude are each compared within 1e-9 degrees, close enough to require the
     * same place without relying on exact double equality.
     */
    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void mapShowsPointsWithTheirIconTodaysEventPointAndColouredZones() throws Exception {
        GoogleMap map = map(launch());
        // 29 points; today's event is at one of them, drawn once, with the point's own text
        assertEquals(29, map.getMarkers().size());
        assertNotNull(marker(map, "Colecta Plaza de Mayo"));
        // The hospital marker has a bitmap icon, a snippet that starts with its address line and
        // further text holding its phone number.
        Marker hospital = marker(map, "Hospital Fernández");
        assertNotNull(hospital.getIcon().getBitmap());
        assertTrue(hospital.getSnippet().startsWith("Cerviño 3356, CABA\n"));
        assertTrue(hospital.getSnippet().contains("4808-2600"));
        // Only the fill colour of the first polygon is checked.
        assertEquals(0x5500AA00, map.getPolygons().get(0).getFillColor());
    }

    @Test
    public void myLocationButtonCentresOnTheLastKnownLocation() throws Exception {
        // Fine location is granted and the GPS last known location set before launch, so the
        // activity finds both when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-34.59);
        location.setLongitude(-58.39);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        MainActivity activity = launch();
        GoogleMap map = map(activity);

        // The floating button moves the camera to that location at MapUtils.getDefaultZoom,
        // compared exactly, and turns on the map's my-location layer.
        activity.findViewById(R.id.fab_my_location).performClick();
        assertAt(new LatLng(-34.59, -58.39), map.getCameraPosition().target);
        assertEquals(MapUtils.getDefaultZoom(), map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void searchingAPointNameCentresTheMapOnItAndARecreationKeepsIt() throws Exception {
        ActivityController<MainActivity> controller = start();
        GoogleMap map = map(controller.get());
        ((SearchView) controller.get().findViewById(R.id.search_view)).setQuery("hospital fernández", true);
        // The lower-case query still finds "Hospital Fernández"; both the camera target and the
        // activity's getMyLocation must move to that marker.
        LatLng position = marker(map, "Hospital Fernández").getPosition();
        assertAt(position, map.getCameraPosition().target);
        assertAt(position, controller.get().getMyLocation());

        // recreate builds a new activity, so the map and getMyLocation are read again from
        // controller.get(); both must keep the searched position.
        controller.recreate();
        assertAt(position, map(controller.get()).getCameraPosition().target);
        assertAt(position, controller.get().getMyLocation());
    }

    /**
     * The phone's geocoder, answering one place for any text but "nowhere".
     */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * Holds the thread of the latest geocoding call, so the test can check the lookup ran off
         * the main thread; static because Robolectric creates the shadow instances itself.
         */
        static Thread thread;

        /**
         * Replaces the listener form of getFromLocationName; it ignores max and the bounds and
         * calls back before returning, with one address at fixed coordinates, or an empty list for
         * "nowhere".
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            thread = Thread.currentThread();
            android.location.Address address = new android.location.Address(Locale.getDefault());
            address.setLatitude(-34.6);
            address.setLongitude(-58.42);
            listener.onGeocode(name.equals("nowhere") ? Collections.<android.location.Address>emptyList() : Collections.singletonList(address));
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void searchingAnAddressDropsAMarkerThereElseSaysNoResult() throws Exception {
        MainActivity activity = launch();
        GoogleMap map = map(activity);
        SearchView search = (SearchView) activity.findViewById(R.id.search_view);
        search.setQuery("Av. Rivadavia 4000", true);
        // A found address adds one marker, 30 in all, and centres the camera on the geocoded
        // coordinates; the geocoder must not have run on the main looper's thread.
        waitFor(() -> map.getMarkers().size() == 30);
        assertNotEquals(Looper.getMainLooper().getThread(), OnePlaceGeocoder.thread);
        assertAt(new LatLng(-34.6, -58.42), map.getCameraPosition().target);

        // An empty answer shows the no-result toast and adds no marker, so the count stays at 29.
        search.setQuery("nowhere", true);
        waitFor(() -> app.getString(R.string.activity_main_no_result).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(29, map.getMarkers().size());
    }

    @Test
    public void infoWindowOpensThePointDescription() throws Exception {
        MainActivity activity = launch();
        GoogleMap map = map(activity);
        // The registered info window listener is called directly with the hospital marker; it must
        // start PointDescriptionActivity with that point in the "POINT" extra.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Hospital Fernández"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PointDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hospital Fernández", ((Point) intent.getSerializableExtra("POINT")).getText());
    }

    @Test
    public void listShowsThePointsNearestFirstAndOpensTheirDescription() throws Exception {
        MainActivity activity = launch();
        map(activity);
        // The points are loaded by the map wait before the toolbar button switches to the list.
        activity.findViewById(R.id.toolbar_button).performClick();
        RecyclerView list = list(activity);

        List<Point> points = activity.getPoints();
        assertEquals(29, list.getAdapter().getItemCount());
        LatLng here = MapUtils.getDefaultLocation();
        // Each point is no farther from MapUtils.getDefaultLocation than the next, so getPoints is
        // sorted nearest first from the default location.
        for (int i = 1; i < points.size(); i++) {
            assertTrue(MapUtils.calculateDistanceBetween(here, points.get(i - 1).getPosition())
                    <= MapUtils.calculateDistanceBetween(here, points.get(i).getPosition()));
        }
        // Picks the first point whose content holds a dash; at least one loaded point must have
        // one, or the index runs past the list.
        int phone = 0;
        while (!points.get(phone).getContent().contains("-")) {
            phone++;
        }
        // A type 0 row bound at that position shows the point's name, and its content text must
        // carry a span whose link starts with "tel:".
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, phone);
        assertEquals(points.get(phone).getText(), ((TextView) row.itemView.findViewById(R.id.listItemName)).getText().toString());
        Spanned content = (Spanned) ((TextView) row.itemView.findViewById(R.id.listItemContent)).getText();
        assertTrue(content.getSpans(0, content.length(), URLSpan.class)[0].getURL().startsWith("tel:"));

        row.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(points.get(phone).getText(), ((Point) intent.getSerializableExtra("POINT")).getText());

        // The description built from the row's intent shows the name and address, a type text, and
        // fields that include "barrio: " with at least one link; the home menu item finishes it.
        PointDescriptionActivity description = Robolectric.buildActivity(PointDescriptionActivity.class, intent).setup().get();
        assertEquals(points.get(phone).getText(), ((TextView) description.findViewById(R.id.point_name)).getText().toString());
        assertEquals(points.get(phone).getAddress(), ((TextView) description.findViewById(R.id.point_address)).getText().toString());
        assertNotNull(((TextView) description.findViewById(R.id.point_type)).getText());
        Spanned fields = (Spanned) ((TextView) description.findViewById(R.id.point_fields)).getText();
        assertTrue(fields.toString().contains("barrio: "));
        assertTrue(fields.getSpans(0, fields.length(), URLSpan.class).length > 0);
        shadowOf(description).clickMenuItem(android.R.id.home);
        assertTrue(description.isFinishing());
    }

    @Test
    public void searchingAPointInTheListOpensTheMapOnIt() throws Exception {
        MainActivity activity = launch();
        map(activity);
        activity.findViewById(R.id.toolbar_button).performClick();
        list(activity);
        assertTrue(current(activity) instanceof PointListFragment);

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("Hospital Garrahan", true);
        // Idling lets the search made from the list switch back to the map fragment, which must be
        // centred on the Garrahan marker.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof MapFragment);
        GoogleMap map = map(activity);
        assertAt(marker(map, "Hospital Garrahan").getPosition(), map.getCameraPosition().target);

        // Going back to the list must remove the map fragment, so R.id.map is no longer found in
        // the activity's fragment manager.
        activity.findViewById(R.id.toolbar_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof PointListFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
    }
}
