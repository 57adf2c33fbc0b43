/*
 * Subscribes to app download events and, while downloads are being skipped, records each request
 * with its time, key and source. Requests whose keys contain "&background&" are ignored. The list
 * is pruned by age on every event.
 */
package app.lifecycle;

import java.util.ArrayList;
import java.util.Date;

import app.download.AppEventHub;
import rs.lib.mp.event.EventListener;

import yo.host.HostApp;
import yo.lib.mp.model.YoModel;

public class StartupTasks {

    private EventListener listener = event -> {
		AppEventHub.DownloadEvent downloadEvent = (AppEventHub.DownloadEvent) event;
		boolean skipDownload = HostApp.getInstance().getApplicationBackgroundMonitor().shouldSkipDownload();
		String key = downloadEvent.getKey();
		if (key != null && key.contains("&background&")) {
			return;
		}
		Date now = new Date();
		// A request is recorded only when downloads are skipped and remote config does not allow
		// aggressive background downloads.
		if (skipDownload && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
			DownloadRequest request = new DownloadRequest(now, key);
			request.source = downloadEvent.getSource();
			this.requests.add(request);
		}
		int len = this.requests.size();
		for (int i = 0; i < len; i++) {
			DownloadRequest request = (DownloadRequest) this.requests.get(i);
			// An entry counts as expired once it is more than 3,600,000 ms (one hour) old relative
			// to this event.
			boolean expired = request.date.getTime() + 3_600_000L < now.getTime();
			if (expired) {
				this.requests.remove(0);
				i--;
				len--;
			}
		}
	};

    /**
     * Touched only from the listener, so it is changed only as download events arrive.
     */
    private ArrayList requests = new ArrayList();

    public void start() {
        subscribe();
    }

    public void subscribe() {
        AppEventHub.getDownloadEvents().add(listener);
    }

    private static class DownloadRequest {
        public Date date;
        public String key;
        public String source;

        public DownloadRequest(Date date, String key) {
            this.date = date;
            this.key = key;
        }
    }
}
