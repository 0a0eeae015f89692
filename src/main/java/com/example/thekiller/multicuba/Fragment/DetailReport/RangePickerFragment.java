/*
 * Lets the user pick a day range with two date pickers and hands it to the host activity, which
 * must be a DetailReportActivity or a UserActivity. Both dates start at today, from its first to
 * its last millisecond. Each pick moves the start to the beginning of its day and the end to the
 * end of its day. The accept button is wired in onShow instead of through the builder, so pressing
 * it does not close the dialog by itself; accept decides when to close.
 */
package com.example.thekiller.multicuba.Fragment.DetailReport;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.DetailReportActivity;
import com.example.thekiller.multicuba.Activity.UserActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.ServerRequest.ResumeRechargesRequest;
import com.example.thekiller.multicuba.Util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog that picks a start and an end day. In the report it sets the custom range; among the
 * users it asks for the current user's recharge summary over that range.
 */
public class RangePickerFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Nothing puts the two dates in order, so a start after the end is passed on as chosen.
     */
    private Date startDate = DateUtil.startDate(new Date());
    private Date endDate = DateUtil.endDate(new Date());
    private TextView resultTextView;
    private CheckBox previousCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_range_picker, null);
        resultTextView = view.findViewById(R.id.result_text_view);
        previousCheckBox = view.findViewById(R.id.check_previous);
        // Reading an earlier reply exists only for the users' summary over mail.
        if (!(getActivity() instanceof UserActivity) || ((UserActivity) getActivity()).connectionType
                .equals(DefaultConfiguration.INTERNET_CONNECTION))
            previousCheckBox.setVisibility(View.GONE);
        view.findViewById(R.id.start_date_button).setOnClickListener(this);
        view.findViewById(R.id.end_date_button).setOnClickListener(this);
        resultTextView.setText(DateUtil.formatRange(startDate, endDate));

        // The positive button gets a null listener here because AlertDialog closes itself after
        // any listener set through the builder runs; the real listener is attached once the dialog
        // is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Seleccione el rango")
                .setView(view)
                .setPositiveButton(R.string.accept, null)
                .setNeutralButton("Cancelar", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog is shown, which is why this
                // runs in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * The report closes the picker at once; the summary request closes it when the reply arrives.
     */
    private void accept() {
        if (getActivity() instanceof DetailReportActivity) {
            ((DetailReportActivity) getActivity()).updateFromRange(startDate, endDate);
            dismiss();
        } else {
            UserActivity activity = (UserActivity) getActivity();
            // The picker passes itself so the request can dismiss it when the reply comes.
            ResumeRechargesRequest request = new ResumeRechargesRequest(activity.getCurrentUser(), startDate, endDate, this);
            // The box counts only while visible, so a hidden box has no effect even if checked;
            // when checked, the request goes to previousResumeRecharges instead of initProcess.
            if (previousCheckBox.getVisibility() == View.VISIBLE && previousCheckBox.isChecked())
                activity.previousResumeRecharges(request);
            else
                activity.initProcess(request);
        }
    }

    @Override
    public void onClick(final View view) {
        // Any view id other than the start button is treated as the end button.
        final boolean start = view.getId() == R.id.start_date_button;
        Calendar c = Calendar.getInstance();
        // The picker opens on the date currently held for that end of the range.
        c.setTime(start ? startDate : endDate);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // Calendar.getInstance keeps the current time of day, which startDate or endDate
                // then overwrites; month is zero-based, as DatePicker reports it.
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, day);
                if (start)
                    startDate = DateUtil.startDate(picked.getTime());
                else
                    endDate = DateUtil.endDate(picked.getTime());
                resultTextView.setText(DateUtil.formatRange(startDate, endDate));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
