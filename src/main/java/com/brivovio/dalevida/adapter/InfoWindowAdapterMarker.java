/*
 * Supplies a custom map marker info window that shows the marker's title and snippet, inflated
 * from info_window_marker. Markers without a title get null, so the map falls back to its default
 * handling.
 */
package com.brivovio.dalevida.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brivovio.dalevida.R;

public class InfoWindowAdapterMarker implements GoogleMap.InfoWindowAdapter
{

    private Context mContext;

    public InfoWindowAdapterMarker(Context context)
    {
        mContext = context;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Returning null here, when getInfoWindow has also returned null, lets the map use its
        // default contents.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        View popUp = null;

        if (marker.getTitle() != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            popUp = inflater.inflate(R.layout.info_window_marker, null);

            TextView title = (TextView) popUp.findViewById(R.id.marker_title);
            title.setText(marker.getTitle());

            TextView address = (TextView) popUp.findViewById(R.id.marker_address);
            // The snippet fills the address field.
            address.setText(marker.getSnippet());
        }

        return popUp;
    }
}
