/*
 * One-shot scale pop on a view: both axes go 1, then 1.5, then 1, over duration after delay, using
 * the given interpolator.
 */
package com.valvanor.ccplus.widget.animator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

/**
 * The like pop: the view grows by half and settles back. The feed passes no listener.
 */
public class LikeAnimator {
    public void start(View view, long duration, long delay, TimeInterpolator interpolator, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.5f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.5f, 1f));
        // duration covers both the rise and the return. With linear timing, 300 ms gives about 150
        // ms up and 150 ms back.
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setInterpolator(interpolator);
        // Each call builds a new animator. A second call while one is running leaves both driving
        // the same properties.
        animator.start();
    }
}
