/*
 * Animates a view between a resting scale of 1 and a focused scale of maxScaleFactor, tracking the
 * state as a progress value from 0 to 1. animateTo either snaps straight to the target or records
 * the start value and distance and starts a TimeAnimator. Each onTimeUpdate turns elapsed time
 * into an eased fraction and hands the resulting progress to applyProgress, which sets scaleX and
 * scaleY. When useAlpha is set, alpha follows as well: it is set directly when snapping, and run
 * by a separate ViewPropertyAnimator when animating.
 */
package app.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class TimedScaleAnimator implements TimeAnimator.TimeListener {
    private ViewPropertyAnimator alphaAnimator;
    private float delta;
    private float startValue;
    private final TimeAnimator timer;
    private final int durationMs;
    private float progress;
    private final View view;
    private final Interpolator interpolator;
    private final float maxScaleDelta;
    public boolean useAlpha = false;
    /**
     * The alpha at progress 0. Alpha rises linearly from here to 1 at progress 1.
     */
    public float restingAlpha = 0.8f;

    public TimedScaleAnimator(View view, float maxScaleFactor, int durationMs) {
        this.progress = 0.0f;
        this.timer = new TimeAnimator();
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.view = view;
        this.durationMs = durationMs;
        // Stored as the growth above 1. For example, a factor of 1.2 gives 0.2, so progress 1
        // scales the view to 1.2.
        this.maxScaleDelta = maxScaleFactor - 1.0f;
        this.timer.setTimeListener(this);
    }

    private final void cancelTimer() {
        this.timer.end();
    }

    public void animateTo(boolean isFocused, boolean skipAnimation) {
        // Ending the timer leaves progress where the last tick put it, so a new animation starts
        // from that midway value rather than from 0 or 1.
        cancelTimer();
        float target = !isFocused ? 0.0f : 1.0f;
        // With restingAlpha 0.8, focusing targets 1.0 and unfocusing targets 0.8.
        float alphaTarget = restingAlpha + (1.0f - restingAlpha) * target;
        if (this.alphaAnimator != null) {
            this.alphaAnimator.cancel();
        }
        if (skipAnimation) {
            applyProgress(target);
            if (useAlpha) {
                this.view.setAlpha(alphaTarget);
            }
            return;
        }
        // Already at the target, so no timer or alpha animation is started.
        if (this.progress == target) {
            return;
        }
        // Example: interrupted at progress 0.3 while unfocusing, so start is 0.3 and delta is
        // -0.3, and the full duration covers only the remaining distance.
        this.startValue = this.progress;
        this.delta = target - this.startValue;
        this.timer.start();
        if (this.useAlpha) {
            ViewPropertyAnimator a = this.view.animate();
            a.alpha(alphaTarget);
            a.setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    TimedScaleAnimator.this.alphaAnimator = null;
                }
            });
            this.alphaAnimator = a;
        }
    }

    public void applyProgress(float value) {
        this.progress = value;
        float scale = 1.0f + this.maxScaleDelta * value;
        this.view.setScaleX(scale);
        this.view.setScaleY(scale);
        if (this.useAlpha) {
            this.view.setAlpha(restingAlpha + value * (1.0f - restingAlpha));
        }
    }

    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        float frac;
        // Once the duration has elapsed, the timer stops and the fraction is pinned to 1, so
        // progress lands exactly on the target. A duration of 0 therefore jumps to the target on
        // the first tick.
        if (totalTime >= this.durationMs) {
            this.timer.end();
            frac = 1.0f;
        } else {
            // Converted to double before dividing, so the long-by-int division doesn't truncate.
            // Example: 75 of 150 ms gives 0.5, which the accelerate-decelerate curve also maps to
            // 0.5.
            frac = (float) ((double) totalTime / this.durationMs);
        }
        Interpolator interpolator = this.interpolator;
        float frac2 = interpolator != null ? interpolator.getInterpolation(frac) : frac;
        applyProgress(this.startValue + frac2 * this.delta);
    }
}
