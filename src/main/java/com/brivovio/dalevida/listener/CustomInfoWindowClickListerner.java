/*
 * Opens PointDescriptionActivity for the marker whose info window is tapped, passing the Point
 * whose text equals the marker title as the "POINT" extra. Points are indexed by text when the
 * listener is built and re-indexed by setPoints.
 */
package com.brivovio.dalevida.listener;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brivovio.dalevida.PointDescriptionActivity;
import com.brivovio.dalevida.domain.Point;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomInfoWindowClickListerner implements GoogleMap.OnInfoWindowClickListener {

    private final Context mContext;
    private Map<String, Point> mPoints;

    public CustomInfoWindowClickListerner(Context context, List<Point> points) {
        mContext = context;
        mPoints = createMap(points);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Intent intent = new Intent(mContext, PointDescriptionActivity.class);
        // A title that matches no point's text gives null, which is still put as the extra.
        Point point = mPoints.get(marker.getTitle());
        intent.putExtra("POINT", point);
        mContext.startActivity(intent);
    }

    private Map<String, Point> createMap(List<Point> points) {
        Map<String, Point> map = new HashMap<>();
        for (Point myPoint : points) {
            // Points that share a text collapse to the last one in the list.
            map.put(myPoint.getText(), myPoint);
        }
        return map;
    }

    public void setPoints(List<Point> points) {
        mPoints = createMap(points);
    }
}
