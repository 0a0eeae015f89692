/*
 * Builds a dialog that collects a phone number or account and a start date, then hands the search
 * to the hosting MainActivity. The start date begins seven days back and is replaced by whatever
 * the date picker returns. A formatted range built from it is shown in the result text. A
 * "previous" checkbox is hidden on the internet connection type. When it is checked, it disables
 * the other inputs and makes the Search button call the activity's previous search instead of the
 * validated number search.
 */
package com.example.thekiller.multicuba.Fragment.Main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.MainActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.DateUtil;
import com.example.thekiller.multicuba.Util.ValidatorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;


public class SearchPhoneFragment extends DialogFragment implements View.OnClickListener {

    private CheckBox previousCheckBox;
    private EditText phoneEditText;
    private TextView resultTextView;
    private Button startDateButton;

    private Date startDate;

    private MainActivity activity;

    /**
     * When parsing, day and month may have one or two digits, so the unpadded strings built in
     * onDateSet still read correctly.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    private DatePickerDialog.OnDateSetListener datePickerListenerStart
            = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // DatePicker months count from zero, hence the plus one: day 5 with month index 2
            // becomes "5/3/" followed by the year.
            String date = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;
            try {
                // If parsing fails, the stack trace is printed and startDate keeps its previous
                // value.
                startDate = dateFormat.parse(date);
                updateTextViewResult();

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The null listeners are deliberate; the real Search handler is attached in onShow below.
        builder.setTitle(
                "Buscar número/cuenta")
                .setPositiveButton("Buscar", null)
                .setNeutralButton("Cancelar", null);

        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.fragment_search_phone, null);

        resultTextView = view.findViewById(R.id.result_text_view);
        phoneEditText = view.findViewById(R.id.text_phone);

        previousCheckBox = view.findViewById(R.id.check_previous);
        // A hidden checkbox is ignored by the Search handler even if it is checked, because that
        // handler also tests visibility.
        if (activity.getConnectionType().equals(DefaultConfiguration.INTERNET_CONNECTION))
            previousCheckBox.setVisibility(View.GONE);
        previousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                changeEnabled(b);
            }
        });


        startDateButton = view.findViewById(R.id.start_date_button);
        startDateButton.setOnClickListener(this);

        // resultTextView must already be bound here, because initRange writes the initial range
        // into it.
        initRange();

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                AlertDialog d = (AlertDialog) dialogInterface;

                // Setting the listener on the shown button replaces the builder's default, which
                // would dismiss the dialog, so the dialog stays open after a validation error.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (previousCheckBox.getVisibility() == View.VISIBLE && previousCheckBox.isChecked()) {
                            activity.previousSearchPhone(SearchPhoneFragment.this);
                        } else {
                            String phoneNumber = phoneEditText.getText().toString();
                            if (!ValidatorUtil.isFieldValidSearchPhone(phoneNumber)) {
                                phoneEditText.setError(getString(R.string.error_invalid_search));
                            } else {
                                // The handler never dismisses the dialog itself; the activity
                                // receives this fragment instead.
                                activity.searchPhone(startDate, phoneNumber, SearchPhoneFragment.this);
                            }
                        }
                    }
                });

            }
        });
        return dialog;
    }

    /**
     * Checking "previous" disables the date button, the number field and the result text;
     * unchecking re-enables all three.
     */
    private void changeEnabled(boolean checked) {
        startDateButton.setEnabled(!checked);

        phoneEditText.setEnabled(!checked);

        resultTextView.setEnabled(!checked);
    }

    /**
     * Sets startDate to seven days before now with hour, minute and second set to zero. For
     * example, a call at 15:42:10 yields 00:00:00 on the day one week earlier.
     */
    private void initRange() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -7);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        startDate = c.getTime();
        updateTextViewResult();
    }

    private void updateTextViewResult() {

        resultTextView.setText(DateUtil.formatRange(startDate));
    }

    /**
     * Opens a date picker preset to the current startDate; its result arrives in
     * datePickerListenerStart.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.start_date_button) {
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            new DatePickerDialog(getContext(), datePickerListenerStart, c
                    .get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

}
