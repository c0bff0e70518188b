/*
 * Shows a form for creating an event (name, description, type, and start and finish date-times)
 * with a toolbar button that submits it. When the view is created, it starts a background load of
 * event types to fill the spinner and wires date and time pickers that edit two Calendars, which
 * validation also reads. The toolbar button runs validateForm, which copies the form into fields
 * that createEventTask then reads on a background thread to post the event through EventService
 * before the form is closed. The fragment registers itself as the activity's back listener and
 * gives the toolbar back to the activity when it stops or loses its view.
 */
package com.brivovio.dalevida.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.domain.Event;
import com.brivovio.dalevida.service.EventService;
import com.brivovio.dalevida.util.DateUtils;
import com.brivovio.dalevida.util.GlobalConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AddEventFragment extends Fragment implements MainActivity.OnBackPressedListener {
    private MainActivity activity;

    private View rootView;
    Context context;

    SharedPreferences preferences;

    EditText editDescripcion;
    EditText editNombre;

    Spinner spinnerEventType;

    LinearLayout btnFechaInicio;
    LinearLayout btnFechaFin;
    LinearLayout btnHoraInicio;
    LinearLayout btnHoraFin;

    TextView txtHoraFin;
    TextView txtHoraInicio;
    TextView txtFechaInicio;
    TextView txtFechaFin;

    /**
     * Start and finish of the event; the pickers change these in place, and validateForm compares
     * and reads them.
     */
    Calendar fechaInicio;
    Calendar fechaFin;

    ImageView btnOk;

    /**
     * Set by validateForm only when the form is valid, then read by createEventTask on its
     * background thread.
     */
    String name;
    String description;
    String event_type;
    Date start_at;
    Date finish_at;
    /**
     * Starts empty and is replaced only when getEventTypesTask loads successfully.
     */
    ArrayList<String> mEventTypes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_new_event, container, false);

        context = DaleVidaApplication.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        activity = (MainActivity) getActivity();

        // The task's onPostExecute runs on the main thread only after onCreateView returns, so
        // rootView is already set when it looks up the spinner.
        new getEventTypesTask().execute();
        // Must run before initialBinding, which writes into the text views found here.
        initLayoutElements(rootView);
        initialBinding();

        activity.setOnBackPressedListener(this);

        return rootView;
    }

    public void initialBinding(){
        // Toma la hora y fecha actual
        fechaInicio = Calendar.getInstance();
        fechaFin = Calendar.getInstance();

        // Agrega 1 y 2 hs a la de inicio y de fin respectivamente
        fechaInicio.add(Calendar.HOUR, 1);
        // Defaults of one and two hours ahead meet both date rules in validateForm (start in the
        // future, finish after start), so an untouched form needs only text and a type.
        fechaFin.add(Calendar.HOUR, 2);

        // Formatea de forma simple las horas de inicio y fin
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        txtHoraFin.setText(timeFormat.format(fechaFin.getTime()));
        txtHoraInicio.setText(timeFormat.format(fechaInicio.getTime()));

        // Formatea y coloca la fecha con un formato mas complejo
        txtFechaInicio.setText(DateUtils.formatDate(fechaInicio));
        txtFechaFin.setText((DateUtils.formatDate(fechaFin)));

        // Asigna el click listener de los date picker
        setDateOnClick(btnFechaFin, fechaFin, txtFechaFin);
        // Each date button and its time button share one Calendar, so picking a date keeps the
        // chosen time and picking a time keeps the date.
        setDateOnClick(btnFechaInicio, fechaInicio, txtFechaInicio);
        setTimeOnClick(btnHoraFin, fechaFin, txtHoraFin);
        setTimeOnClick(btnHoraInicio, fechaInicio, txtHoraInicio);
    }

    private void initLayoutElements (View rootView) {
        // Runs from both onCreateView and onStart; each run replaces btnOk with the button
        // setToolbarButton returns and attaches the submit listener to it again.
        activity.setToolbarTitle(R.string.add_event_title);
        btnOk = activity.setToolbarButton(R.drawable.ic_done);
        activity.setMapMode(false);
        editDescripcion = (EditText) rootView.findViewById(R.id.editDescripcion);
        editNombre = (EditText) rootView.findViewById(R.id.editNombre);
        btnFechaInicio = (LinearLayout) rootView.findViewById(R.id.buttonFechaInicio);
        btnFechaFin = (LinearLayout) rootView.findViewById(R.id.buttonFechaFin);
        btnHoraInicio = (LinearLayout) rootView.findViewById(R.id.buttonHoraInicio);
        btnHoraFin = (LinearLayout) rootView.findViewById(R.id.buttonHoraFin);
        txtHoraFin = (TextView) rootView.findViewById(R.id.textButtonHoraFin);
        txtHoraInicio = (TextView) rootView.findViewById(R.id.textButtonHoraInicio);
        txtFechaInicio = (TextView) rootView.findViewById(R.id.textButtonFechaInicio);
        txtFechaFin = (TextView) rootView.findViewById(R.id.textButtonFechaFin);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean close = validateForm();
                // Only a valid form starts the post, so createEventTask reads the fields
                // validateForm has just filled.
                if(close) {
                    new createEventTask().execute();
                }
            }
        });

    }

    /**
     *  Dado un botón un objeto Calendar y un TextView, este metodo genera el Popup del TimePicker
     *  para elegir la hora, y formatea el TextView de manera consecuente
     */
    private void setTimeOnClick(LinearLayout btn, final Calendar calendar, final TextView textView) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the Calendar's current time in 24-hour mode (the last
                // argument), and the chosen hour and minute go back into that same Calendar.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);

                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                        textView.setText(timeFormat.format(calendar.getTime()));

                    }
                }, hour, minute, true);
                mTimePicker.show();
            }
        });
    }

    /**
     *  Dado un botón un objeto Calendar y un TextView, este metodo genera el Popup del DatePicker
     *  para elegir la fecha, y formatea el TextView de manera consecuente
     *
     */
    private void setDateOnClick(LinearLayout btn, final Calendar calendar, final TextView textView) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePickerDialog uses zero-based months like Calendar.MONTH, so the values pass
                // through in both directions without adjustment.
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),

                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Asigna año mes y día
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.YEAR, year);


                                textView.setText(DateUtils.formatDate(calendar));
                            }

                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

    }

    public boolean validateForm() {
        // Checks every rule rather than stopping at the first failure, so all empty text fields
        // show their inline error after one press.
        boolean valid = true;
        String error = null;
        description = editDescripcion.getText().toString();

        if(description.isEmpty()) {
            editDescripcion.setError("Complete la descripción");
            valid = false;
        }

        name = editNombre.getText().toString();
        if(name.isEmpty()) {
            editNombre.setError("Complete el nombre");
            valid = false;
        }

        if(fechaInicio.getTimeInMillis() >= fechaFin.getTimeInMillis()) {
            error = "La fecha de fin debe ser posterior a la de inicio";
            valid = false;
        }

        // Compared with the clock at the moment of pressing, so a start that was in the future
        // when picked fails if the form waits past it.
        if(fechaInicio.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
            // Only the first date or type problem reaches the toast: a finish not after the start
            // wins over a past start, which wins over a missing type.
            if(error == null) { error = "La fecha de inicio debe ser posterior a la fecha de hoy"; }
            valid = false;
        }

        // The event types may not have loaded yet, or failed to.
        if(spinnerEventType == null || spinnerEventType.getSelectedItem() == null) {
            if(error == null) { error = "Elija el tipo de evento"; }
            valid = false;
        }

        // Name and description problems show only as field errors, so with no date or type problem
        // no toast appears.
        if(error != null) {
            Toast toast = Toast.makeText(context, error, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (valid) {
            // Reached only when valid, which means the spinner exists and has a selected item.
            event_type = spinnerEventType.getSelectedItem().toString();
            start_at = fechaInicio.getTime();
            finish_at = fechaFin.getTime();
        }


        return valid;
    }

    /**
     * Posts the event built from the fields validateForm filled and reports TASK_RESULT_OK or
     * TASK_RESULT_ERROR; any exception thrown along the way becomes an error result.
     */
    private class createEventTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            Integer status;

            try {
                // Built without an id, through the constructor that takes the event type.
                Event event = new Event(description, name, event_type,start_at,finish_at);
                Event result = EventService.get().postEvent(event);

                // A null result counts as failure, and only a returned event is passed to
                // updateEventsList.
                if (result != null) {
                    EventService.get().updateEventsList(result);
                    status = GlobalConstants.TASK_RESULT_OK;
                } else {
                    status = GlobalConstants.TASK_RESULT_ERROR;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                status = GlobalConstants.TASK_RESULT_ERROR;
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Volver a la actividad anterior
            if (result == GlobalConstants.TASK_RESULT_OK) {
                // Hides the soft keyboard if a view still has focus, then triggers the activity's
                // back handling to close the form.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                getActivity().onBackPressed();
            } else {
                // On failure the form stays open with its values, so the user can press done
                // again.
                Toast.makeText(context, R.string.error_async_task, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Loads the event type names in the background and binds them to the spinner.
     */
    private class getEventTypesTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            Integer status;

            try {
                mEventTypes = EventService.get().getEventTypes();
                status = GlobalConstants.TASK_RESULT_OK;
            } catch (Exception ex) {
                ex.printStackTrace();
                status = GlobalConstants.TASK_RESULT_ERROR;
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Runs whether or not the load succeeded; after a failure mEventTypes keeps its
            // earlier list, empty at first, so the spinner has no selected item and validateForm
            // asks for a type.
            spinnerEventType = (Spinner) rootView.findViewById(R.id.comboTipoEvento);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mEventTypes);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEventType.setAdapter(spinnerArrayAdapter);
        }

    }

    @Override
    public void doBack() {
        // Leaves back handling to the activity's regularBackPressed without any step of its own.
        activity.regularBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so the activity stops calling doBack on a fragment
        // without a view, and restores the default toolbar button.
        activity.setOnBackPressedListener(null);
        activity.setToolbarButtonDefault();

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes the toolbar button back after onStop reset it, as when the app returns from the
        // background.
        initLayoutElements(rootView);
    }

    @Override
    public void onStop() {
        // The toolbar button is also reset when the fragment stops, not only when its view is
        // destroyed; onStart takes it back.
        activity.setToolbarButtonDefault();
        super.onStop();
    }

}
