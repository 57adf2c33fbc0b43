/*
 * Keeps a home-screen clock widget's RemoteViews current and routes its taps. onStart subscribes
 * to moment-model changes, the selection controller's moment updates, alarm provider changes and,
 * on some devices, screen-on broadcasts; each leads to updateIfIdle or onUpdate, which rebuilds
 * the views through createRemoteViews and pushes them to AppWidgetManager. Each build first
 * disposes the previous view controllers held in viewUpdaters, then makes one layout from
 * orientation-specific dimensions or, on API 31 and above, one layout per reported size. Broadcast
 * taps come back through onIntentReceived, and onDisposed undoes what onStart registered.
 */
package app.widget.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import core.Logger;
import core.MainThread;

import core.DebugFlags;

import device.DeviceProfile;

import events.MomentUpdateEvent;

import app.forecast.widget.ClickIntentFactory;
import app.forecast.widget.UpdateIntentFactory;

import widgetview.ForecastViewBinder;

import intents.ClockIntentFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.Assertions;

import app.main.IntentFactory;

import platform.DimenUtils;
import platform.IntentUtils;
import platform.PendingIntentFactory;

import provider.AlarmsContract;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import widget.WidgetSelectionController;

import time.TimeUtils;

import di.WidgetSettings;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetSettingsRecord;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

/**
 * Also acts as the WidgetHost that view controllers receive through setController and onCreate.
 */
public class ClockWidgetController extends WidgetController implements WidgetHost {

    /**
     * Opened in onStart and kept open so the alarms observer stays attached; closed and nulled in
     * onDisposed, and stays null if the query returns null.
     */
    private Cursor alarmsCursor;

    private ContentObserver alarmsObserver;

    /**
     * Held in a field so onDisposed can remove the same listener instance that onStart added; a
     * new lambda would not match.
     */
    private EventListener modelChangeListener = event -> onMomentModelChange((Event) event);

    private EventListener momentChangeListener = event -> onMomentUpdate((Event) event);

    /**
     * Set from HostApp on orientation or settings changes; re-measures the widget and requests an
     * update.
     */
    private final HostApp.OrientationListener settingsListener;

    /**
     * Registered and unregistered only under DeviceProfile.needsScreenOnReceiver, so that flag
     * must give the same answer at start and at dispose.
     */
    private BroadcastReceiver screenOnReceiver;

    /**
     * Controllers behind the current RemoteViews; every build clears and disposes them first, so
     * only the latest layout's controllers stay here for intent routing.
     */
    private List<WidgetViewController> viewUpdaters;

    private final ClockIntentFactory intentFactory;

    public ClockWidgetController(Context context, WidgetSettingsRecord widgetSettings) {
        // Log tag depends on whether the widget type is 6, the small clock.
        super(context, widgetSettings, widgetSettings.widgetType == 6 ? "SmallClockWidgetController" : "BigClockWidgetController");
        this.settingsListener = landscape -> onSettingsChanged(landscape);
        this.screenOnReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    ClockWidgetController.this.updateIfIdle();
                }
            }
        };
        this.viewUpdaters = new ArrayList<>();
        // Uses the instance's toString as its tag so log lines from several widgets can be told
        // apart.
        if (DebugFlags.logEnabled) {
            setLogTag(toString());
        }
        this.intentFactory = new ClockIntentFactory(this.context);
        // Measures once at construction, before the orientation listener is added.
        updateWidgetSize(getWidgetOptionsBundle());
        HostApp.getInstance().addListener(this.settingsListener);
    }

    /**
     * With main true the intent opens the app with action "open"; otherwise it is a broadcast back
     * to ClockWidgetProvider tagged with target id 3, which onIntentReceived routes to the view
     * controllers. For example createIntent(false, 2) carries target 3 and item 2.
     */
    private Intent createIntent(boolean main, int itemId) {
        Intent intent;
        if (main) {
            Intent mainIntent = IntentFactory.createMainIntent(this.context);
            mainIntent.setAction("open");
            intent = mainIntent;
        } else {
            intent = new Intent(getContext(), ClockWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_target_id", 3);
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    /**
     * Uses the same main flag as createIntent, so app intents become activity pending intents and
     * provider intents become broadcasts.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean mainApp, int requestCode) {
        return mainApp ? PendingIntentFactory.getActivity(getContext(), requestCode, intent, 134217728) : PendingIntentFactory.getBroadcast(getContext(), requestCode, intent, 134217728);
    }

    private Intent createActivityIntent(Class activityClass) {
        return createIntent(activityClass);
    }

    /**
     * This supplier and the ones below only delegate, so every settings tap goes through
     * createConfigPendingIntent and every refresh tap through createRefreshIntent.
     */
    private PendingIntent configPendingIntentSupplier() {
        return createConfigPendingIntent();
    }

    private PendingIntent clickPendingIntentSupplier() {
        return createRefreshIntent();
    }

    private void onAlarmsUpdated(Object stateOrNull) {
        onUpdate();
    }

    private PendingIntent configIntentForCard() {
        return createConfigPendingIntent();
    }

    private PendingIntent clickIntentForCard() {
        return createRefreshIntent();
    }

    private void onAlarmsUpdatedList(Object stateOrNull) {
        onUpdate();
    }

    private PendingIntent configIntentForLive() {
        return createConfigPendingIntent();
    }

    private PendingIntent liveIntentSupplier() {
        return createRefreshIntent();
    }

    /**
     * Each call takes a fresh request code from nextRequestCode; Android matches pending intents
     * without comparing extras, so a shared code would let one tile's date extras replace
     * another's.
     */
    private PendingIntent createDatedPendingIntent(int gridIndex, boolean open, LocationInfo info, long timeMs) {
        Intent intent = createIntent(open, gridIndex);
        putDateExtras(intent, timeMs);
        return createPendingIntent(intent, open, nextRequestCode());
    }

    /**
     * Sends item id -1 and carries time extras rather than a grid index.
     */
    private PendingIntent createTimedPendingIntent(int gridIndex, boolean open, LocationInfo info, long timeMs) {
        Intent intent = createIntent(open, -1);
        putTimeExtras(intent, info, timeMs);
        return createPendingIntent(intent, open, nextRequestCode());
    }

    private void onMomentModelChange(Event e) {
        if (Logger.debugEnabled) {
            Logger.debug(getLogTag(), "onMomentModelChange()");
        }
        // Model changes that arrive during a refresh are dropped, not queued.
        if (this.refreshing) {
            return;
        }
        updateIfIdle();
    }

    private void onMomentUpdate(Event e) {
        MomentUpdateEvent event = (MomentUpdateEvent) e;
        // The moment is copied only when the event's location matches either the plain or the
        // resolved id of this widget's location.
        if (Assertions.areEqual(this.locationHolder.getLocation().getId(), event.locationId) || Assertions.areEqual(this.locationHolder.getLocation().getResolvedId(), event.locationId)) {
            MomentModel momentModel = this.locationHolder.getMomentModel();
            // Assigns the new moment, then invalidates and applies so the model's change listeners
            // see it.
            momentModel.moment.assign(event.moment);
            momentModel.invalidateAll();
            momentModel.apply();
        }
        // Runs whether or not the location matched.
        updateIfIdle();
    }

    private void onSettingsChanged(boolean landscape) {
        updateWidgetSize(getWidgetOptionsBundle());
        updateIfIdle();
    }

    private void putDateExtras(Intent intent, long timeMs) {
        intent.putExtra("appWidgetId", this.locationHolder.getWidgetInfo().widgetId);
        intent.putExtra("locationId", this.locationHolder.getLocation().getId());
        intent.putExtra("date", TimeUtils.formatDate(timeMs));
    }

    /**
     * Prefers the stored widget data over the options bundle; a configuration orientation of 1
     * selects the portrait dimensions, which are converted to pixels and logged.
     */
    private void updateWidgetSize(Bundle options) {
        boolean portraitOrientation;
        WidgetSettings ws = new WidgetSettings(options);
        if (getWidgetData() != null) {
            ws = getWidgetData();
        }
        if (this.context.getResources().getConfiguration().orientation == 1) {
            portraitOrientation = true;
        } else {
            portraitOrientation = false;
        }
        boolean isPortrait = portraitOrientation;
        int screenWidth = DimenUtils.toPixels(this.context, isPortrait ? ws.portraitWidth : ws.landscapeWidth);
        int screenHeight = DimenUtils.toPixels(this.context, isPortrait ? ws.portraitHeight : ws.landscapeHeight);
        logDebug(getLogTag(), "updateWidgetSize: width=%d, height=%d", screenWidth, screenHeight);
    }

    /**
     * Root taps request an update and the time opens the system alarms screen.
     */
    private RemoteViews bindClickIntents(RemoteViews views) {
        PendingIntent clickPendingIntent = createUpdateIntent();
        views.setOnClickPendingIntent(R.id.root, clickPendingIntent);
        Intent displayAlarms = new Intent("android.intent.action.SHOW_ALARMS");
        displayAlarms.setFlags(268435456);
        PendingIntent alarmsPendingIntent = PendingIntentFactory.getActivity(this.context, 0, displayAlarms, 0);
        views.setOnClickPendingIntent(R.id.time, alarmsPendingIntent);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
        // The date gets a handler only when the calendar activity resolves on this device;
        // otherwise this method gives it none.
        if (IntentUtils.canResolve(this.context, intent)) {
            PendingIntent pendingIntent = PendingIntentFactory.getActivity(this.context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.date, pendingIntent);
        }
        return views;
    }

    private PendingIntent createConfigPendingIntent() {
        // Bumps the shared static counter so each settings pending intent gets a request code that
        // no earlier one used.
        int requestCode = ++WidgetController.widgetIdCounter;
        Intent intent = createActivityIntent(this.locationHolder.getWidgetInfo().widgetType == 6 ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class);
        return PendingIntentFactory.getActivity(this.context, requestCode, intent, 134217728);
    }

    private RemoteViews buildBigViews() {
        boolean portraitOrientation;
        // Disposes the previous build's controllers before new ones are added to viewUpdaters.
        releaseViews();
        Bundle options = getWidgetOptionsBundle();
        WidgetSettings ws = new WidgetSettings(options);
        if (this.context.getResources().getConfiguration().orientation == 1) {
            portraitOrientation = true;
        } else {
            portraitOrientation = false;
        }
        boolean isPortrait = portraitOrientation;
        int screenWidth = DimenUtils.toPixels(this.context, isPortrait ? ws.portraitWidth : ws.landscapeWidth);
        int screenHeight = DimenUtils.toPixels(this.context, isPortrait ? ws.portraitHeight : ws.landscapeHeight);
        List<SizeF> sizes = ws.getSizes();
        // Falls back to one layout when no sizes are reported or the platform is below API 31,
        // where a size-to-layout RemoteViews map is unavailable.
        if (sizes == null || sizes.isEmpty() || 31 > Build.VERSION.SDK_INT) {
            ClockSmallViewController controller = new ClockSmallViewController(this.locationHolder);
            controller.setWidgetStyle(getWidgetStyle());
            controller.setWidth(screenWidth);
            controller.setHeight(screenHeight);
            controller.setRefreshing(this.refreshing);
            controller.setConfigIntentSupplier(() -> {
                return configPendingIntentSupplier();
            });
            controller.setClickIntentSupplier(() -> {
                return clickPendingIntentSupplier();
            });
            // Only this single-layout controller gets the host, a state listener and a start call;
            // the per-size controllers below are only configured and built.
            controller.setController(this);
            controller.stateSignal.addListener(state -> {
                onAlarmsUpdated(state);
            });
            controller.start();
            this.viewUpdaters.add(controller);
            return bindClickIntents(controller.build());
        }
        // One layout per reported widget size
        Map<SizeF, RemoteViews> map = new HashMap<>();
        for (SizeF s : sizes) {
            ClockSmallViewController controller = new ClockSmallViewController(this.locationHolder);
            controller.setWidgetStyle(getWidgetStyle());
            // Reported sizes are in dp; for example 110.6 by 40.2 rounds to 111 by 40 before
            // conversion to pixels.
            controller.setWidth(DimenUtils.toPixels(this.context, Math.round(s.getWidth())));
            controller.setHeight(DimenUtils.toPixels(this.context, Math.round(s.getHeight())));
            controller.setRefreshing(this.refreshing);
            controller.setConfigIntentSupplier(() -> {
                return configIntentForCard();
            });
            controller.setClickIntentSupplier(() -> {
                return clickIntentForCard();
            });
            this.viewUpdaters.add(controller);
            map.put(s, bindClickIntents(controller.build()));
        }
        // Combines the per-size layouts so the launcher can pick the one matching the current
        // size.
        return RemoteViewsHelper.create(map);
    }

    private RemoteViews buildSmallViews() {
        releaseViews();
        Bundle options = getWidgetOptionsBundle();
        WidgetSettings ws = new WidgetSettings(options);
        List<SizeF> sizes = ws.getSizes();
        if (sizes == null || sizes.isEmpty() || 31 > Build.VERSION.SDK_INT) {
            ClockSmallExtendedViewController viewUpdater = createViewController();
            // Orientation here comes from the device configuration, not the widget's shape.
            boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;
            viewUpdater.setSize(DimenUtils.toPixels(this.context, isPortrait ? ws.portraitWidth : ws.landscapeWidth), DimenUtils.toPixels(this.context, isPortrait ? ws.portraitHeight : ws.landscapeHeight), isPortrait);
            viewUpdater.onCreate(this);
            viewUpdater.start();
            viewUpdater.timers.addListener(state -> {
                onAlarmsUpdatedList(state);
            });
            this.viewUpdaters.add(viewUpdater);
            return bindClickIntents(viewUpdater.buildRemoteViews());
        }
        // One layout per reported widget size
        Map<SizeF, RemoteViews> map = new HashMap<>();
        for (int i = 0; i < sizes.size(); i++) {
            SizeF s = sizes.get(i);
            ClockSmallExtendedViewController controller = createViewController();
            // Each size picks its own orientation from its shape: 120 by 180 counts as portrait,
            // and a square 100 by 100 does not.
            controller.setSize(DimenUtils.toPixels(this.context, Math.round(s.getWidth())), DimenUtils.toPixels(this.context, Math.round(s.getHeight())), s.getHeight() > s.getWidth());
            this.viewUpdaters.add(controller);
            RemoteViews views = controller.buildRemoteViews();
            map.put(s, bindClickIntents(views));
        }
        if (DebugFlags.verbose) {
            Logger.debugFormat(getLogTag(), "view count %d", map.size());
        }
        return RemoteViewsHelper.create(map);
    }

    /**
     * Wires a new view controller to this widget: tap and settings suppliers, dated pending
     * intents for item clicks and timed ones for forecast entries.
     */
    private ClockSmallExtendedViewController createViewController() {
        ClockSmallExtendedViewController viewController = new ClockSmallExtendedViewController(this.locationHolder.getMomentModel());
        viewController.setState(ForecastViewBinder.createState(getWidgetStyle(), this.widgetConfig));
        viewController.getClockViewController().setTapIntentSupplier(() -> {
            return liveIntentSupplier();
        });
        viewController.getClockViewController().setSettingsIntentSupplier(() -> {
            return configIntentForLive();
        });
        ClickIntentFactory clickFactory = (itemId, open, locationInfo, timeMs) -> {
            return createDatedPendingIntent(itemId, open, locationInfo, timeMs);
        };
        UpdateIntentFactory updateFactory = (itemId, open, locationInfo, timeMs) -> {
            return createTimedPendingIntent(itemId, open, locationInfo, timeMs);
        };
        viewController.setListener(clickFactory);
        viewController.setForecast(updateFactory);
        WidgetSelectionController widgetSelectionController = HostApp.getInstance().getWidgetSelectionController();
        // Density falls back to 0 when HostApp has no selection controller.
        viewController.setDensity(widgetSelectionController != null ? widgetSelectionController.getDensity(this.locationHolder.getWidgetInfo().widgetId) : 0);
        viewController.setState(ForecastViewBinder.createState(getWidgetStyle(), this.widgetConfig));
        // Uses the compact layout while refreshing and hides content until the widget is ready.
        viewController.setCompact(this.refreshing);
        viewController.setVisible(isReady());
        return viewController;
    }

    private void releaseViews() {
        // Each controller is disposed before the list is emptied so none keeps running after its
        // views are replaced.
        for (WidgetViewController controller : this.viewUpdaters) {
            controller.dispose();
        }
        this.viewUpdaters.clear();
    }

    @Override // yo.widget.WidgetController
    public void onAppWidgetOptionsChanged(Bundle options) {
        // Calls the base class first, then measures from the new options rather than re-reading
        // the bundle.
        super.onAppWidgetOptionsChanged(options);
        updateWidgetSize(options);
        int widgetType = this.locationHolder.getWidgetInfo().widgetType;
        updateIfIdle();
    }

    protected void putTimeExtras(Intent intent, LocationInfo info, long timeMs) {
        String id = info.getId();
        intent.putExtra("locationId", this.locationHolder.getLocation().getId());
        // A time of 0 marks the live moment, so "live" is sent instead of a formatted time.
        if (timeMs == 0) {
            intent.putExtra("live", true);
        } else {
            intent.putExtra("time", TimeUtils.formatTime(timeMs));
        }
        intent.putExtra("appWidgetId", this.locationHolder.getWidgetInfo().widgetId);
    }

    @Override // yo.widget.WidgetController
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // Intents that arrive before a location holder exists or before the widget is ready are
        // ignored.
        if (this.locationHolder == null) {
            return;
        }
        if (!isReady()) {
            return;
        }
        int targetId = intent.getIntExtra("extra_target_id", -1);
        // Provider broadcasts tagged with target 3 go to the view controllers in list order; the
        // first that returns true handles it, and if none do it is dropped.
        if (targetId == 3) {
            // Offer the intent to each view controller until one handles it
            for (WidgetViewController controller : this.viewUpdaters) {
                if (controller.handleIntent(intent)) {
                    return;
                }
            }
            return;
        } else if (intent.getExtras().getString("locationId") != null) {
            openWithoutDate();
        }
    }

    @Override // yo.widget.WidgetController
    public RemoteViews createRemoteViews() {
        // Widget type 6 is the small clock widget
        if (this.locationHolder.getWidgetInfo().widgetType == 6) {
            return buildSmallViews();
        }
        return buildBigViews();
    }

    @Override // yo.widget.WidgetController
    protected void onDisposed() {
        // Reverses onStart: receiver, model and moment listeners, orientation listener, view
        // controllers, then the alarms cursor and its observer.
        if (DeviceProfile.needsScreenOnReceiver) {
            this.context.unregisterReceiver(this.screenOnReceiver);
        }
        this.locationHolder.getMomentModel().onChange.remove(this.modelChangeListener);
        HostApp.getInstance().getWidgetSelectionController().onMomentChange.removeListener(this.momentChangeListener);
        HostApp.getInstance().removeListener(this.settingsListener);
        releaseViews();
        // The cursor may be null if the alarms query returned nothing, so unregistering and
        // closing are guarded.
        if (this.alarmsCursor != null) {
            this.alarmsCursor.unregisterContentObserver(this.alarmsObserver);
            this.alarmsCursor.close();
            this.alarmsCursor = null;
        }
        this.alarmsObserver = null;
    }

    @Override // yo.widget.WidgetController
    protected void onStart() {
        // Builds the first views before the listeners are added, so this first update does not
        // come from them.
        updateIfIdle();
        this.locationHolder.getMomentModel().onChange.add(this.modelChangeListener);
        HostApp.getInstance().getWidgetSelectionController().onMomentChange.addListener(this.momentChangeListener);
        if (DeviceProfile.needsScreenOnReceiver) {
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
            this.context.registerReceiver(this.screenOnReceiver, filter);
        }
        // A null projection, selection and sort order query every row and column; the cursor only
        // carries the observer.
        this.alarmsCursor = this.context.getContentResolver().query(AlarmsContract.Alarms.CONTENT_URI, null, null, null, null);
        // Uses the main-thread handler, so alarm changes rebuild the views on the main thread.
        this.alarmsObserver = new ContentObserver(MainThread.getInstance().getHandler()) {
            @Override // android.database.ContentObserver
            public void onChange(boolean selfChange, Uri uri) {
                Logger.info(ClockWidgetController.this.getLogTag(), "onAlarmsUpdated");
                ClockWidgetController.this.onUpdate();
            }
        };
        // Without a cursor the observer is created but never registered, so alarm changes do not
        // trigger updates.
        if (this.alarmsCursor != null) {
            this.alarmsCursor.registerContentObserver(this.alarmsObserver);
        }
    }

    @Override // yo.widget.WidgetController
    protected void onUpdate() {
        if (Logger.debugEnabled) {
            Logger.debug(getLogTag(), "doUpdateRemoteViews(), id=" + getWidgetId());
        }
        RemoteViews views = createRemoteViews();
        // A null build leaves the widget's current views in place.
        if (views == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), views);
    }
}
