/*
 * Shows a spinner-only date picker dialog whose initial date comes from three fragment arguments,
 * and passes the chosen date to an optional listener. onCreate must read those arguments before
 * onCreateDialog builds the dialog, which also limits the choice to dates up to the current
 * moment.
 */
package com.tencent.wecomic.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.SafeDialogFragment;

import java.util.Date;

public class DatePickerFragment extends SafeDialogFragment {
    public interface DateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private int initYear;
    private int initMonth;
    private int initDay;
    private DateSetListener dateSetListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys missing from the arguments read as 0 through getInt.
        Bundle args = getArguments();
        initYear = args.getInt("_init_year");
        initMonth = args.getInt("_init_month");
        initDay = args.getInt("_init_day");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // The month is zero-based, as DatePickerDialog uses it, both in the initial value and in
        // the value passed on, so 0 means January.
        DatePickerDialog picker = new DatePickerDialog(activity, R.style.MyAlertDlgTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The listener is only a field, so a dialog that the framework recreates reports
                // nothing until setDateSetListener is called again.
                if (dateSetListener != null) {
                    dateSetListener.onDateSet(year, month, dayOfMonth);
                }
            }
        }, initYear, initMonth, initDay);
        final DatePicker pickerView = picker.getDatePicker();
        pickerView.setSpinnersShown(true);
        pickerView.setCalendarViewShown(false);

        pickerView.setMaxDate(new Date().getTime());
        return picker;
    }

    public void setDateSetListener(DateSetListener l) {
        dateSetListener = l;
    }
}
