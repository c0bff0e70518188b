/*
 * Shows points and zones on a Google map, with clustered point markers, a my-location button and
 * place search. newInstance stores a start camera position in the arguments. onCreate reads that
 * position, saved state may replace it, and onMapReady sets up the map, starts MapDrawerTask and
 * moves the camera there. MapDrawerTask loads matching points, zones and the points of today's
 * events in the background, then replaces the drawn polygons and cluster items. Search looks first
 * in the activity's last loaded points and falls back to the Geocoder, and a filter result reruns
 * MapDrawerTask.
 */
package com.brivovio.dalevida.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.adapter.InfoWindowAdapterMarker;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.SearchCondition;
import com.brivovio.dalevida.domain.Vertex;
import com.brivovio.dalevida.domain.Zone;
import com.brivovio.dalevida.listener.CustomInfoWindowClickListerner;
import com.brivovio.dalevida.service.BitmapService;
import com.brivovio.dalevida.service.EventService;
import com.brivovio.dalevida.service.PointService;
import com.brivovio.dalevida.service.ZoneService;
import com.brivovio.dalevida.util.DateUtils;
import com.brivovio.dalevida.util.GlobalConstants;
import com.brivovio.dalevida.util.MapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapFragment extends MainFragment
        implements  OnMapReadyCallback {


    /**
     * Root layout, used in onMapReady to find the my-location button.
     */
    private View mRootView;

    private GoogleMap mMap;
    /**
     * Clusters the point markers. It also receives the map's camera and marker click events, so
     * clusters re-form when the zoom changes.
     */
    private ClusterManager mClusterManager;
    /**
     * Its point list is replaced after every load, so info window clicks work on the points
     * currently drawn.
     */
    private CustomInfoWindowClickListerner mInfoWindowClickListener;

    /**
     * Marker dropped by the last Geocoder search; it is removed before a new search and on each
     * reload.
     */
    private Marker mSearchMarker;
    /**
     * Polygons of the drawn zones, kept so that the next load can remove them from the map.
     */
    private List<Polygon> mZonePolygons = new ArrayList<>();
    /**
     * Camera target and zoom to open with. They start from the arguments and may be replaced by
     * saved state.
     */
    private LatLng mLastLocation;
    private Integer mLastZoom;

    public static MapFragment newInstance(LatLng initialLocation, Integer initialZoom) {
        MapFragment fragment = new MapFragment();

        Bundle args = new Bundle();
        args.putParcelable("LAST_LOCATION", initialLocation);
        // putInt unboxes initialZoom, so a null zoom throws here.
        args.putInt("LAST_ZOOM", initialZoom);

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Required empty public constructor */
    public MapFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is null unless the fragment was made through newInstance, so this line
        // depends on newInstance.
        mLastLocation = args.getParcelable("LAST_LOCATION");
        mLastZoom = args.getInt("LAST_ZOOM");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_map, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate, so saved values replace the ones from the arguments and the camera
        // comes back where it was before the fragment was recreated.
        if (savedInstanceState != null) {
            mLastLocation = savedInstanceState.getParcelable("LAST_LOCATION");
            mLastZoom = savedInstanceState.getInt("LAST_ZOOM");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the live camera, or the MapUtils defaults when the map has not loaded yet.
        outState.putParcelable("LAST_LOCATION", getLastLocation());
        outState.putInt("LAST_ZOOM", getLastZoom());

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.mMap = googleMap;
        Context context = getContext();

        // Disable toolbar that appears when a marker is clicked
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Disable default my location button
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Clustering points
        mMap.setInfoWindowAdapter(new InfoWindowAdapterMarker(context));
        // Starts with an empty point list, which MapDrawerTask fills after each load.
        mInfoWindowClickListener = new CustomInfoWindowClickListerner(context, new ArrayList<Point>());
        mMap.setOnInfoWindowClickListener(mInfoWindowClickListener);
        mClusterManager = new ClusterManager<>(context, mMap);
        // The cluster manager receives camera changes and marker clicks, so it can recluster and
        // handle taps on clusters.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setRenderer(new DefaultClusterRenderer<Point>(context, mMap, mClusterManager){
            @Override
            protected void onBeforeClusterItemRendered(Point item, MarkerOptions markerOptions) {
                markerOptions.position(item.getPosition());
                markerOptions.title(item.getText());
                markerOptions.snippet(item.getContent());

                byte[] stream = item.getPointType().getImageStream();
                // Points whose type has no image bytes keep the renderer's default marker icon.
                if(stream.length>0){
                    Bitmap bmp = BitmapService.get().getImage(stream);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
                }

                super.onBeforeClusterItemRendered(item, markerOptions);
            }
        });

        // Register onClick method to my location button
        FloatingActionButton myLocationButton = (FloatingActionButton) mRootView.findViewById(R.id.fab_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyLocation(MapUtils.getDefaultZoom());
            }
        });

        // Recover last state to end with moveCamera
        new MapDrawerTask().execute();
        // Shows the location dot only if fine location is already granted.
        addMyLocation();
        // moveCamera jumps without animation, so the map opens directly on the saved or initial
        // position.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastLocation, mLastZoom));
    }

    /**
     * Replaces every cluster item with the given points and reclusters. A Set argument selects
     * this overload, while the List<Zone> overload handles zones.
     */
    private void draw(Collection<Point> points){
        mClusterManager.clearItems();
        mClusterManager.addItems(points);
        mClusterManager.cluster();
    }

    /**
     * Adds one polygon per zone from its vertices, using the zone color for both stroke and fill;
     * Color.parseColor throws IllegalArgumentException on a color string it cannot read. Each
     * polygon is recorded in mZonePolygons so the next load can remove it.
     */
    private void draw(List<Zone> zones){
        for ( Zone zone : zones ) {
            List<LatLng> latLngs = new ArrayList<>();
            for (Vertex vertex : zone.getPoints()) {
                latLngs.add(vertex.getPosition());
            }

            PolygonOptions options = new PolygonOptions()
                    .addAll(latLngs)
                    .strokeColor(Color.parseColor(zone.getColor()))
                    .fillColor(Color.parseColor(zone.getColor()));
            mZonePolygons.add(mMap.addPolygon(options));
        }
    }

    /**
     * The button calls this with MapUtils.getDefaultZoom.
     */
    public void moveToMyLocation(Integer zoom) {
        LatLng myLocation = getMainActivity().getMyLocation();
        if (myLocation != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoom));
        } else {
            Toast.makeText(getContext(), R.string.activity_main_my_location_not_found, Toast.LENGTH_SHORT).show();
        }
        // Runs in both branches, so the location dot appears once permission has been granted.
        addMyLocation();
    }

    @Override
    public void onSubmitSearchQuery(SearchView searchView, String query) {
        MainActivity mainActivity = getMainActivity();
        // Points from the last successful MapDrawerTask, stored through setPoints.
        List<Point> points = mainActivity.getPoints();

        // Remove previous marker of search
        cleanPreviousSearch();

        // Searching in points
        Point point = null;
        // The match is exact apart from case. If several points share the text, the last one in
        // the list wins.
        for ( Point myPoint : points) {
            if (myPoint.getText().equalsIgnoreCase(query)) {
                point = myPoint;
            }
        }

        if (point != null) {
            getMainActivity().updateLocation(point.getPosition());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point.getPosition(), MapUtils.getDefaultZoom()));

        // Searching with Geocoder
        } else {
            final Geocoder geocoder = new Geocoder(getMainActivity().getBaseContext());
            final String place = query;

            // The geocoder asks the network, so it runs off the main thread.
            new AsyncTask<Object, Object, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Object... params) {
                    try {
                        // Asks for at most one result, so only the best match is used.
                        return geocoder.getFromLocationName(place, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // Nothing to show after an IOException, or once the screen has left.
                    if (addresses == null || getMainActivity() == null) {
                        return;
                    }
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);

                        LatLng latLng =  new LatLng(address.getLatitude(), address.getLongitude());
                        getMainActivity().updateLocation(latLng);
                        // The marker is kept so that the next search or reload can remove it.
                        mSearchMarker = mMap.addMarker(new MarkerOptions().position(latLng));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, MapUtils.getDefaultZoom()));

                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.activity_main_no_result), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Only markers placed by Geocoder searches are stored here; a point found by name gets no
     * extra marker.
     */
    public void cleanPreviousSearch() {
        if (mSearchMarker != null) {
            mSearchMarker.remove();
        }
    }

    @Override
    public void onFilterActivityCallback(Intent data) {
        // Reloads points and zones using the activity's current search conditions and zones; the
        // intent data is not read here.
        new MapDrawerTask().execute();
    }


    //////////////////////
    // ASYNC TASK
    //////////////////////
    private class MapDrawerTask extends AsyncTask<Object, Object, Integer> {

        /**
         * Filled in doInBackground and drawn in onPostExecute. Each load makes a new task, so
         * these start empty every time.
         */
        private List<Point> points;
        private List<Zone> zones;
        /**
         * A set, so a point returned both by the search and by an event is drawn once,
         * deduplicated by Point's equals and hashCode.
         */
        private Set<Point> totalPoints = new HashSet<>();

        @Override
        protected Integer doInBackground(Object... params) {
            try {
                // getMainActivity runs on the background thread here and is null if the fragment
                // has detached; the resulting exception is caught and gives TASK_RESULT_ERROR.
                List<SearchCondition> searchConditions = getMainActivity().getSearchConditions();
                LatLng myLocation = getMainActivity().getMyLocation();
                points = PointService.get().findPointBy(searchConditions, myLocation);

                // Update zones: those the filter's zone switch chose, or all before any filter
                List<Zone> chosenZones = getMainActivity().getZones();
                zones = (chosenZones != null) ? chosenZones : ZoneService.get().getAll();

                // The search results go first, so a point that also has an event today is drawn
                // with its own text and fields.
                totalPoints.addAll(points);
                // Adding points of today's events
                List<Event> events = EventService.get().getAll();
                // Each event's start is compared with the current device time by calendar day, so
                // only events that start today add their point.
                Calendar today = Calendar.getInstance();
                Calendar event_day = Calendar.getInstance();
                for (Event event: events) {
                    // Events without a point have nothing to draw.
                    if (event.getPoint() != null) {
                        event_day.setTime(event.getStart_at());
                        if (DateUtils.sameDay(event_day, today)) {
                            totalPoints.add(event.getPoint());
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return GlobalConstants.TASK_RESULT_ERROR;
            }
            return GlobalConstants.TASK_RESULT_OK;
        }


        @Override
        protected void onPostExecute(Integer result) {
            if ( result == GlobalConstants.TASK_RESULT_OK ) {
                MainActivity activity = getMainActivity();
                if (activity != null) {
                    activity.setPoints(points);
                    // Removing the old polygons and search marker first keeps zones from piling up
                    // on each reload. The map is not cleared, as that would also take away the
                    // point markers, which the cluster renderer keeps and reuses.
                    for (Polygon polygon : mZonePolygons) {
                        polygon.remove();
                    }
                    mZonePolygons.clear();
                    cleanPreviousSearch();
                    draw(totalPoints);
                    // The click listener gets a list copy of the points that were drawn.
                    mInfoWindowClickListener.setPoints(new ArrayList<>(totalPoints));
                    // Zones are drawn after the points, from the list chosen in doInBackground.
                    draw(zones);
                }
            } else if (getContext() != null) {
                Toast.makeText(getContext(), R.string.error_async_task, Toast.LENGTH_SHORT).show();
            }
        }
    }

    ///////////////////////
    // AUXILIAR METHODS
    //////////////////////

    public LatLng getLastLocation() {
        // Camera target, or the default location before the map is ready; onSaveInstanceState
        // stores this value.
        return (mMap != null) ? mMap.getCameraPosition().target : MapUtils.getDefaultLocation();
    }

    public int getLastZoom() {
        // The camera zoom is a float and is rounded to the nearest int, so 14.6 becomes 15 and
        // 14.4 becomes 14. Before the map is ready, the far zoom default is used.
        return (mMap != null) ? Math.round(mMap.getCameraPosition().zoom) : MapUtils.getFarZoom();

    }

    @SuppressWarnings({"ResourceType"})
    public void addMyLocation() {
        // Without the fine location permission this does nothing, and no permission request is
        // made here.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

}
