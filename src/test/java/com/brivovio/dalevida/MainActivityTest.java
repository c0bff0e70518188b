package com.brivovio.dalevida;

import com.brivovio.dalevida.fragment.MapFragment;
import com.brivovio.dalevida.service.ServerTest;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ServerTest {

    @Test
    public void startShowsTheMapWithItsPointsAndZones() throws Exception {
        MainActivity activity = launch();
        assertTrue(current(activity) instanceof MapFragment);
        GoogleMap map = map(activity);
        assertEquals(3, map.getPolygons().size());
        assertTrue(map.getMarkers().size() > 20);
    }
}
