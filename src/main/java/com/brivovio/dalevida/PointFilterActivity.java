/*
 * Lets the user edit a list of search conditions, each tied to a point type, and choose whether to
 * filter by zones, then hands the edited conditions and chosen zones back to the caller as the
 * activity result. The conditions and point types come from the starting intent or the saved
 * bundle. The RecyclerView adapter binds each condition to a switch, a distance row and one row
 * per field with options, and writes every change straight into the shared SearchCondition
 * objects. A background task loads every zone and then adds the zone switch. Back or Up packs the
 * result and finishes.
 */
package com.brivovio.dalevida;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.dalevida.component.ListChoiceDialog;
import com.brivovio.dalevida.component.TextPickerDialog;
import com.brivovio.dalevida.domain.Field;
import com.brivovio.dalevida.domain.PointType;
import com.brivovio.dalevida.domain.SearchCondition;
import com.brivovio.dalevida.domain.Zone;
import com.brivovio.dalevida.service.BitmapService;
import com.brivovio.dalevida.service.ZoneService;
import com.brivovio.dalevida.util.GlobalConstants;

import java.util.ArrayList;
import java.util.List;

public class PointFilterActivity extends AppCompatActivity {
    /**
     * Result code passed to setResult when the screen closes. It is 1, not Activity.RESULT_OK
     * (-1), so the caller has to compare against this constant.
     */
    public static final int OK = 1;

    /**
     * Shared with the adapter by reference, so edits on screen land in this list; it is saved and
     * restored as an ArrayList.
     */
    private List<SearchCondition> mSearchConditions;
    private List<PointType> mPointTypes;
    /**
     * Zones to return. It starts empty, so the zone switch starts off, and it becomes the full
     * loaded list while the switch is on.
     */
    private List<Zone> mZones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_point_filter);

        // Must run before createRecyclerView, which hands mSearchConditions to the adapter.
        restoreSavedState(savedInstanceState);

        createToolbar();
        createRecyclerView();
        // The zone switch appears only after this task finishes loading the zones; if loading
        // fails, a toast is shown instead.
        new SettingsTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts hold because restoreSavedState read both lists back as ArrayList.
        outState.putSerializable("SEARCH_CONDITIONS", (ArrayList<SearchCondition>)mSearchConditions);
        outState.putSerializable("POINT_TYPES", (ArrayList<PointType>)mPointTypes);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so its saved lists take
        // precedence over the starting intent's extras.
        if (savedInstanceState != null)
        {
            mSearchConditions = (ArrayList<SearchCondition>)savedInstanceState.getSerializable("SEARCH_CONDITIONS");
            mPointTypes = (ArrayList<PointType>) savedInstanceState.getSerializable("POINT_TYPES");
        } else {
            mSearchConditions = (ArrayList<SearchCondition>) getIntent().getSerializableExtra("SEARCH_CONDITIONS");
            mPointTypes = (ArrayList<PointType>) getIntent().getSerializableExtra("POINT_TYPES");
        }
    }

    private void createToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Shows the Up arrow, which onOptionsItemSelected routes to returnToMainActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void createRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.filterRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        RVAdapter adapter = new RVAdapter(mSearchConditions);
        recyclerView.setAdapter(adapter);
    }

    private void createZoneSwitch(final List<Zone> allZones) {
        LinearLayout zoneLayout = (LinearLayout) findViewById(R.id.zoneLayout);
        // Inflating with zoneLayout as root attaches the layout and returns zoneLayout, so the
        // lookups below search inside that container.
        View itemView = getLayoutInflater().inflate(R.layout.filter_settings_zone_layout, zoneLayout);

        ((ImageView)itemView.findViewById(R.id.filterZoneIcon)).setImageResource(R.drawable.ic_account_circle_white_18dp);

        SwitchCompat zoneSwitch = (SwitchCompat) itemView.findViewById(R.id.filterZoneName);
        zoneSwitch.setText(R.string.activity_filter_zones_text);
        // Reflects mZones, which stays empty unless the switch was turned on earlier.
        zoneSwitch.setChecked(!mZones.isEmpty());
        zoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On means every loaded zone. Off resets to a new empty list, which
                // returnToMainActivity sends back as no zones.
                mZones = (isChecked) ? allZones : new ArrayList<Zone>();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back and returns the edited filter.
            returnToMainActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so every exit by Back goes through setResult before finish.
        returnToMainActivity();
    }

    /**
     * The adapter edits SearchCondition objects in place, so returning mSearchConditions carries
     * every change made on screen. The zones come back as the zone switch left them.
     */
    private void returnToMainActivity() {
        Intent data = new Intent();
        data.putExtra("SEARCH_CONDITIONS", (ArrayList<SearchCondition>)mSearchConditions);
        // Copying into a new ArrayList gives a Serializable extra, whatever List type the zone
        // service returned.
        data.putExtra("ZONES", new ArrayList<>(mZones));

        setResult(OK, data);
        finish();
    }

    /**
     * Holds the same list object as mSearchConditions and changes its items in place rather than
     * copying them.
     */
    private class RVAdapter extends RecyclerView.Adapter<SearchConditionViewHolder> {

        List<SearchCondition> searchConditions;

        public RVAdapter(List<SearchCondition> list){
            this.searchConditions = list;
        }

        @Override
        public int getItemCount() {
            return searchConditions.size();
        }

        @Override
        public SearchConditionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filter_settings_item_layout, viewGroup, false);
            return new SearchConditionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final SearchConditionViewHolder holder, int position) {
            // The listeners below capture item and holder as finals, so each listener acts on the
            // condition bound at this moment.
            final SearchCondition item = searchConditions.get(position);

            final PointType pointType = item.getPointType();

            // Item Icon
            holder.itemIcon.setImageBitmap(BitmapService.get().getImage(pointType.getImageStream()));

            // Submenu visibility
            int isVisible = (item.getFilterStatus()) ? View.VISIBLE : View.GONE;
            // The submenu with the distance and field rows shows only while the condition's filter
            // is on.
            holder.itemSubmenu.setVisibility(isVisible);

            //Item name
            holder.itemName.setText(pointType.getDescription());
            // Detach the listener of a recycled holder so it does not update the previous item
            holder.itemName.setOnCheckedChangeListener(null);
            // Set before the new listener is attached, so restoring the saved state does not fire
            // a change.
            holder.itemName.setChecked(item.getFilterStatus());
            holder.itemName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Flipping the switch writes the status into the condition and shows or hides
                    // its submenu at once.
                    if(isChecked){
                        item.setFilterStatus(true);
                        holder.itemSubmenu.setVisibility(View.VISIBLE);
                    }else {
                        item.setFilterStatus(false);
                        holder.itemSubmenu.setVisibility(View.GONE);
                    }
                }
            });

            // Distance Radius
            holder.itemDistanceRadiusText.setText(item.getFormattedDistanceRange());

            // Distance Radius Text Picker
            final TextPickerDialog kmPicker = new TextPickerDialog(PointFilterActivity.this) {

                @Override
                public void onValueChange(String value) {
                    // A fresh picker is built on each bind for this item. The typed text is parsed
                    // as an int, so "15" stores 15, while empty or non-numeric text makes new
                    // Integer throw NumberFormatException. The label then shows the raw text, not
                    // getFormattedDistanceRange.
                    item.setDistanceRange(new Integer(value));
                    holder.itemDistanceRadiusText.setText(value);
                }
            };

            holder.itemDistanceRadius.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kmPicker.show();
                }
            });

            // Add a row for each field that has options, after dropping those of an earlier bind; the
            // distance radius row stays first
            holder.itemSubmenu.removeViews(1, holder.itemSubmenu.getChildCount() - 1);
            LayoutInflater inflater = (LayoutInflater) PointFilterActivity.this
                    .getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Fields without options get no row.
            for (final Field field : pointType.getFields()) {
                if (field.hasOptions()) {
                    // Inflated with no parent, so layout_ attributes on the row's root are ignored
                    // when the row is added below.
                    final View tempView = inflater.inflate(R.layout.fragment_filter_row, null);
                    TextView key = (TextView) tempView.findViewById(R.id.filterRowKey);
                    TextView value = (TextView) tempView.findViewById(R.id.filterRowValue);

                    key.setText(field.getName());
                    // The placeholder stands until a value is picked for the field.
                    String picked = item.getField(field.getName());
                    value.setText(picked != null ? picked : " - ");

                    holder.itemSubmenu.addView(tempView);

                    tempView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new choice dialog is built on each click, listing the field's
                            // available values.
                            getPicker(item, field, tempView).show();
                        }
                    });
                }
            }
        }

        private Dialog getPicker(final SearchCondition item, final Field field, final View tempView) {
            return new ListChoiceDialog(PointFilterActivity.this, field.getAvailableValues()) {
                @Override
                public void onValueChange(String value) {
                    // Stores the choice under the field name, which onBindViewHolder reads back
                    // with getField on the next bind.
                    item.addField(field.getName(), value);

                    // Updates the row view captured at bind time directly, without rebinding the
                    // item.
                    TextView view = (TextView) tempView.findViewById(R.id.filterRowValue);
                    view.setText(value);
                }
            };
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    private class SearchConditionViewHolder extends RecyclerView.ViewHolder {

        /**
         * The switch serves as both the name label and the filter toggle.
         */
        SwitchCompat itemName;
        ImageView itemIcon;
        LinearLayout itemSubmenu;
        /**
         * Clickable row that opens the distance picker; its text part is itemDistanceRadiusText.
         */
        View itemDistanceRadius;
        TextView itemDistanceRadiusText;

        public SearchConditionViewHolder(View itemView) {
            super(itemView);
            itemName = (SwitchCompat) itemView.findViewById(R.id.filterItemName);
            itemIcon = (ImageView) itemView.findViewById(R.id.filterItemIcon);
            itemSubmenu = (LinearLayout) itemView.findViewById(R.id.filterItemSubmenu);
            itemDistanceRadius = itemView.findViewById(R.id.filterItemSubmenuDistanceRadius);
            itemDistanceRadiusText = (TextView) itemView.findViewById(R.id.filterItemSubmenuDistanceRadiusText);
        }
    }

    /**
     * Loads every zone in the background. The result is TASK_RESULT_OK on success and
     * TASK_RESULT_ERROR if getAll threw.
     */
    private class SettingsTask extends AsyncTask<Object, Void, Integer> {

        /**
         * Written on the background thread and read in onPostExecute on the main thread; it stays
         * null when getAll throws.
         */
        List<Zone> zones;

        @Override
        protected Integer doInBackground(Object... params) {
            int status;

            try {
                zones = ZoneService.get().getAll();

                status = GlobalConstants.TASK_RESULT_OK;

            } catch (Exception ex){

                // Any exception, not only checked ones, maps to the error status.
                ex.printStackTrace();

                status = GlobalConstants.TASK_RESULT_ERROR;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result is unboxed here, and zones is used only when the load succeeded.
            if (result == GlobalConstants.TASK_RESULT_OK){
                createZoneSwitch(zones);
            }
            else {
                Toast.makeText(PointFilterActivity.this, R.string.error_async_task, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
