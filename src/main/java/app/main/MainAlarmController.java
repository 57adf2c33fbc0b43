/*
 * Shows a ringing alarm inside the host fragment and turns the user's answer into snooze or
 * dismiss broadcasts. handleAlarmIntent and handleAlarmInstance load the AlarmInstance, register a
 * receiver for "deskclock.ALARM_DONE", show the AlarmView on the UI thread and open the scene's
 * AlarmPrompt on the GL thread. An answer from the view finishes the prompt on the GL thread, and
 * the prompt's onFinish moves back to the UI thread to snooze (1) or dismiss (2). alarmInstance
 * marks an alarm in progress: snooze, dismiss and onAlarmDone clear it, and later steps check it.
 * After a dismissal a countdown keeps the wake lock until the screen-off timeout, counted from
 * launch, has passed.
 */
package app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import app.trace.Trace;

import java.util.concurrent.TimeUnit;

import core.DebugFlags;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import crash.CrashReporter;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.host.HostApp;

import app.debug.HostFragmentBase;

import timer.CountdownTimer;

import app.util.Assertions;

import alarm.AlarmInstance;
import app.alarmview.AlarmView;
import app.prompt.AlarmPrompt;
import app.thread.ThreadCheck;

public class MainAlarmController {
    private final HostFragment fragment;
    private AlarmInstance alarmInstance;
    /**
     * The on-screen alarm view; its onAnswer event starts the finish path.
     */
    private AlarmView appIndexer;
    /**
     * Non-null only while registered, which lets registerReceiver and unregisterReceiver be called
     * repeatedly.
     */
    private BroadcastReceiver alarmReceiver;
    private final EventListener alarmFinishListener = new EventListener() {

        public void onEvent(Object obj) {
            AlarmPrompt currentAlarmPrompt = getHostModel().getGlView().getScene().getCurrentPrompt();
            // The listener removes itself, so each opened prompt delivers its result once.
            currentAlarmPrompt.onFinish.remove(alarmFinishListener);
            int result = currentAlarmPrompt.result;
            logMessage("onAlarmPromptFinish: result=%d", Integer.valueOf(result));
            // alarmInstance is checked again on the UI thread because back, pause or an alarm-done
            // broadcast may already have cleared it. Result 1 snoozes and finishes the activity, 2
            // dismisses, and any other value does nothing.
            getActivity().runOnUiThread(() -> {
                if (fragment.isDisposed()) {
                    return;
                }
                if (alarmInstance == null) {
                    return;
                }
                if (result == 1) {
                    snoozeAlarm("MAIN_DIALOG");
                    getActivity().finish();
                } else if (result == 2) {
                    dismissAlarm("MAIN_DIALOG");
                }
            });
        }
    };
    private final EventListener answerListener = new EventListener() {

        public void onEvent(Object result) {
            // The alarm view's Snooze (1) or Dismiss (2) finishes the prompt on the GL thread.
            getHostModel().getGlThreadController().post(() -> finishPrompt((Integer) result));
        }
    };
    private EventListener wakeTimerListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onWakeTimerTick((Event) e);
        }

        public void onWakeTimerTick(Event event) {
            // A tick can still arrive after stopWakeTimer has nulled the timer; it is ignored
            // then.
            if (wakeTimer == null) {
                return;
            }
            logMessage("onWakeTimerTick::" + "onEvent");
            stopWakeTimer();
            if (!getActivity().isWakeLockHeld()) {
                return;
            }
            long currentTimestamp = System.currentTimeMillis();
            long timestamp = fragment.getLaunchTimestamp();
            // Example: with a 60000 ms timeout and launch 45000 ms ago, a new timer runs for 15000
            // ms, and the next tick past 60000 ms releases the lock.
            long dt = currentTimestamp - timestamp;
            if (dt >= screenOffTimeout) {
                getActivity().releaseWakeLock();
                return;
            }
            startWakeTimer(screenOffTimeout - dt);
        }
    };
    private CountdownTimer wakeTimer;
    /**
     * The constructor replaces this value with the system setting.
     */
    private long screenOffTimeout = 10000L;

    private void logMessage(String message, Object... args) {
        Trace.log("MainAlarmController::" + message, args);
    }

    public MainAlarmController(HostFragment fragment) {
        this.fragment = fragment;
        this.appIndexer = new AlarmView(fragment.getActivity());
        this.appIndexer.onAnswer.add(answerListener);
        // The system screen-off timeout in milliseconds; -1 means the setting could not be read,
        // and one minute is used instead.
        this.screenOffTimeout = Settings.System.getLong(getActivity().getContentResolver(), "screen_off_timeout", -1L);
        if (this.screenOffTimeout == -1) {
            this.screenOffTimeout = TimeUnit.MINUTES.toMillis(1L);
        }
    }

    private MainActivity getActivity() {
        return (MainActivity) this.fragment.getActivity();
    }

    private void onAlarmDone(Intent intent) {
        logMessage("onAlarmDone: %s", intent.getStringExtra("reason"));
        // The receiver is removed before anything else, so the broadcast is handled once even when
        // no alarm is active.
        unregisterReceiver();
        if (this.alarmInstance == null) {
            logMessage("onAlarmDone: NO current alarm running!");
            return;
        }
        this.alarmInstance = null;
        // The prompt is closed on the GL thread while the view is hidden here on the UI thread.
        getHostModel().getGlThreadController().post(() -> stopAlarmIfRunning());
        this.appIndexer.hide();
        if (!getActivity().isWakeLockHeld()) {
            return;
        }

        getActivity().releaseWakeLock();
    }

    /**
     * Only gives up the wake lock, if one is held.
     */
    public void finishActivity() {
        if (!getActivity().isWakeLockHeld()) {
            return;
        }

        getActivity().releaseWakeLock();
    }

    /** Back snoozes a ringing alarm. */
    public boolean onBackPressed() {
        if (this.alarmInstance == null) {
            return false;
        }
        snoozeAlarm("BACK");
        getHostModel().getGlThreadController().post(() -> stopAlarmIfRunning());
        return true;
    }

    /**
     * The wake timer and receiver stop first; an alarm still ringing is snoozed with reason
     * "PAUSE".
     */
    public void pause() {
        stopWakeTimer();
        unregisterReceiver();
        if (this.alarmInstance == null) {
            return;
        }
        snoozeAlarm("PAUSE");
        getHostModel().getGlThreadController().post(() -> stopAlarmIfRunning());
    }

    private HostFragmentBase getHostModel() {
        return this.fragment.getWin();
    }

    private void handleAlarmStart(long alarmInstanceId) {
        // Registered before the lookup, so it stays registered even when the id matches no
        // instance.
        registerReceiver();
        this.alarmInstance = AlarmInstance.get(getActivity().getContentResolver(), alarmInstanceId);
        logMessage("handleAlarmStart(), myAlarmInstance=" + this.alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        if (this.alarmInstance == null) {
            releaseUnknownAlarm();
            return;
        }
        Assertions.assertNotNull(getHostModel().getGlThreadController(), "GL thread controller is null");
        getActivity().runOnUiThread(() -> showAlarmInstance());
        // If the GL thread is not ready, the error is reported and the view stays shown, but the
        // prompt is not opened.
        if (!getHostModel().isGlThreadReady()) {
            CrashReporter.Companion.report(new IllegalStateException("GL thread is not ready yet"));
        } else {
            getHostModel().getGlThreadController().post(() -> startAlarmPlayback());
        }
    }

    private void showAlarmInstance() {
        this.appIndexer.show(this.alarmInstance);
    }

    /**
     * Broadcasts state 7 with reason "DISMISS_<reason>". Unlike snooze, it keeps a held wake lock
     * and starts a timer for the full screen-off timeout.
     */
    private void dismissAlarm(String reason) {
        logMessage("dismissAlarm()");
        ThreadCheck.assertMainThread();
        this.appIndexer.hide();
        Context context = getActivity().getApplicationContext();
        Intent intent = AlarmStateManager.createStateChangeIntent(context, "DISMISS_" + reason, this.alarmInstance, 7);
        // Cleared only after the intent has been built from it.
        this.alarmInstance = null;
        getActivity().sendBroadcast(intent);
        if (!getActivity().isWakeLockHeld()) {
            return;
        }
        startWakeTimer(this.screenOffTimeout);
    }

    private void startAlarmPlayback() {
        if (this.fragment.isDisposed()) {
            return;
        }
        AlarmPrompt prompt = getHostModel().getGlView().getScene().getCurrentPrompt();
        // The listener is added before open so that the prompt's finish cannot be missed.
        prompt.onFinish.add(this.alarmFinishListener);
        prompt.open();
    }

    /**
     * The host app must be loaded, or this throws. An intent without "_id" only releases the wake
     * lock.
     */
    public void handleAlarmIntent(Intent intent) {
        if (!HostApp.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        } else if (!intent.hasExtra("_id")) {
            logMessage("handleAlarmIntent(), alarm intent has NO alarm instance id");
            releaseUnknownAlarm();
        } else {
            handleAlarmStart(intent.getLongExtra("_id", -1L));
        }
    }

    /** No alarm rings for the trigger: the screen goes back to normal (lock-screen mode and wake lock off). */
    private void releaseUnknownAlarm() {
        if (getActivity().isWakeLockHeld()) {
            getActivity().releaseWakeLock();
        }
    }

    /**
     * Runs on the GL thread and does nothing once the fragment is disposed.
     */
    private void finishPrompt(int result) {
        if (this.fragment.isDisposed()) {
            return;
        }
        getHostModel().getGlView().getScene().getCurrentPrompt().finish(result);
    }

    /**
     * Closes the prompt only if it is open, and never after the fragment is disposed.
     */
    private void stopAlarmIfRunning() {
        if (this.fragment.isDisposed()) {
            return;
        }
        AlarmPrompt prompt = getHostModel().getGlView().getScene().getCurrentPrompt();
        if (!prompt.isOpen()) {
            return;
        }
        prompt.close();
    }

    private void registerReceiver() {
        if (this.alarmReceiver != null) {
            return;
        }
        logMessage("registerReceiver");
        this.alarmReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
                    onAlarmDone(intent);
                }
            }
        };
        // Registration goes through requireActivity, which throws if the fragment has no activity.
        fragment.requireActivity().registerReceiver(this.alarmReceiver, new IntentFilter("deskclock.ALARM_DONE"));
    }

    private void unregisterReceiver() {
        if (this.alarmReceiver == null) {
            return;
        }
        logMessage("unRegisterReceiver");
        fragment.getActivity().unregisterReceiver(this.alarmReceiver);
        this.alarmReceiver = null;
    }

    /**
     * Reports AlarmService's ringing state, not whether this controller has an alarm.
     */
    public boolean isAlarmServiceRunning() {
        return AlarmService.isRinging();
    }

    /**
     * Hides and disposes the view, stops the timer and unregisters the receiver; a ringing alarm
     * is neither snoozed nor dismissed here.
     */
    public void dispose() {
        if (DebugFlags.enabled) {
            logMessage("dispose");
        }
        this.appIndexer.hide();
        this.appIndexer.dispose();
        stopWakeTimer();
        unregisterReceiver();
    }

    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!HostApp.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        } else {
            handleAlarmStart(alarmInstance.id);
        }
    }

    /**
     * Replaces any running timer. The log shows whole seconds, so 15000 ms prints as 15.
     */
    private void startWakeTimer(long dt) {
        logMessage("startWakeTimer: %d sec", dt / 1000L);
        stopWakeTimer();
        this.wakeTimer = new CountdownTimer(dt, 1);
        this.wakeTimer.onTick.add(wakeTimerListener);
        this.wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (this.wakeTimer == null) {
            return;
        }
        logMessage("stopWakeTimer");
        this.wakeTimer.stop();
        this.wakeTimer.onTick.remove(this.wakeTimerListener);
        this.wakeTimer = null;
    }

    /**
     * Broadcasts state 4 with reason "SNOOZE_<reason>" and releases any wake lock at once; the
     * instance is cleared after the intent is built.
     */
    private void snoozeAlarm(String reason) {
        logMessage("snoozeAlarm: %s", reason);
        ThreadCheck.assertMainThread();
        this.appIndexer.hide();
        if (getActivity().isWakeLockHeld()) {
            getActivity().releaseWakeLock();
        }
        Context context = getActivity().getApplicationContext();
        Intent intent = AlarmStateManager.createStateChangeIntent(context, "SNOOZE_" + reason, this.alarmInstance, 4);
        this.alarmInstance = null;
        getActivity().sendBroadcast(intent);
    }
}
