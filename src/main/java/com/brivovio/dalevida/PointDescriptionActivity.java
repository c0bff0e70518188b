package com.brivovio.dalevida;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.brivovio.dalevida.domain.Point;
import com.brivovio.dalevida.util.PhoneUtils;

import java.util.Map;

/**
 * Shows the point passed as extra POINT. Points of events carry no name nor fields.
 */
public class PointDescriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_description);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Point point = (Point) getIntent().getSerializableExtra("POINT");
        ((TextView) findViewById(R.id.point_name)).setText(point.getText());
        ((TextView) findViewById(R.id.point_type)).setText(point.getPointType().getDescription());
        ((TextView) findViewById(R.id.point_address)).setText(point.getAddress());

        StringBuilder fields = new StringBuilder();
        if (point.getFields() != null) {
            for (Map.Entry<String, String> field : point.getFields().entrySet()) {
                fields.append(field.getKey()).append(": ").append(field.getValue()).append("\n");
            }
        }
        TextView fieldsView = (TextView) findViewById(R.id.point_fields);
        fieldsView.setText(fields.toString().trim());
        PhoneUtils.linkifyPhones(fieldsView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
