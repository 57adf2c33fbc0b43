/*
 * Requests a wallpaper redraw each time the moment model changes, for as long as listening is on;
 * stop turns listening off. Both the model and the GL surface are reached through the owner's rain
 * notification controller.
 */
package yo.wallpaper;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadManager;

import core.Logger;

import yo.lib.mp.model.location.moment.MomentModel;

public class BackgroundUpdater {

    private WallpaperController owner;

    private boolean enabled = false;

    public BackgroundUpdater(WallpaperController owner) {
        this.owner = owner;
    }

    private EventListener momentListener = new EventListener() {

        public void onMomentModelChange(rs.lib.mp.event.Event e) {
            Logger.info("BackgroundUpdate.onMomentModelChange()");
            // Change events are expected on the main thread; the assert checks this before
            // requestRender is called.
            ThreadManager.getInstance().getMainThread().assertThread();
            owner.getRainNotificationController().glSurfaceView.requestRender();
        }

        @Override
        public void onEvent(Object o) {
            onMomentModelChange((rs.lib.mp.event.Event) o);
        }
    };

    public void stop() {
        setMomentListening(false);
    }

    public void setMomentListening(boolean on) {
        // A call that matches the current state returns early, so the listener is never added
        // twice or removed when it is absent.
        if (enabled == on) return;

        enabled = on;
        MomentModel moment = owner.getRainNotificationController().model.getMomentModel();

        if (!on) {
            moment.onChange.remove(momentListener);
        } else {
            moment.onChange.add(momentListener);
        }
    }

}
