/*
 * Keeps its second child hidden after inflation and toggles it with show and hide. Both of these
 * record the state in mOpened and tell the listener, if one is set, passing the position given by
 * setPosition. The layout must have at least two children, because the second is reached by index.
 */
package tm.kono.assistant.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child always shows and whose second child is opened by show()
 * and closed by hide(). It starts closed.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(int position);
        void onCollapse(int position);
    }

    private boolean mOpened;
    /**
     * Only passed back to the listener; it stays 0 until setPosition is called.
     */
    private int mPosition;
    private OnExpandListener mOnExpandListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getChildAt(1) returns null with fewer than two children, and this call would then throw.
        getChildAt(1).setVisibility(GONE);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mOnExpandListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Does not check mOpened, so calling it twice notifies the listener twice.
     */
    public void show() {
        mOpened = true;
        getChildAt(1).setVisibility(VISIBLE);
        if (mOnExpandListener != null) {
            mOnExpandListener.onExpand(mPosition);
        }
    }

    /**
     * Like show, it notifies on every call, even when the layout is already closed.
     */
    public void hide() {
        mOpened = false;
        getChildAt(1).setVisibility(GONE);
        if (mOnExpandListener != null) {
            mOnExpandListener.onCollapse(mPosition);
        }
    }
}
