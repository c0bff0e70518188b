/*
 * Shows every event from EventService as a scrolling list grouped under header rows. onCreateView
 * inflates the layout, keeps the MainActivity and starts PopulateListTask, which loads events off
 * the main thread. Its onPostExecute groups them by start value through toMap, flattens the groups
 * into header and event items, hands that list to the activity and builds a fresh RVAdapter. The
 * adapter picks header or event rows from each item's type, and a tap on an event row opens
 * EventDescriptionActivity with that event. A filter callback reruns the same task, replacing the
 * whole list.
 */
package com.brivovio.dalevida.fragment;

import android.Manifest;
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

import com.brivovio.dalevida.EventDescriptionActivity;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.domain.EventListItem;
import com.brivovio.dalevida.domain.HeaderListItem;
import com.brivovio.dalevida.domain.ListItem;
import com.brivovio.dalevida.service.EventService;
import com.brivovio.dalevida.util.GlobalConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EventListFragment extends MainFragment {

    /**
     * Root of the inflated layout. createRecyclerView looks up the RecyclerView inside it, so it
     * must be set before the task finishes; onCreateView does this by inflating before it starts
     * the task.
     */
    private View mRootView;
    /**
     * Set in onCreateView. onStart, onResume and onDestroyView use it without a null check, so
     * they rely on onCreateView having run first.
     */
    MainActivity activity;
    /**
     * Flattened header and event items from the last successful load. onPostExecute replaces it
     * with a new list rather than clearing it, and the adapter's getItemViewType reads row types
     * from it.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Number passed to MainActivity.checkPermissions in onStart together with the calendar read
     * and write permissions.
     */
    final Integer READ_WRITE_CALENDAR = 42;


    public static EventListFragment newInstance() {
        return new EventListFragment();
    }

    public EventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        activity = (MainActivity) getActivity();
        // The load runs in the background and may finish after this returns; the list appears only
        // when onPostExecute calls createRecyclerView.
        new PopulateListTask().execute();
        return mRootView;
    }


    /**
     * Called after each successful load. It sets a new layout manager and a new adapter every
     * time, so a reload swaps out the whole adapter rather than updating it.
     */
    private void createRecyclerView(List<ListItem> events) {
        RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        final RVAdapter adapter = new RVAdapter(events);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Fetches all events in the background. Result TASK_RESULT_OK means loaded, TASK_RESULT_ERROR
     * means the service threw.
     */
    private class PopulateListTask extends AsyncTask<Object, Object, Integer> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns. It is left unset when the service throws, which is why
         * onPostExecute reads it only on TASK_RESULT_OK.
         */
        List<Event> events;

        @Override
        protected Integer doInBackground(Object... params) {
            try {
                events = EventService.get().getAll();
            } catch (Exception ex) {
                ex.printStackTrace();
                return GlobalConstants.TASK_RESULT_ERROR;
            }
            return GlobalConstants.TASK_RESULT_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On error nothing happens, and any earlier list and adapter stay on screen.
            if (result == GlobalConstants.TASK_RESULT_OK) {
                MainActivity activity = getMainActivity();
                items = new ArrayList<>();
                // getActivity is null once the fragment is detached, so a load that finishes after
                // the screen has gone is dropped.
                if (activity != null) {
                    // Grouping sorts by start value. Example: events a (start 3), b (1) and c (3)
                    // give {1:[b], 3:[a, c]} and so the items H(1), b, H(3), a, c, with one header
                    // before each group in ascending order.
                    Map<Integer, List<Event>> eventsList = toMap(events);
                    for (Integer start_date : eventsList.keySet()){
                        HeaderListItem header = new HeaderListItem(start_date);
                        items.add(header);
                        for (Event event: eventsList.get(start_date)){
                            EventListItem item = new EventListItem(event);
                            items.add(item);
                        }
                    }

                    // The activity gets the same list object that this fragment keeps in items.
                    activity.setEvents(items);
                    createRecyclerView(items);
                }
            }
        }
    }


    /**
     * View type TYPE_HEADER is a header row and TYPE_EVENT is an event row.
     */
    private class RVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<ListItem> events;

        public RVAdapter(List<ListItem> events){
            // Copies the list, so later changes to the caller's list do not show until update is
            // called.
            this.events = new ArrayList<>(events);
        }

        /**
         * Replaces the rows in place and redraws them all with notifyDataSetChanged, keeping the
         * same adapter.
         */
        public void update(List<ListItem> events){
            this.events.clear();
            this.events.addAll(events);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());


            // Header item, otherwise event item
            if (viewType == ListItem.TYPE_HEADER) {
                View view = layoutInflater.inflate(R.layout.header_list_item_layout, viewGroup, false);
                return new HeaderViewHolder(view);

            } else {
                View view = layoutInflater.inflate(R.layout.event_list_item_layout, viewGroup, false);
                return new EventViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            final int viewType = getItemViewType(position);


            switch (viewType) {

                case ListItem.TYPE_HEADER: {
                    // The casts rely on each item's type matching its class: a HeaderListItem must
                    // report TYPE_HEADER and an EventListItem must report TYPE_EVENT.
                    HeaderListItem header = (HeaderListItem) events.get(position);
                    HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                    holder.txt_header.setText(header.getFormattedMonth());
                    break;
                }

                case ListItem.TYPE_EVENT: {
                    final EventListItem eventListItem = (EventListItem) events.get(position);
                    final Event event = eventListItem.getEvent();
                    EventViewHolder holder = (EventViewHolder) viewHolder;
                    holder.itemName.setText(event.getName());
                    holder.itemContent.setText(event.getDescription());
                    holder.itemDayNumber.setText(String.valueOf(event.getStartDayNumber()));
                    // Takes the first three characters of the day string and adds a period. The
                    // string needs at least three characters, or substring throws.
                    holder.itemDayString.setText(event.getStartDayString().substring(0,3) + ".");
                    // A new listener is set on each bind, so a recycled holder opens the event it
                    // currently shows.
                    holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openEventDescription(event);
                        }
                    });
                    break;
                }

                default:
                    // Types other than TYPE_HEADER and TYPE_EVENT fail here, although
                    // onCreateViewHolder builds an event holder for any type but TYPE_HEADER.
                    throw new IllegalStateException("unsupported item type");
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the type from the fragment's items list, not from this adapter's own copy.
            return items.get(position).getType();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * Keeps the header text view, which is looked up once when the holder is created.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView txt_header;

        HeaderViewHolder(View itemView) {
            super(itemView);

            txt_header = (TextView) itemView.findViewById(R.id.txt_header_item);
        }
    }

    /**
     * Caches the card and the four text views of an event row, so onBindViewHolder does not search
     * the view tree on each bind.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {

        CardView itemContainer;
        TextView itemName;
        TextView itemContent;
        TextView itemDayNumber;
        TextView itemDayString;

        public EventViewHolder(View itemView) {
            super(itemView);
            itemContainer = (CardView)itemView.findViewById(R.id.itemContainer);
            itemName = (TextView)itemView.findViewById(R.id.listItemName);
            itemContent = (TextView)itemView.findViewById(R.id.listItemContent);
            itemDayNumber = (TextView)itemView.findViewById(R.id.eventDayNumber);
            itemDayString = (TextView)itemView.findViewById(R.id.eventDayString);
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart and uses activity, which onCreateView set.
        activity.checkPermissions(READ_WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
        );
        super.onStart();
    }

    @Override
    public void onResume() {
        // Puts the map icon on the toolbar button and sets the list title each time the fragment
        // resumes; onDestroyView restores the default button.
        activity.setToolbarButton(R.drawable.ic_map);
        activity.setToolbarTitle(R.string.event_list_title);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        activity.setToolbarButtonDefault();
        super.onDestroyView();
    }

    /**
     * Search queries are ignored on this screen.
     */
    @Override
    public void onSubmitSearchQuery(SearchView searchView, String query) {
    }

    @Override
    public void onFilterActivityCallback(Intent data){
        // Reloads all events; the intent data is not read here.
        new PopulateListTask().execute();
    }


    //////////////////////
    // AUXILIAR METHODS
    //////////////////////

    private void openEventDescription(Event event){
        // The Event travels as an intent extra, so its class must be Serializable or Parcelable
        // for this putExtra call to compile.
        Intent intent = new Intent(getContext() ,EventDescriptionActivity.class);
        intent.putExtra("EVENT", event);
        startActivity(intent);
    }


    private Map<Integer, List<Event>> toMap(List<Event> events){
        // TreeMap keeps the keys in ascending order, which sets the order of the headers. Events
        // with the same start keep their order from the service list.
        Map<Integer, List<Event>> map = new TreeMap<>();

        for(Event event: events){
            // Events with the same start value share one list, which is created on the first event
            // that has that value.
            List<Event> value = map.get(event.getStart());
            if ( value == null ) {
                value = new ArrayList<>();
                map.put(event.getStart(), value );
            }
            value.add(event);
        }
        return map;
    }

}
