/*
 * Android service that keeps the ongoing notification in the foreground while AppSettings reports
 * it enabled. Each start command replaces the OngoingNotificationController and puts the service
 * in the foreground at once. It then waits for HostApp to finish loading before handing the intent
 * to the controller and refreshing it. Once loaded, it listens to option changes and stops itself
 * when the setting goes off. The stopping flag makes that stop happen once and refuses later
 * starts, and destroyed keeps a load callback that arrives after onDestroy from doing anything.
 */
package yo.host.service;

import appstate.AppSettings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import notification.OngoingNotificationController;

import core.DebugFlags;

import core.Logger;

import rs.lib.mp.event.EventListener;

import reporting.ErrorReporter;

import yo.host.HostApp;
import yo.lib.mp.model.YoModel;

public class OngoingNotificationService extends Service {
    public static boolean debug = false;
    /** Logs the notification's checks (the main screen's validation of its state too). */
    public static boolean isLogEnabled = false;
    public static boolean isRunning = false;
    /** The host allows the ongoing notification service to run. */
    public static boolean isAllowed = false;
    private OngoingNotificationController controller;
    private boolean destroyed;
    private boolean stopping;

    /**
     * Added in onHostLoad and removed in onDestroy. It fires on every options change but acts only
     * when the setting has turned off and no stop is already under way.
     */
    private final EventListener optionsListener = e -> {
        if (!AppSettings.isEnabled() && !stopping) {
            if(debug) {
                Logger.info("OngoingNotifications", "OngoingNotificationService.onOptionsChange()");
            }
            doStopService();
        }
    };

    /**
     * Called from both the options listener and onHostLoad; the stopping guard keeps
     * stopForeground and stopSelf from being issued twice. stopForeground(true) also removes the
     * notification, and stopSelf leads to onDestroy.
     */
    private void doStopService() {
        if (stopping) return;
        if(debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationService.doStopService(): stopping foreground service");
        }
        stopping = true;
        stopForeground(true);
        stopSelf();
    }

    private void handleCommand(Intent intent) {
        // Runs from the host-loading callback, which can arrive after onDestroy has released and
        // cleared the controller; the local copy is checked for that case.
        OngoingNotificationController controller = this.controller;
        if (controller == null) {
            if(debug) {
                Logger.info("OngoingNotifications", "OngoingNotificationService.onStartCommand(): service already stopped. Skipping command ...");
            }
            return;
        }
        controller.handleCommand(intent);
        // Runs only after the controller has taken the command, so the update below reflects it.
        onHostLoad();
    }

    private void onHostLoad() {
        boolean enabled = AppSettings.isEnabled();
        if (debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationService.onHostLoad(), enabled=" + enabled + ",myIsDestroyed=" + destroyed);
        }
        // The load callback can outlive the service; a destroyed instance must not re-add the
        // listener or stop itself again.
        if (destroyed) {
            return;
        }
        if (!enabled) {
            doStopService();
            return;
        }

        // Every handled start command passes here, so a second command finds the listener already
        // registered. Strict debug builds throw; others report it and go on without adding it
        // twice.
        if (YoModel.options.onChange.hasListener(optionsListener)) {
            RuntimeException e = new RuntimeException("onOptionsChange added twice!");
            if (DebugFlags.strict) {
                throw e;
            } else {
                ErrorReporter.logException(e);
            }
        } else {
            YoModel.options.onChange.addListener(optionsListener);
        }
        controller.update();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        if(debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationService.onCreate()" + ", processId=" + android.os.Process.myPid());
        }
    }

    @Override
    public void onDestroy() {
        Logger.infoFormat("OngoingNotifications", "onDestroy: stopping=%b", stopping);
        isRunning = false;
        destroyed = true;
        if (controller != null) {
            controller.release();
            controller = null;
        }
        YoModel.options.onChange.removeListener(optionsListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationService.onStartCommand()" + intent);
        }
        // Android redelivers a START_STICKY service with a null intent after killing it. This is
        // only logged; the command is still processed with the null intent.
        if (intent == null) {
            Logger.error(new Exception("OngoingNotificationService is restarted by the system"));
        }

        // After a stop has begun, new starts are refused and the system is told not to recreate
        // the service.
        if (stopping) {
            return START_NOT_STICKY;
        }
        if (controller != null) {
            controller.release();
        }
        // Each start command gets a fresh controller; the previous one was released just above.
        OngoingNotificationController controller = this.controller = new OngoingNotificationController(this);
        try {
            // Runs before the host loads so the service enters the foreground straight away. On
            // failure, debug builds throw; others log, stop the service and ask not to be
            // restarted.
            controller.startForeground();
        }
        catch (RuntimeException e) {
            Logger.info("OngoingNotifications", "OngoingNotificationService.onStartCommand(): error starting in foreground");
            if (DebugFlags.debugEnabled) {
                throw new RuntimeException("Error starting in foreground", e);
            }
            Logger.error(e);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The command is handled only once HostApp has loaded. START_STICKY lets the system
        // recreate the service, which produces the null-intent case above.
        HostApp.getInstance().startLoading(() -> handleCommand(intent));
        return START_STICKY;
    }
}
