/*
 * Publishes the currently selected location to Firebase App Indexing and records a matching view
 * action with Firebase User Actions. start subscribes to location-manager changes and indexes at
 * once; every change re-runs updateIndex, which ends the previous view action before starting a
 * new one, so at most one action is open at a time. stop unsubscribes, ends any open action and
 * forgets the indexed id. locationId holds the last resolved id, which turns repeated change
 * events for the same location into no-ops.
 */
package app.main;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.Logger;
import core.MainThread;

import platform.Platform;

import app.util.Assertions;

import config.AppConfig;

import yo.host.HostApp;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

class AppIndexer {
    private final HostFragment host;
    /**
     * Kept in a field so that stop can remove the same listener instance that start added.
     */
    private EventListener changeListener = (e) -> onLocationChanged((Event) e);
    private Action appAction;
    private String locationId;

    public AppIndexer(HostFragment host) {
        this.host = host;
    }

    public void reset() {
    }

    public void start() {
        HostApp.getInstance().getModel().getLocationManager().onChange.add(changeListener);
        updateIndex();
    }

    public void stop() {
        HostApp.getInstance().getModel().getLocationManager().onChange.remove(changeListener);
        if (appAction != null) {
            endAction();
        }
        // Forgetting the id makes the next start index again even if the location has not changed,
        // because updateIndex returns early on a matching id.
        locationId = null;
    }

    private void endAction() {
        if (appAction == null) {
            Logger.error("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(host.getContext()).end(appAction);
        appAction = null;
    }

    private void onLocationChanged(Event e) {
        updateIndex();
    }

    private static void onIndexSuccess(Void v) {
    }

    /**
     * In test mode indexing failures are dropped silently; otherwise they are only logged as a
     * warning.
     */
    private static void onIndexFailure(Exception e) {
        if (Platform.isTestMode()) {
            return;
        }
        Logger.warning("App Indexing API: Failed to add note to index. " + e.getMessage());
    }

    private void updateIndex() {
        // The fields are read and written without locking, so this must run on the main thread.
        MainThread.getInstance().getMainThread().assertThread();
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        String selectedId = locationManager.getSelectedId();
        String resolvedId = locationManager.resolveId(selectedId);
        // A resolved id equal to the one already indexed keeps the open action and sends no new
        // update.
        if (Assertions.equal(this.locationId, resolvedId)) {
            return;
        }
        if (appAction != null) {
            endAction();
        }
        // The id is stored before the info lookup, so a location whose info is missing is not
        // retried on later change events for the same id.
        this.locationId = resolvedId;
        String title = AppConfig.localize("Weather");
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(YoModel.getRootDomain());
        sb.append("/weather.php");
        String url = sb.toString();
        // Home or a null resolved id indexes the bare page under the localized "Weather" title;
        // any other id appends the location's title and "?location_id=<id>" to the URL.
        if (!(resolvedId == null || "#home".equals(selectedId))) {
            LocationInfo info = LocationInfoCollection.getOrNull(resolvedId);
            if (info == null) {
                Logger.warning("info missing for locationId=" + resolvedId + ", skipped");
                return;
            }
            title = title + " " + info.formatTitle();
            url = url + "?location_id=" + resolvedId;
        }
        HostFragment mainFragment = this.host;
        mainFragment.getActivity().getPackageName();
        Context baseContext = mainFragment.getContext();
        // The indexed document uses the same title and URL that the view action gets below.
        Indexable index = Indexables.digitalDocumentBuilder().setName(title).setUrl(url).build();
        Task update = FirebaseAppIndex.getInstance(baseContext).update(index);
        update.addOnSuccessListener(new OnSuccessListener() {
            @Override
            public final void onSuccess(Object result) {
                AppIndexer.onIndexSuccess((Void) result);
            }
        });
        update.addOnFailureListener(new OnFailureListener() {
            @Override
            public final void onFailure(Exception exc) {
                AppIndexer.onIndexFailure(exc);
            }
        });
        // The action is kept in appAction so that endAction can close it on the next location
        // change or on stop.
        this.appAction = Actions.newView(title, url);
        FirebaseUserActions.getInstance(mainFragment.getContext()).start(this.appAction);
    }
}
