package tm.kono.assistant.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that, in single scroll mode, moves by one row per drag or fling and snaps the row to
 * the top.
 */
public class SingleScrollListView extends ListView {

    private boolean mSingleScroll;
    private float mDownY;
    private int mDownPosition;

    public SingleScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleScroll(boolean singleScroll) {
        mSingleScroll = singleScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSingleScroll) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownY = ev.getY();
                mDownPosition = getFirstVisiblePosition();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // A drag: end it without the list's own fling, then go one row on or back.
                int position = mDownPosition + (ev.getY() < mDownY ? 1 : -1);
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                smoothScrollToPositionFromTop(Math.max(0, Math.min(position, getCount() - 1)), 0);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
