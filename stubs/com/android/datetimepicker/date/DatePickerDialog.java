// Stand-in for com.android.datetimepicker's DatePickerDialog, written for this app: shows the platform date picker.
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear is 0-based. */
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallBack;
    private int mYear;
    private int mMonth;
    private int mDay;

    /** monthOfYear is 0-based. */
    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The library's DatePickerDialog lays out its own day and year picker views; this stub
        // returns the platform dialog instead.
        return new android.app.DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
            if (mCallBack != null) mCallBack.onDateSet(this, year, month, dayOfMonth);
        }, mYear, mMonth, mDay);
    }
}
