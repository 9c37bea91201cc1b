/*
 * Click listener that stores a position and a date when created and passes them, with the clicked
 * view, to a callback, letting one callback handle many views without looking up their data.
 */
package tm.kono.assistant.custom;

import android.view.View;

public class CustomOnClickListener implements View.OnClickListener {

    // Fields
    private int position;
    private OnCustomClickListener callback;
    private org.joda.time.LocalDate localDate;

    public interface OnCustomClickListener {
        void OnCustomClick(View v, int position, org.joda.time.LocalDate localDate);
    }

    public CustomOnClickListener(OnCustomClickListener callback, int pos, org.joda.time.LocalDate localDate) {
        position = pos;
        this.callback = callback;
        this.localDate = localDate;
    }

    @Override
    public void onClick(View v) {
        callback.OnCustomClick(v, position, localDate);
    }
}
