/*
 * Both expand and collapse run one ValueAnimator that writes each animated int into the view's
 * layout height and requests a layout, resizing the view frame by frame.
 */
package tm.kono.assistant.util;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Height animations that end with LayoutParams.height at the new value, within 300 ms.
 */
public class ViewUtils {

    private static final long DURATION = 300;

    public static void expand(View view, int minHeight, int targetHeight) {
        // Starts at minHeight rather than at the view's current height.
        animateHeight(view, minHeight, targetHeight);
    }

    public static void collapse(View view, int minHeight) {
        // Starts at getHeight(), so a 240 px view with minHeight 80 shrinks from 240 to 80.
        animateHeight(view, view.getHeight(), minHeight);
    }

    private static void animateHeight(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.start();
    }
}
