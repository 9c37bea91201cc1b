// Stand-in for com.android.datetimepicker's TimePickerDialog, written for this app: shows the platform time picker.
package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        /** view is always null in this stand-in. */
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mCallBack;
    private int mHour;
    private int mMinute;
    private boolean mIs24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mHour = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The library draws its own radial clock and passes that RadialPickerLayout to onTimeSet;
        // this stub wraps the platform dialog.
        return new android.app.TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            if (mCallBack != null) mCallBack.onTimeSet(null, hourOfDay, minute);
        }, mHour, mMinute, mIs24HourMode);
    }
}
