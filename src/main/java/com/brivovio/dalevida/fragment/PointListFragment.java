/*
 * Shows the points that match the main activity's search conditions and location as a list of
 * cards, nearest first. Loading runs in an AsyncTask that queries PointService off the UI thread,
 * then on the UI thread hands the list to the activity and rebuilds the RecyclerView. Tapping a
 * card opens the point's description screen, but only when the pointDescriptionEnabled resource
 * flag is true. A submitted search switches the activity to map mode on the point whose name
 * matches, and a filter callback reloads the list.
 */
package com.brivovio.dalevida.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.PointDescriptionActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.domain.SearchCondition;
import com.brivovio.dalevida.service.PointService;
import com.brivovio.dalevida.util.GlobalConstants;
import com.brivovio.dalevida.util.MapUtils;
import com.brivovio.dalevida.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PointListFragment extends MainFragment
{

	/**
	 * Set in onCreateView; createRecyclerView looks up the RecyclerView through it, so the loading
	 * task relies on the view having been created first.
	 */
	private View mRootView;
		
	public static PointListFragment newInstance()
	{
		return new PointListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_point_list, container, false);
		// Each new view starts a fresh load; the list stays empty until onPostExecute fills it.
		new PopulateListTask().execute();
		return mRootView;
	}
	
	private void createRecyclerView(List<Point> points, final LatLng myLocation)
	{
		RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		
		// Nearest points first
		Collections.sort(points, new Comparator<Point>()
		{
			@Override
			public int compare(Point lhs, Point rhs)
			{
				Double firstDistance = MapUtils.calculateDistanceBetween(myLocation, lhs.getPosition());
				Double secondDistance =  MapUtils.calculateDistanceBetween(myLocation, rhs.getPosition());
				return firstDistance.compareTo(secondDistance);
			}
		});
		
		// Create an adapter for the RecyclerView, and pass it the sorted points to display
        RVAdapter adapter = new RVAdapter(points, myLocation);
        recyclerView.setAdapter(adapter);
	}
	
	private void openPointDescription(Point point)
    {
    	Intent pointDescriptionIntent = new Intent(getContext(), PointDescriptionActivity.class);
    	// PointDescriptionActivity has to read the point back under this same "POINT" key.
    	pointDescriptionIntent.putExtra("POINT", point);
    	startActivity(pointDescriptionIntent);
    }
	
	@Override
	public void onSubmitSearchQuery(SearchView searchView, String query)
	{
		MainActivity activity = getMainActivity();
		List<Point> points = activity.getPoints();
		Point point = null;
		// The loop never breaks, so if several names match the query ignoring case, the last one
		// wins; with no match nothing happens.
		for(Point p : points)
			if(p.getText().equalsIgnoreCase(query))
				point = p;
		if(point != null)
			activity.openMapMode(point.getPosition(), MapUtils.getDefaultZoom());
	}
    
    @Override
    public void onFilterActivityCallback(Intent data)
    {
    	// Reloads with the activity's current search conditions, replacing the adapter rather than
    	// updating it.
    	new PopulateListTask().execute();
    }
	
	private class PopulateListTask extends AsyncTask<Object, Object, Integer>
	{
		/**
		 * Written by doInBackground on the worker thread and read only in onPostExecute, which
		 * runs after it has finished.
		 */
		List<Point> points;
		
		// Returns TASK_RESULT_OK on success, TASK_RESULT_ERROR on failure
		@Override
		protected Integer doInBackground(Object... params)
		{
			try
			{				
				// Any exception here, including one from a missing activity, is caught below and
				// reported as TASK_RESULT_ERROR.
				List<SearchCondition> searchConditions = getMainActivity().getSearchConditions();
				LatLng myLocation = getMainActivity().getMyLocation();
				points = PointService.get().findPointBy(searchConditions, myLocation);			    
				return GlobalConstants.TASK_RESULT_OK;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return GlobalConstants.TASK_RESULT_ERROR;
		}
		
		@Override
	    protected void onPostExecute(Integer result)
		{
			// On error nothing changes, and any list already shown stays as it was.
			if(result.intValue() == GlobalConstants.TASK_RESULT_OK)
			{
				MainActivity activity = getMainActivity();
				if(activity != null)
				{
					LatLng myLocation = activity.getMyLocation();
					// Hands the activity the same list object that createRecyclerView then sorts
					// in place, so onSubmitSearchQuery later searches the sorted list.
					activity.setPoints(points);
					createRecyclerView(points, myLocation);
				}
			}
		}
	 }
	
	private class RVAdapter extends RecyclerView.Adapter<PointViewHolder>
	{
	    
		
		List<Point> points;
		LatLng location;
		
	    public RVAdapter(List<Point> points, LatLng location)
	    {
	        // The adapter copies both the list and the location, so later changes to the caller's
	        // objects do not affect what it displays.
	        this.points = new ArrayList<Point>(points);
	        this.location = new LatLng(location.latitude,location.longitude);
	    }
	    
	    /**
	     * Replaces all items and redraws every row.
	     */
	    public void update(List<Point> points, LatLng location)
	    {
	    	this.points.clear();
	    	this.points.addAll(points);
	        this.location = new LatLng(location.latitude,location.longitude);
	    	notifyDataSetChanged();
	    }
	    

	    @Override
	    public int getItemCount()
	    {
	        return points.size();
	    }

	   @Override
	    public PointViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	    {
		    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_layout, viewGroup, false);
		    return new PointViewHolder(v);
	    }

	    @Override
	    public void onBindViewHolder(PointViewHolder pvh, int i)
	    {
	    	final Point item = points.get(i);
	        pvh.itemName.setText(item.getText());
	        pvh.itemContent.setText(item.getContent());
	        PhoneUtils.linkifyPhones(pvh.itemContent);
		    
		    // The click listener is set only when the flag is on; with it off, cards do not
		    // respond to taps.
		    if(getContext().getResources().getBoolean(R.bool.pointDescriptionEnabled))
	        {
		    	pvh.itemContainer.setOnClickListener(new View.OnClickListener()
		        {	
		    		@Override
		    		public void onClick(View v)
		    		{
		    			openPointDescription(item);
		    		}
		        });
	        }
	    }

	    @Override
	    public void onAttachedToRecyclerView(RecyclerView recyclerView)
	    {
	        super.onAttachedToRecyclerView(recyclerView);
	    }
	}

	/**
	 * Caches the card's views so that onBindViewHolder does not look them up on every bind.
	 */
	private class PointViewHolder extends RecyclerView.ViewHolder
	{
	    CardView itemContainer;
	    TextView itemName;
	    TextView itemContent;
	    public PointViewHolder(View itemView)
	    {
	        super(itemView);
	        this.itemContainer = (CardView)itemView.findViewById(R.id.itemContainer);
	        this.itemName = (TextView)itemView.findViewById(R.id.listItemName);
	        this.itemContent = (TextView)itemView.findViewById(R.id.listItemContent);
	    }
	}
}
