/*
 * Implements Android's activity lifecycle callbacks and keeps two counters, started and resumed,
 * that the framework raises and lowers in pairs. Each callback adjusts one counter and calls
 * updateState, which validates the counts, maps them to a state and acts only on a change. For
 * example, starting one activity gives started=1 (visible), resuming it gives resumed=1
 * (foreground), and pausing then stopping returns to background. Other code reads the public state
 * field, and ApplicationBackgroundMonitor listens to stateEvent.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.support.AppGlobals;
import app.values.RewardState;
import controller.BaseController;
import core.DebugFlags;

/**
 * Derives app visibility from counts of started and resumed activities, and dispatches stateEvent
 * on each change; the host's controller (AppGlobals' context holder) hears when the app comes to the
 * foreground.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static String logTag = "ActivityLifecycle";
    private int startedCount;
    private int resumedCount;

    public int state;
    public RewardState stateEvent = new RewardState();

    /**
     * These are public static and not final, so comparisons elsewhere rely on no one reassigning
     * them.
     */
    public static int STATE_FOREGROUND = 1;
    public static int STATE_VISIBLE = 2;
    public static int STATE_BACKGROUND = 3;

    public ActivityLifecycleTracker() {
        state = STATE_BACKGROUND;
    }

    /**
     * Both zero means background. Resumed above zero needs started above zero and gives
     * foreground. Only started above zero gives visible. Resumed without started is treated as an
     * impossible count and throws.
     */
    private int computeState() {
        if (this.startedCount == 0 && this.resumedCount == 0) {
            return STATE_BACKGROUND;
        }
        int state;
        if (this.resumedCount > 0) {
            if (this.startedCount != 0) {
                state = STATE_FOREGROUND;
            } else {
                throw new IllegalStateException("started=0 and resumed=" + this.resumedCount);
            }
        } else if (startedCount > 0) {
            state = STATE_VISIBLE;
        } else {
            throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + this.resumedCount);
        }
        return state;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        log("paused, Activity=" + activity);
        // Guards against a pause with no matching resume: it reports the problem instead of
        // driving the counter negative, which would make updateState throw.
        if (resumedCount == 0) {
            DebugFlags.reportProblem("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
        } else {
            this.resumedCount--;
        }
        updateState();
    }

    public void onActivityResumed(Activity activity) {
        log("resumed, Activity=" + activity);
        this.resumedCount++;
        updateState();
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
        this.startedCount++;
        updateState();
        log("started, Activity=" + activity);
    }

    public void onActivityStopped(Activity activity) {
        this.startedCount--;
        log("stopped, Activity=" + activity);
        // Resets resumed when the last activity stops while some still count as resumed, so
        // computeState does not throw on started=0, resumed>0.
        if (this.startedCount == 0 && this.resumedCount > 0) {
            DebugFlags.reportProblemWithDetails("stopped(), started=0, resumed>0", "started=0 and resumed=" + this.resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            this.resumedCount = 0;
        }
        updateState();
    }

    private void log(String message) {
        Log.d(logTag, message);
    }

    private void updateState() {
        if (resumedCount < 0) {
            throw new RuntimeException("resumed < 0");
        }
        if (this.startedCount < 0) {
            throw new RuntimeException("started < 0");
        }
        // The local state computed below shadows the field, so the old value is captured first for
        // the change check.
        int prevState = state;
        int state = computeState();
        // An unchanged state returns early, so stateEvent fires once per transition, not once per
        // callback.
        if (prevState == state) {
            return;
        }
        this.state = state;
        log("change, this.state=" + getStateName(this.state));
        stateEvent.dispatch((Object) null);
        // An app in the foreground may start services: the host's controller hears of it.
        BaseController controller = AppGlobals.getContextHolder();
        if (state == STATE_FOREGROUND && controller != null) {
            controller.onActivityEvent();
        }
    }

    /**
     * Throws for any value other than the three constants. Foreground is named
     * "landscape/foreground".
     */
    public String getStateName(int state) {
        String name;
        if (state == STATE_FOREGROUND) {
            name = "landscape/foreground";
        } else if (state == STATE_VISIBLE) {
            name = "visible";
        } else if (state == STATE_BACKGROUND) {
            name = "background";
        } else {
            throw new IllegalStateException("Unexpected state=" + state);
        }
        return name;
    }
}
