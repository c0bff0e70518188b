package com.brivovio.dalevida.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A dialog listing values. Subclasses receive the one tapped through onValueChange, and the
 * dialog closes.
 */
public abstract class ListChoiceDialog extends Dialog {

    public ListChoiceDialog(Context context, final List<String> values) {
        super(context);

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, values));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onValueChange(values.get(position));
                dismiss();
            }
        });
        setContentView(listView);
    }

    public abstract void onValueChange(String value);
}
