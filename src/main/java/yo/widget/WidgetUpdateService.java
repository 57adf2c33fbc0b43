/*
 * A service that cannot be bound. Each start command is logged and reported to the host app's
 * diagnostics, and START_STICKY asks the system to recreate the service after it is killed.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import core.Logger;

import yo.host.HostApp;

public class WidgetUpdateService extends Service {


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.log("WidgetUpdateService.onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
		HostApp.getInstance().getDiagnostics().onServiceStart();
		return Service.START_STICKY;
	}
}
