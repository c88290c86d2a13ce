/*
 * Animates between a three-line limit and no limit. toggle() sets the target limit and measures
 * the height the text needs at the current width. It then steps the layout height from the old
 * value to that one over 300 ms and finally hands height back to WRAP_CONTENT.
 */
package com.example.bdm_1.touchitappstore.customviews.expandabletextview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that shows a few lines and animates to its full text and back. isExpanded() turns
 * when the animation ends.
 */
public class ExpandableTextView extends TextView {

    private static final int COLLAPSED_MAX_LINES = 3;
    private static final long ANIMATION_DURATION = 300;

    private boolean expanded = false;
    private boolean animating = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_MAX_LINES);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        // A second toggle during an animation is dropped, so start and target heights always come
        // from a settled view.
        if (animating) {
            return;
        }
        animating = true;
        final int startHeight = getHeight();
        // The limit changes before the animation, so on collapsing the text is cut to three lines
        // at once and the height then shrinks toward it.
        setMaxLines(expanded ? COLLAPSED_MAX_LINES : Integer.MAX_VALUE);
        // An exact current width with an unspecified height yields the height the new limit needs.
        // With 20 px lines, a collapsed 60 px view holding ten lines of text animates from 60 to
        // 200.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, getMeasuredHeight());
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes a fixed pixel height into the layout params, so the view must
                // already have layout params when toggle runs.
                getLayoutParams().height = (int) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = !expanded;
                animating = false;
                // Back to WRAP_CONTENT after the end, so later text or width changes resize the
                // view instead of leaving it at the last animated height.
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                requestLayout();
            }
        });
        animator.start();
    }
}
