package com.brivovio.dalevida;

import android.support.v4.app.Fragment;

import com.brivovio.dalevida.fragment.MapFragment;
import com.brivovio.dalevida.service.ServerTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ServerTest {

    @Test
    public void startShowsTheMapWithPointsAndZones() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(map instanceof MapFragment);
        final GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        waitFor(() -> googleMap[0] != null && !googleMap[0].getMarkers().isEmpty());
        for (Marker m : googleMap[0].getMarkers()) System.out.println(m.getTitle() + " | " + m.getSnippet());
        System.out.println("polygons " + googleMap[0].getPolygons().size());
    }
}
