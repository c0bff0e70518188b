/*
 * Dialog with a text field and OK and Cancel buttons. OK passes the typed text to the subclass's
 * onValueChange and closes the dialog; Cancel only closes it.
 */
package com.brivovio.dalevida.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brivovio.dalevida.R;

public abstract class TextPickerDialog extends Dialog {

    public TextPickerDialog(Context context) {
        super(context);

        // Builds the views in the constructor, so the buttons work as soon as show is called.
        create();
    }

    public abstract void onValueChange(String value);

    @Override
    public void create() {
        setContentView(R.layout.text_picker_dialog);
        Button okButton = (Button) findViewById(R.id.numberDialogOkButton);
        Button cancelButton = (Button) findViewById(R.id.numberDialogCancelButton);

        final EditText textPicker = (EditText) findViewById(R.id.textPicker);

        textPicker.setTextColor(Color.BLACK);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is passed and may be empty; any parsing is left to onValueChange.
                onValueChange(textPicker.getText().toString());
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        textPicker.requestFocus();
        // Asks for the soft keyboard whenever the window takes input focus, with focus already on
        // the text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
