/*
 * Edits the user's birthday, blood type, contact email and donation consent. setInitialData loads
 * the values from the default shared preferences into the widgets. When Done is pressed,
 * infoChanged captures the widgets and compares them with what was loaded. If anything changed and
 * the date and email pass validation, every value is written back to preferences and sent as
 * extras to CustomerService, and the fragment then closes through a back press. initLayoutElements
 * sets up the toolbar and listeners in onCreateView and again in every onStart, and onStop
 * restores the default toolbar button.
 */
package com.brivovio.dalevida.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivovio.dalevida.DaleVidaApplication;
import com.brivovio.dalevida.MainActivity;
import com.brivovio.dalevida.R;
import com.brivovio.dalevida.service.CustomerService;
import com.brivovio.dalevida.util.EmailUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserInfoFragment extends Fragment {

	SharedPreferences preferences;
	ImageButton btnDatePicker;
	EditText txtDate, txtEmail;
	CheckBox donatorCheck;
	Spinner spinnerBlood;
	ImageView btnOk;
	Context context;
	
	private View rootView;
	/**
	 * The initial values come from preferences in setInitialData, and the current ones from the
	 * widgets in infoChanged. The *Changed helpers compare the two, so they are valid only after
	 * infoChanged has run.
	 */
	private String currentDate, initialDate;
	private String currentBloodType, initialBloodType;
	private String currentEmail, initialEmail;
	private boolean initialDonation, currentDonation;
    private int mYear, mMonth, mDay;
    private MainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_user_info, container, false);
		// The application context is used for preferences, toasts and the service intent, not the
		// activity.
		context = DaleVidaApplication.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		activity = (MainActivity) getActivity();
		// Has to run before setInitialData, which fills the widgets that this call finds.
		initLayoutElements(rootView);

        setInitialData();
		return rootView;
	}

	private void initLayoutElements(View rootView)
	{
        activity.setToolbarTitle(R.string.user_menu_personal_info);
        btnOk = activity.setToolbarButton(R.drawable.ic_done);
		
		activity.setMapMode(false);

        btnDatePicker=(ImageButton)rootView.findViewById(R.id.btnFechaNacimiento);
        txtDate=(EditText)rootView.findViewById(R.id.editFechaNacimiento);

        spinnerBlood = (Spinner) rootView.findViewById(R.id.comboTiposSangre);
        txtEmail = (EditText) rootView.findViewById(R.id.editEmail);
        donatorCheck = (CheckBox) rootView.findViewById(R.id.checkContactDonation);

	    // initLayoutElements also runs from onStart, which simply replaces these listeners with
	    // new ones.
	    btnDatePicker.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            // Process to get Current Date
	            final Calendar c = Calendar.getInstance();
	            // The formatter is lenient and has no try-around for empty text: empty or
	            // unparsable text throws ParseException, which is only logged, so the dialog opens
	            // at today's date. Lenient parsing rolls "31/02/1990" over to 3 March.
	            final SimpleDateFormat formatter  = new SimpleDateFormat("dd/MM/yyyy");
                String textDate = txtDate.getText().toString();
                if(textDate != null) {
                    try {
                        Date date = formatter.parse(textDate);
                        c.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
	            // Calendar.MONTH is zero-based, and DatePickerDialog expects it that way.
	            mYear = c.get(Calendar.YEAR);
	            mMonth = c.get(Calendar.MONTH);
	            mDay = c.get(Calendar.DAY_OF_MONTH);

	            // Launch Date Picker Dialog
	            DatePickerDialog dpd = new DatePickerDialog(getActivity(),
	                    new DatePickerDialog.OnDateSetListener() {

	                        @Override
	                        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
	                            // Display Selected date in textbox
	                            txtDate.setText(dayOfMonth + "/"
	                                    + (monthOfYear + 1) + "/" + year);

	                        }
	                    }, mYear, mMonth, mDay);
	            dpd.show();
	        }
	    });

	    btnOk.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View arg0)
	        {
                // This stays true, closing the screen, unless a non-empty date fails validation.
                boolean close = true;
                if(infoChanged()) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    // Strict parsing rejects dates such as "31/02/1990" or "1/13/1990" instead of
                    // rolling them over.
                    formatter.setLenient(false);

                    try {
	                    if(birthdayChanged() && !currentDate.isEmpty()) {
	                        Date birthday = formatter.parse(txtDate.getText().toString());
	                        Calendar cal = Calendar.getInstance();
	                        cal.setTime(birthday);

	                        // Years up to 1800 go through the same error path as a malformed date:
	                        // "1/1/1800" is rejected, while "1/1/1801" passes.
	                        if (cal.get(Calendar.YEAR) <= 1800) {
	                            throw new ParseException("Incorrect Date Format", 0);
	                        }
	                    }
	                    // Returning here saves nothing and leaves the screen open. The date is
	                    // checked first, so a bad date takes precedence over a bad email.
	                    if(emailChanged() && !EmailUtils.isEmailValid(currentEmail))
	                    {
	                        Toast.makeText(context, R.string.email_input_format_warning,Toast.LENGTH_SHORT).show();
	                        return;
	                    }
                        Intent serviceIntent = new Intent(context,CustomerService.class);
                        // Once any field has changed, all four values are written and sent, not
                        // just the changed ones. The email extra is included even when empty.
                        preferences.edit().putString("contact_email", currentEmail).apply();
                        serviceIntent.putExtra("EMAIL", currentEmail);
                        preferences.edit().putString("birthday", currentDate).apply();
                        //No mandamos strings vacíos a la base
                        if(!currentDate.isEmpty())
                            serviceIntent.putExtra("BIRTHDAY", currentDate);
                        preferences.edit().putString("blood_type", currentBloodType).apply();
                        // El primer tipo de sangre de la lista no se manda a la base
                        if(!currentBloodType.equals(getResources().getStringArray(R.array.blood_types)[0]))
                            serviceIntent.putExtra("BLOOD_TYPE", currentBloodType);
                        serviceIntent.putExtra("DONATION", currentDonation);
                        preferences.edit().putBoolean("donator", currentDonation).apply();
                        //Marca los datos del cliente como pendientes de refrescar
                        preferences.edit().putBoolean("DATA_NEEDS_REFRESHING", true).apply();
                        getActivity().startService(serviceIntent);

                    } catch (ParseException e) {
                        e.printStackTrace();
                        // The throw comes before any preference write, so a rejected date leaves
                        // stored data untouched, and the toast keeps the user on the screen.
                        if(!currentDate.isEmpty()) {
                            Toast.makeText(context, R.string.date_input_format_warning, Toast.LENGTH_SHORT).show();
                            close = false;
                        }
                        else
                            preferences.edit().putString("birthday", currentDate).apply();
                    }
                }

	            // Also closes when nothing changed, so Done acts as a back button.
	            if(close)
                    getActivity().onBackPressed();
	        }
	    });
	}

    private void setInitialData(){
        initialBloodType = preferences.getString("blood_type", "");

        // getPosition returns -1 when the stored value is not in the list, for example the empty
        // default on first use. The check below maps that to the first entry.
        ArrayAdapter<String> spinnerAdapter = (ArrayAdapter)spinnerBlood.getAdapter();
        int spinnerPosition = spinnerAdapter.getPosition(initialBloodType);

        if (spinnerPosition < 0) spinnerPosition = 0;

        spinnerBlood.setSelection(spinnerPosition);
        initialDate = preferences.getString("birthday","");
        txtDate.setText(initialDate);
        // When no contact email has been saved yet, this falls back to the sign-in email, and to
        // an empty string if that is absent too.
        initialEmail = preferences.getString("contact_email",preferences.getString("USER_SIGN_IN_EMAIL", ""));
        txtEmail.setText(initialEmail);
        initialDonation = preferences.getBoolean("donator", false);
        donatorCheck.setChecked(initialDonation);
    }

    private boolean birthdayChanged(){

        return !initialDate.equals(currentDate);
    }

    private boolean bloodTypeChanged(){

        return !initialBloodType.equals(currentBloodType);
    }

    private boolean emailChanged(){

        return !initialEmail.equals(currentEmail);
    }

    private boolean donationChanged(){

        // Parsed as (!initialDonation) == currentDonation, which is true exactly when the two
        // differ: for example, initial false and current true gives true == true.
        return !initialDonation ==  currentDonation;
    }


    private boolean infoChanged(){

        currentDate = txtDate.getText().toString();
        currentEmail = txtEmail.getText().toString();
        currentBloodType = spinnerBlood.getSelectedItem().toString();
        currentDonation = donatorCheck.isChecked();

        return birthdayChanged() || bloodTypeChanged() || emailChanged() || donationChanged();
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
        // Restores the toolbar button that initLayoutElements replaced with the done icon;
        // onStart takes it back.
        activity.setToolbarButtonDefault();
        super.onStop();
    }
}
