// Stand-in for com.android.datetimepicker's RadialPickerLayout, written for this app: only the type of onTimeSet's view.
package com.android.datetimepicker.time;

public class RadialPickerLayout {
}
