/*
 * Drives a home-screen forecast widget by building RemoteViews from one or more
 * ClockWidgetController views and pushing them through AppWidgetManager. onStart subscribes to
 * location, moment-model, weather-event and remote-config changes and sets up forecast
 * auto-update, and onDisposed removes those subscriptions together with the orientation listener
 * registered in the constructor. Moment, orientation and option changes go through updateIfIdle,
 * while view invalidations call onUpdate directly. Every update discards all views and creates
 * fresh ones. Each view receives click and update PendingIntent factories backed by this
 * controller, and this controller as its RemoteViewsUpdater so the refresh and configuration
 * buttons get bound.
 */
package app.forecast.widget;

import time.TimeUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.widget.RemoteViews;

import app.main.IntentFactory;
import app.widget.clock.RemoteViewsHelper;

import di.WidgetSettings;

import core.DebugFlags;
import platform.DimenUtils;
import platform.PendingIntentFactory;

import widgetview.ClockWidgetController;
import widgetview.ForecastViewBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widgetviews.WidgetViewsHelper;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import weatherevents.WeatherEvent;

import core.Logger;

import widget.WidgetSelectionController;

import runtime.RuntimeFlags;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.widget.WidgetContext;
import yo.widget.WidgetController;
import yo.widget.WidgetSettingsRecord;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

import device.DeviceProfile;

public class ForecastWidgetController extends WidgetController implements RemoteViewsUpdater {
    /**
     * Added in onStart and removed in onDisposed only while it is still registered.
     */
    private EventListener locationListener = (event) -> this.onLocationSwitched((Event)event);
    /**
     * Registered in the constructor rather than onStart, so orientation changes can request
     * updates before the widget has started.
     */
    private HostApp.OrientationListener orientationListener;
    private EventListener momentListener;
    private EventListener weatherListener;
    private EventListener remoteConfigListener2;
    private ClickIntentFactory clickFactory;
    private UpdateIntentFactory updateFactory;
    /**
     * Holds the ClockWidgetController views from the latest createRemoteViews call. Each rebuild
     * and onDisposed dispose them and empty the list.
     */
    private List forecastViews;
    /**
     * Written by onAppWidgetOptionsChanged, and by getOrCreateSettings when there is no widget
     * data.
     */
    private WidgetSettings settings;

    public ForecastWidgetController(Context context, WidgetSettingsRecord widgetRecord) {
        super(context, widgetRecord, "ForecastWidgetController");
        this.orientationListener = (isPortrait) -> {
            this.onOrientationChanged(isPortrait);
        };
        this.momentListener = (event) -> {
            this.onMomentModelChanged((Event)event);
        };
        // Forwards a weather event to every current view, but only when its location id matches
        // this widget's location, ignoring case.
        this.weatherListener = new EventListener() {
            public void onWeatherEvent(Event e) {
                WeatherEvent msg = (WeatherEvent)e;
                if (msg.locationId.equalsIgnoreCase(ForecastWidgetController.this.locationHolder.getLocation().getId())) {
                    // Goes through the static getViews accessor because this anonymous class needs
                    // the outer instance's list.
                    for (ClockWidgetController view : (List<ClockWidgetController>) ForecastWidgetController.getViews(ForecastWidgetController.this)) {
                        view.handleWeatherEvent(msg);
                    }
                }
            }

            @Override
            public void onEvent(Object event) {
                this.onWeatherEvent((Event)event);
            }
        };
        this.remoteConfigListener2 = (event) -> {
            this.onRemoteConfigChanged((Event)event);
        };
        // Item clicks carry the item index and date extras (createForecastIntent).
        this.clickFactory = (index, isMini, info, timestamp) -> {
            return this.createForecastIntent(index, isMini, info, timestamp);
        };
        // The update action always uses index -1 and carries location and time extras
        // (createLocationIntent).
        this.updateFactory = (index, isMini, info, timestamp) -> {
            return this.createLocationIntent(index, isMini, info, timestamp);
        };
        this.forecastViews = new ArrayList<>();
        HostApp.getInstance().addListener(this.orientationListener);
        this.forecastEnabled = true;
    }

    /**
     * Applies the current remote-config download permission to forecast auto-update again. It is
     * skipped when weather is disabled, which matches the guard in onStart.
     */
    private void onRemoteConfigChanged(Event event) {
        if (RuntimeFlags.weatherDisabled) {
            return;
        }
        boolean isActive = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
        ForecastWeather forecast = this.locationHolder.getLocation().weather.forecast;
        forecast.setAutoUpdate(isActive);
    }

    /**
     * Builds the launch intent with the clicked index, adds the date extras and wraps the result
     * with a request code from nextRequestCode. Android treats PendingIntents that differ only in
     * extras as the same one, so the request code is what keeps separate items from sharing an
     * intent.
     */
    private PendingIntent createForecastIntent(int index, boolean isMini, LocationInfo info, long timestamp) {
        Intent intent = this.createLaunchIntent(isMini, index);
        this.putDateExtras(intent, timestamp);
        return this.createPendingActivity(intent, isMini, this.nextRequestCode());
    }

    private PendingIntent createLocationIntent(int index, boolean isMini, LocationInfo info, long timestamp) {
        Intent intent = this.createLaunchIntent(isMini, -1);
        this.putLocationExtras(intent, info, timestamp);
        return this.createPendingActivity(intent, isMini, this.nextRequestCode());
    }

    /**
     * The date extra is always written. "live" is added only for timestamp 0, so timestamp 0
     * produces both live=true and the formatted date of 0.
     */
    private void putDateExtras(Intent create, long timestamp) {
        create.putExtra("appWidgetId", this.locationHolder.getWidgetRecord().widgetId);
        create.putExtra("locationId", this.locationHolder.getLocation().getId());
        create.putExtra("date", TimeUtils.formatDate(timestamp));
        if (timestamp == 0) {
            create.putExtra("live", true);
        }
    }

    /**
     * Returns the controller's live list itself, which the weather listener iterates.
     */
    static List getViews(ForecastWidgetController controller) {

        return controller.forecastViews;
    }

    /**
     * With no widget data, builds settings from the options bundle, caches that unadjusted object
     * in the field and returns a size-adjusted version. Otherwise the widget data is returned as
     * it is.
     */
    private WidgetSettings getOrCreateSettings() {
        WidgetSettings settings = null;
        if (this.getWidgetData() == null) {
            Bundle data = this.getWidgetOptionsBundle();
            this.settings = new WidgetSettings(data);
            settings = this.adjustSettingsForWidgetSize(this.settings);
        }
        else {
            settings = this.getWidgetData();
        }
        return settings;
    }

    /**
     * Works around launchers that report a bad minimum width. The width counts as suspicious when
     * its pixel value is non-positive or larger than the shorter display side. Only in portrait is
     * it then replaced by the display width minus one forecast cell, converted to dp. For example,
     * 1080 px wide with a 180 px cell at density 3 gives 300 dp. Zero max width, min height and
     * max height then get fallbacks.
     */
    private WidgetSettings adjustSettingsForWidgetSize(WidgetSettings settings) {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        int minW = DimenUtils.dpToPx(this.context, settings.minWidth);
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        // Configuration orientation value 1 is ORIENTATION_PORTRAIT.
        boolean isPortrait = this.context.getResources().getConfiguration().orientation==1;
        boolean isSuspiciousSize = minW > screenWidth || minW <= 0;
        WidgetSettings adjustedOptions =  settings.copy();
        if (isSuspiciousSize && isPortrait) {
            this.logDebug(this.getLogTag(), "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousSize, isPortrait);
            this.logDebug(this.getLogTag(), "checkProblemWidgetSize: %s", settings);
            int nCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            minW = (int)(((float)(dm.widthPixels - nCellWidth)) / dm.density);
            adjustedOptions.minWidth = minW;
            if (adjustedOptions.maxWidth == 0) {
                adjustedOptions.maxWidth = minW;
            }

            if (adjustedOptions.minHeight == 0) {
                adjustedOptions.minHeight = 124;
            }

            if (adjustedOptions.maxHeight == 0) {
                adjustedOptions.maxHeight = adjustedOptions.minHeight;
            }

            this.logDebug(this.getLogTag(), "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", dm.widthPixels, dm.heightPixels, dm.density, minW);
        }

        // In portrait, minHeight is always taken from the incoming settings' maxHeight, so it
        // replaces any value set in the block above.
        if (isPortrait) {
            adjustedOptions.minHeight = settings.maxHeight;
        }
        return adjustedOptions;
    }

    /**
     * Creates a view bound to the shared moment model at the given pixel size. Its invalidation
     * triggers a full rebuild through onViewEvent. Until the controller is ready the selected day
     * stays 0, and after that it comes from the WidgetSelectionController for this widget id.
     */
    private ClockWidgetController createForecastView(int width, int height) {
        WidgetContext context = this.getWidgetStyle();
        MomentModel momentModel = this.locationHolder.getMomentModel();
        ClockWidgetController view = new ClockWidgetController(momentModel);
        view.onInvalidate.addListener((event) -> {
            this.onViewEvent((Event)event);
        });
        WidgetSettingsRecord widgetSettings = this.locationHolder.getWidgetRecord();
        int selectedDay = 0;
        view.setStyle(ForecastViewBinder.createStyle(context, widgetSettings));
        view.setSize(width, height);
        view.setClickIntentFactory(this.clickFactory);
        view.setUpdateIntentFactory(this.updateFactory);
        view.setRemoteViewsUpdater(this);
        // Per-widget overrides from the style context are looked up here and applied after style,
        // day and refreshing state.
        WidgetSettingsRecord overrides = context.findRecord(this.getWidgetId());
        if (ready) {
            WidgetSelectionController widgetSelectionController = HostApp.getInstance().getWidgetSelectionController();
            if (widgetSelectionController == null) {
                return null;
            }
            selectedDay = widgetSelectionController.getSelectedDay(widgetSettings.widgetId);
        }

        this.logDebug(this.getLogTag(), "createView: id=%d, selectedDay=%d", widgetSettings.widgetId, selectedDay);
        view.setSelectedDay(selectedDay);
        view.setStyle(ForecastViewBinder.createStyle(context, widgetSettings));
        view.setRefreshing(this.refreshing);
        if (overrides != null) {
            view.setOverrides(overrides.getOverrides());
        }

        return view;
    }

    /**
     * Disposes each view before emptying the list so that no listeners from a discarded view are
     * left behind.
     */
    private void clearViews() {
        for (ClockWidgetController view : (List<ClockWidgetController>) forecastViews) {
            view.dispose();
        }
        forecastViews.clear();
    }

    /**
     * A mini view opens the main activity with action "open". Any other view gets a broadcast to
     * ForecastWidgetProvider using the app-widget update action, with the item index in
     * extra_item_id. Callers must pass the same isMini to createPendingActivity so that the intent
     * kind matches.
     */
    private Intent createLaunchIntent(boolean isMini, int index) {
        Intent intent;
        if (isMini) {
            intent = IntentFactory.createMainIntent(this.context);
            intent.setAction("open");
        } else {
            intent = new Intent(this.getContext(), ForecastWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_item_id", index);
        }

        return intent;
    }

    /**
     * Chooses getActivity for mini views and getBroadcast otherwise. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing PendingIntent that has the same request code.
     */
    private PendingIntent createPendingActivity(Intent intent, boolean isMini, int code) {
        PendingIntent pendingIntent;
        if (!isMini) {
            pendingIntent = PendingIntentFactory.getBroadcast(this.getContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntentFactory.getActivity(this.getContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Rebuilds immediately, without the refreshing check that requestUpdate applies.
     */
    private void onViewEvent(Event event) {
        this.onUpdate();
    }

    /**
     * Acts only when the location was actually switched. It then reloads the forecast for the new
     * location from cache, provided weather is enabled and caching is on.
     */
    private void onLocationSwitched(Event event) {
        LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
        Location location;
        if (delta.switched) {
           if (!RuntimeFlags.weatherDisabled && DebugFlags.weatherCacheEnabled) {
                location = this.locationHolder.getLocation();
                HostApp.getInstance().getModel().getWeatherController().updateWeatherFromCache(location.getId(), "forecast");
            }
        }
    }

    /**
     * Goes through requestUpdate, so an orientation change while refreshing does not trigger a
     * rebuild.
     */
    private void onOrientationChanged(boolean isPortrait) {
        this.logDebug(this.getLogTag(), "onOrientationChanged: isPortrait=%b", isPortrait);
        this.requestUpdate();
    }

    /**
     * Ignored while refreshing. A rebuild happens only when the delta marks everything, the
     * weather or the day as changed, or carries a location delta. Any other delta is dropped.
     */
    private void onMomentModelChanged(Event event) {
        if (refreshing) {
            return;
        }
        MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)event).delta;
        boolean invalidate = false;
        if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
        } else {
            invalidate = true;
        }

        if (invalidate) {
            this.updateIfIdle();
        }

    }

    public void requestUpdate() {
        if (refreshing) {
            return;
        }
        this.updateIfIdle();
    }

    public void onReady() {
    }

    /**
     * The location id comes from the holder's location. Timestamp 0 writes live=true and any other
     * value writes the formatted time. The widget id is always added.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, long timestamp) {
        String locationId = info.getId();
        intent.putExtra("locationId", this.locationHolder.getLocation().getId());
        if (timestamp == 0) {
            intent.putExtra("live", true);
        }
        else {
            intent.putExtra("time", TimeUtils.formatTime(timestamp));
        }
        intent.putExtra("appWidgetId", this.locationHolder.getWidgetRecord().widgetId);
    }

    /**
     * Caches settings from the new options bundle and asks for an idle rebuild.
     */
    @Override
    public void onAppWidgetOptionsChanged(Bundle info) {
        super.onAppWidgetOptionsChanged(info);
        settings = new WidgetSettings(info);
        updateIfIdle();
    }

    @Override
    public void onReceive(Intent intent) {
        // Checked before logging, because the log line reads the widget record through the holder.
        if (this.locationHolder == null) {
            return;
        }
        logDebug(this.getLogTag(), "onReceive: widgetId=%d, intent=%s",
                        locationHolder.getWidgetRecord().widgetId,
                        intent);
        if (!isReady()) {
            return;
        }
        // Only the first view receives the intent, even when several sizes produced several views.
        if (!forecastViews.isEmpty()) {
            ((ClockWidgetController) forecastViews.get(0)).onReceive(intent);
        }
    }

    @Override
    public void setWidgetOptions(WidgetSettings settings) {
            super.setWidgetOptions(settings);
    }

    /**
     * Passes readiness to every view that currently exists.
     */
    @Override
    public void setReady(boolean isReady) {
        super.setReady(isReady);
        for (ClockWidgetController view : (List<ClockWidgetController>) forecastViews) {
            view.setReady(isReady);
        }
    }

    /**
     * Called back by views. Common views are always bound, while the refresh click and the
     * configuration button are wired only once ready. Incrementing widgetIdCounter gives each call
     * a new request code for the configuration PendingIntent.
     */
    @Override
    public void updateViews(RemoteViews rv) {
        WidgetViewsHelper.bindCommonViews(rv, this.getWidgetStyle(), this.refreshing);
        if (!ready) {
            return;
        }
        setRefreshClick(rv);
        int requestCode = ++widgetIdCounter;
        Intent intent = this.createIntent(ForecastWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntentFactory.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
    }

    /**
     * Returns null after disposal, which makes onUpdate skip pushing. The old views are cleared
     * first. On API 31 and later, when the launcher reports sizes, one view is built per size,
     * converted from dp to pixels. If not, a single view is sized from the min and max options.
     */
    @Override
    public RemoteViews createRemoteViews() {
        if (disposed) {
            return null;
        }
        long start = java.lang.System.currentTimeMillis();

        this.clearViews();
        int orientation = this.context.getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == 1;
        WidgetSettings wSettings = this.getOrCreateSettings();
        List<SizeF> sizes = wSettings.getSizes();
        RemoteViews result;
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> sizeMap = new HashMap<>();

            for (SizeF size : sizes) {
                int width = Math.round(DimenUtils.dpToPxFloat(this.context, size.getWidth()));
                int height = Math.round(DimenUtils.dpToPxFloat(this.context, size.getHeight()));
                ClockWidgetController view = this.createForecastView(width, height);
                this.forecastViews.add(view);
                sizeMap.put(size, view.createRemoteViews());
            }

            RemoteViews portraitViews;
            RemoteViews landscapeViews;

            // Exactly two sizes on an active widget with orientation layouts enabled produce a
            // landscape/portrait pair. Any other case goes to RemoteViewsHelper, which receives
            // the size-to-view map.
            if (sizes.size() == 2 && this.isActive() && DeviceProfile.useOrientationLayouts) {
                SizeF size = sizes.get(0);
                SizeF size2 = sizes.get(1);
                // The wider layout goes first (landscape), the narrower second (portrait)
                if (size.getWidth() > size2.getWidth()) {
                    landscapeViews = sizeMap.get(size);
                    portraitViews = sizeMap.get(size2);
                } else {
                    landscapeViews = sizeMap.get(size2);
                    portraitViews = sizeMap.get(size);
                }

                result = new RemoteViews(landscapeViews, portraitViews);
            } else {
                result = RemoteViewsHelper.create(sizeMap);
            }

            long t = java.lang.System.currentTimeMillis() - start;
            Logger.debug(this.getLogTag(), "createView: finished in %d ms", t);
            return result;
        }
        else {
            // Portrait uses minWidth with maxHeight, and landscape uses maxWidth with minHeight.
            int width = DimenUtils.dpToPx(context, isPortrait ? wSettings.minWidth : wSettings.maxWidth);
            int height = DimenUtils.dpToPx(context, isPortrait ? wSettings.maxHeight : wSettings.minHeight);
            ClockWidgetController forecastView = this.createForecastView(width, height);
            this.forecastViews.add(forecastView);
            RemoteViews mainLayout = forecastView.createRemoteViews();
            long t = java.lang.System.currentTimeMillis() - start;
            Logger.debug(this.getLogTag(), "createView: finished in %d ms", t);
            return mainLayout;
        }
    }

    @Override
    protected void onDisposed() {
        // Removes the subscriptions made in onStart and the constructor, cancels pending updates
        // and disposes the views.
        Location location = this.locationHolder.getLocation();
        if (location.onChange.has(this.locationListener)) {
            location.onChange.remove(this.locationListener);
        }

        this.locationHolder.getMomentModel().onChange.remove(this.momentListener);
        HostApp.getInstance().getWidgetSelectionController().onWeatherEvent.removeListener(this.weatherListener);
        HostApp.getInstance().removeListener(this.orientationListener);
        this.updateDispatcher.cancel();
        YoModel.remoteConfig.onChange.remove(this.remoteConfigListener2);
        this.clearViews();
    }

    @Override
    protected void onStart() {
        // A null location id throws before any listener is attached or any weather is configured.
        Location location = this.locationHolder.getLocation();
        String locationId = location.getId();
        if (locationId == null) {
            throw new IllegalStateException("location.getId() is null");
        } else {
            LocationWeather weather = location.weather;
            location.onChange.add(this.locationListener);
            // Forecast auto-update is set to run in the background with the long retry intervals.
            // Whether it runs follows remote config, and onRemoteConfigChanged keeps that setting
            // current.
            if (!RuntimeFlags.weatherDisabled) {
                if (DebugFlags.weatherCacheEnabled) {
                    HostApp.getInstance().getModel().getWeatherController().updateWeatherFromCache(location.getId(), "forecast");
                }

                ForecastWeather forecast = weather.forecast;
                WeatherUpdater autoUpdater = forecast.getAutoUpdater();
                autoUpdater.background = true;
                autoUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                forecast.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed());
            }

            YoModel.remoteConfig.onChange.add(this.remoteConfigListener2);
            // The first update is requested before the moment and weather-event listeners are
            // attached.
            this.updateIfIdle();
            this.locationHolder.getMomentModel().onChange.add(this.momentListener);
            HostApp.getInstance().getWidgetSelectionController().onWeatherEvent.addListener(this.weatherListener);
        }
    }

    /**
     * Pushes a complete rebuild to AppWidgetManager. Nothing is pushed when createRemoteViews
     * returns null after disposal.
     */
    @Override
    protected void onUpdate() {
        this.logDebug(this.getLogTag(), "doUpdateRemoteViews");
        RemoteViews views = this.createRemoteViews();
        if (views == null) {
            return;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(this.context);

        manager.updateAppWidget(this.getWidgetId(), views);
    }

    /**
     * Sets a download delay from remote config only when the last long-term provider is limited in
     * background. Otherwise the delay stays as it is.
     */
    @Override
    protected void onForecastDelayed() {
        ForecastWeather forecast = this.locationHolder.getLocation().weather.forecast;
        String providerId = forecast.getLastResponseLongtermProviderId();
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            forecast.setDownloadDelay(delay);
        }

    }

    /**
     * Clears any download delay first. Then, only for a background-limited provider, it starts a
     * forecast load with fixed arguments.
     */
    @Override
    protected void onCurrentDelayed() {
        ForecastWeather forecast = this.locationHolder.getLocation().weather.forecast;
        forecast.setDownloadDelay(0L);
        String providerId = forecast.getLastResponseLongtermProviderId();
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            forecast.loadWeather(true, 300000L, false);
        }

    }
}
