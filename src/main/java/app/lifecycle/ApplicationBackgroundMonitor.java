/*
 * Relays activity visibility changes from ActivityLifecycleTracker to its own dispatcher and
 * decides whether downloads should be skipped. register must run after HostApp has its lifecycle
 * tracker, because it subscribes to that tracker's stateEvent. It also attaches to the ongoing
 * notification service only if that service exists at registration time.
 */
package app.lifecycle;

import app.values.RewardState;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.host.HostApp;
import yo.host.service.OngoingNotificationController;
import yo.lib.mp.model.YoModel;

public class ApplicationBackgroundMonitor {

    public RewardState dispatcher = new RewardState();

    /**
     * Forwards each tracker state change to dispatcher without a payload, so listeners re-query
     * isBackground themselves.
     */
    private EventListener stateListener = new EventListener() {
        public void handleStateChange(Event event) {
            ApplicationBackgroundMonitor.this.dispatcher.dispatch((Object) null);
        }

        public void onEvent(Object event) {
            handleStateChange((Event)event);
        }
    };
    private EventListener backgroundListener = e -> {
        handleEvent((Event) e);
    };

    /**
     * Downloads are skipped only in the background. If the notification service is running in the
     * background, the remote flag decides: false allows the download, true skips it. Example:
     * background with no service returns true, and any foreground state returns false.
     */
    public boolean shouldSkipDownload() {
        boolean isBackground = isBackground();
        OngoingNotificationController notificationServiceController = HostApp.getInstance().getNotificationService();
        boolean skipDownload;
        if (isBackground && notificationServiceController != null && notificationServiceController.getStarted()) {
            skipDownload = YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
            if (!skipDownload) {
                return false;
            }
        }
        skipDownload = isBackground;
        return skipDownload;
    }

    /**
     * Treats only the tracker's background state as background, so the visible state counts as not
     * in the background.
     */
    public boolean isBackground() {
        return HostApp.getInstance().getActivityLifecycleCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public void start() {
        register();
    }

    public void register() {
        HostApp.getInstance().getActivityLifecycleCallbacks().stateEvent.addListener(stateListener);
        OngoingNotificationController notificationServiceController = HostApp.getInstance().getNotificationService();
        if (notificationServiceController != null) {
            notificationServiceController.stateChanged.add(this.backgroundListener);
        }

    }

    private static void handleEvent(Event e) {
    }
}
