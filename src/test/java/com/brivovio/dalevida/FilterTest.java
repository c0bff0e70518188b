/*
 * Drives the whole filter round trip through ServerTest and checks that the chosen conditions
 * shrink both the map and the list. The main activity's filter menu item starts
 * PointFilterActivity. The test reads that intent's extras and builds the filter screen from them.
 * It switches off the first point type and narrows the second to a radius of 2000 and a field
 * value taken from a nearby point. Then it hands the filter's result back to the main activity by
 * hand. The assertions check every remaining point, the markers, the absence of zone polygons and
 * the list count against that choice.
 */
package com.brivovio.dalevida;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovio.dalevida.domain.Field;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.domain.SearchCondition;
import com.brivovio.dalevida.service.ServerTest;
import com.brivovio.dalevida.util.MapUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends ServerTest {

    @Test
    public void conditionsSetInTheFilterChangeTheMapAndTheList() throws Exception {
        final MainActivity activity = launch();
        GoogleMap map = map(activity);
        final List<Point> unfiltered = activity.getPoints();

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        List<SearchCondition> conditions = (List<SearchCondition>) intent.getSerializableExtra("SEARCH_CONDITIONS");
        // The intent carries the conditions and the point types as serializable lists, four of
        // each.
        assertEquals(4, conditions.size());
        assertEquals(4, ((List<PointType>) intent.getSerializableExtra("POINT_TYPES")).size());

        final PointFilterActivity filter = Robolectric.buildActivity(PointFilterActivity.class, intent).setup().get();
        waitFor(() -> filter.findViewById(R.id.filterZoneName) != null);
        SwitchCompat zones = (SwitchCompat) filter.findViewById(R.id.filterZoneName);
        assertEquals(filter.getString(R.string.activity_filter_zones_text), zones.getText().toString());

        // Row 0 is the first condition; unchecking its switch must remove every point of that
        // type.
        RecyclerView rows = (RecyclerView) filter.findViewById(R.id.filterRecyclerView);
        ((SwitchCompat) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.filterItemName)).setChecked(false);
        ViewGroup second = (ViewGroup) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filterItemSubmenu);
        // The radius row opens a number dialog. Typing 2000 and pressing OK sets the second
        // condition's distance, which is later checked as under 2 in calculateDistanceBetween's
        // units.
        second.findViewById(R.id.filterItemSubmenuDistanceRadius).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textPicker)).setText("2000");
        ShadowDialog.getLatestDialog().findViewById(R.id.numberDialogOkButton).performClick();
        // the row of the first field with options, after the radius row; its value is the one of a
        // point of that type about 1 km away
        PointType type = conditions.get(1).getPointType();
        // The field needs options because its value is later picked from the dialog's list by its
        // index in getAvailableValues.
        Field field = type.getFields().get(0).hasOptions() ? type.getFields().get(0) : type.getFields().get(1);
        String value = null;
        // Every point of the type within 1.5 of the default location overwrites value, so the last
        // such point decides. The radius of 2 set above keeps that point.
        for (Point point : unfiltered) {
            if (point.getPointType().getId().equals(type.getId())
                    && MapUtils.calculateDistanceBetween(MapUtils.getDefaultLocation(), point.getPosition()) < 1.5) {
                value = point.getFields().get(field.getName());
            }
        }
        // Child 0 is the radius row, so child 1 is the row of the chosen field; clicking it opens
        // a list dialog.
        second.getChildAt(1).performClick();
        ListView values = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The item clicked sits at the value's index in the field's options, so the row must then
        // show exactly that value.
        values.performItemClick(null, field.getAvailableValues().indexOf(value), 0);
        assertEquals(value, ((TextView) second.getChildAt(1).findViewById(R.id.filterRowValue)).getText().toString());
        // a row bound again shows the same field rows and the picked value
        int fieldRows = second.getChildCount();
        // Binding the same holder again must not add the field rows a second time.
        rows.getAdapter().bindViewHolder(rows.findViewHolderForAdapterPosition(1), 1);
        assertEquals(fieldRows, second.getChildCount());
        assertEquals(value, ((TextView) second.getChildAt(1).findViewById(R.id.filterRowValue)).getText().toString());

        filter.onBackPressed();
        assertEquals(PointFilterActivity.OK, shadowOf(filter).getResultCode());
        // Robolectric does not deliver the result by itself, so the filter's result intent is
        // passed to the main activity here.
        shadowOf(activity).receiveResult(intent, PointFilterActivity.OK, shadowOf(filter).getResultIntent());
        // Compares references: the wait ends once the activity holds a different points list.
        waitFor(() -> activity.getPoints() != unfiltered);

        List<Point> points = activity.getPoints();
        int fromSecond = 0;
        for (Point point : points) {
            // The switched-off first type must be gone completely.
            assertFalse(point.getPointType().getId().equals(conditions.get(0).getPointType().getId()));
            if (point.getPointType().getId().equals(type.getId())) {
                fromSecond++;
                // Points of the second type must lie inside the radius and carry the picked value.
                assertTrue(MapUtils.calculateDistanceBetween(MapUtils.getDefaultLocation(), point.getPosition()) < 2);
                assertTrue(point.fieldHasValue(field.getName(), value));
            }
        }
        assertTrue(points.size() < unfiltered.size());
        assertTrue(fromSecond > 0);
        // The marker count must also fall below this fixed bound.
        assertTrue(map.getMarkers().size() < 29);
        Set<String> titles = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Titles go into a set, so this proves every point has a marker but not the reverse.
        for (Point point : points) {
            assertTrue(titles.contains(point.getText()));
        }
        // the zone switch was left off
        assertTrue(map.getPolygons().isEmpty());

        activity.findViewById(R.id.toolbar_button).performClick();
        // The toolbar button shows the list, whose adapter must hold exactly the filtered points.
        assertEquals(points.size(), list(activity).getAdapter().getItemCount());
    }
}
