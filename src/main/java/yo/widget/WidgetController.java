/*
 * Abstract base for one home-screen weather widget. It ties a widget record to its location
 * through an OverflowMenuViewModel, subscribes to location, remote-config, unit-system and screen
 * on/off signals in start(), and removes them in dispose(). refreshWeather starts a load of
 * current weather, and of the forecast if enabled, and sets refreshing while any task is
 * unfinished. onLoadFinish clears that flag once both task fields are null, placing the final
 * redraw on a whole second after the refresh began. Every redraw goes through updateRemoteViews,
 * which notifies updateDispatcher and then calls the subclass's onUpdate. dispose sets
 * locationHolder to null, so methods that read it must not run afterwards.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import kotlin.Unit;

import di.OverflowMenuViewModel;
import di.WidgetSettings;

import platform.PendingIntentFactory;
import f5.PlatformFlags;

import app.values.RewardState;

import java.util.List;
import java.util.concurrent.TimeUnit;

import core.DebugFlags;

import config.AppConfig;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.Logger;
import core.MainThread;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.yodata.YoDataEntity;
import yo.widget.small.NanoWidgetProvider;

import app.main.IntentFactory;

import units.UnitSystemManager;

public abstract class WidgetController {


    /**
     * Unchecked wrapper that getWidgetOptionsBundle throws when the AppWidgetManager call fails,
     * with the original exception as its cause.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception cause) {
            super(cause);
        }
    }

    /**
     * 1000 ms, the period onLoadFinish uses to round a refresh's length up to whole seconds.
     */
    private final static long oneSecondMillis = TimeUnit.SECONDS.toMillis(1);
    public static boolean refreshEnabled = true;
    /**
     * Static and shared by every controller; it is incremented before each use, so the first
     * request code handed out is 1001 and every PendingIntent made here gets a new code.
     */
    public static int widgetIdCounter = 1000;

    /**
     * currentWeatherTask and forecastWeatherTask are non-null only while refreshWeather is
     * subscribed to an unfinished load; the finish listeners or dispose clear them, and
     * onLoadFinish waits until both are null.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastWeatherTask;
    protected OverflowMenuViewModel locationHolder;
    /**
     * While true, refreshWeather returns at once, updateIfIdle skips redraws and
     * createRefreshIntent returns null.
     */
    protected boolean refreshing;
    private String logTag;
    /**
     * Set at the start of each refresh; onLoadFinish measures the refresh's length from it.
     */
    private long lastRefreshTime;

    protected Context context;
    /**
     * Acts only when the delta reports a switched location, and never in tests or with the cache
     * disabled; it then fills current weather from cache for the location now held.
     */
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((DeltaEvent)event);
        }

        public void handleEvent(DeltaEvent e) {
            LocationDelta delta = (LocationDelta)e.delta;
            if (!delta.switched) return;
            if (DebugFlags.isTest || !PlatformFlags.cacheEnabled) return;
            //refresh widget from cache immediately
            Location location = locationHolder.getLocation();
            HostApp.getInstance().getModel().getWeatherManager().updateWeatherFromCache(location.getId(), "current");

        }
    };
    /**
     * On every remote-config change, turns current-weather auto-update on or off to match whether
     * aggressive background download is allowed.
     */
    private EventListener remoteConfigListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event) event);
        }

        public void handleEvent(Event e) {
            boolean allowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            Location location = locationHolder.getLocation();
            location.weather.current.setAutoUpdate(allowed);

        }
    };
    /**
     * Added to screenOnSignal in start. It first clears the download delay that limitDelayListener
     * may have set at screen off. For a background-limited provider it also starts a current load
     * with 300000 ms (five minutes) as its interval argument. Then it calls the onCurrentDelayed
     * hook.
     */
    private EventListener backgroundRefreshListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        public void handleEvent(Event e) {
            Location location = locationHolder.getLocation();
            CurrentWeather current = location.weather.current;
            current.setDownloadDelay(0);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                long intervalMs = 300000L;
                current.loadWeather(true, intervalMs, false);
            }
            onCurrentDelayed();
        }
    };
    /**
     * Added to screenOffSignal in start. It sets the delay from the remote parameter only for a
     * background-limited provider and leaves other providers' delay unchanged. Then it calls the
     * onForecastDelayed hook.
     */
    private EventListener limitDelayListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event) event);
        }

        public void handleEvent(Event e) {
            Location location = locationHolder.getLocation();
            CurrentWeather current = location.weather.current;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                current.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"));
            }
            onForecastDelayed();
        }
    };
    /**
     * Fires once per current task. It unsubscribes itself and clears the field before
     * onLoadFinish(false), because onLoadFinish treats a non-null field as a load still running.
     */
    private EventListener currentFinishListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event) event);
        }

        public void handleEvent(Event e) {
            logDebug(logTag, "onEvent: %s, finished=%b", e, currentWeatherTask.isFinished());
            currentWeatherTask.onFinishSignal.remove(currentFinishListener);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };
    /**
     * Same as the current-task listener, for the forecast task; the redraw happens only after
     * whichever of the two tasks finishes last.
     */
    private EventListener forecastFinishListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event) event);
        }

        public void handleEvent(Event e) {
            logDebug(logTag, "onEvent: %s, finished=%b", e, forecastWeatherTask.isFinished());
            forecastWeatherTask.onFinishSignal.remove(forecastFinishListener);
            forecastWeatherTask = null;
            onLoadFinish(false);
        }
    };
    /**
     * Because updateIfIdle skips the redraw during a refresh, the redraw that ends the refresh is
     * what shows the new units then.
     */
    private EventListener unitSystemListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            // The units changed: the widget is drawn anew in the new units.
            updateIfIdle();
        }
    };
    /**
     * Gets a "doUpdateRemoteViews" event on every updateRemoteViews call, even when updateViews is
     * false; dispose removes all of its listeners.
     */
    public RewardState updateDispatcher = new RewardState();
    /**
     * When false, updateRemoteViews only dispatches the event and does not call onUpdate.
     */
    public boolean updateViews = true;
    protected final WidgetSettingsRecord widgetConfig;
    private WidgetSettings widgetOptions;
    /**
     * Copied from the record's widgetId field, whereas getWidgetId returns the record's
     * appWidgetId; createUpdateIntent sends this value as the target id.
     */
    protected final int widgetId;
    private WidgetContext widgetStyle;
    protected boolean disposed = false;
    private boolean active;
    protected boolean forecastEnabled;
    /**
     * Set only by start and never reset in this class, not even by dispose.
     */
    private boolean started = false;
    protected boolean ready = true;

    /**
     * Broadcasts the standard widget-update action to NanoWidgetProvider with the widget id,
     * location id, target id and an explicit null "date". Each call takes a new request code, so
     * the result is a separate PendingIntent, and FLAG_UPDATE_CURRENT does not overwrite the
     * extras of intents made earlier.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int widgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String)null);
        intent.putExtra("extra_target_id", targetId);
        int requestCode = ++widgetIdCounter;
        return PendingIntentFactory.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same raw flag value as openLocationActivity; "extra_new_widget" is always false
     * here.
     */
    public static Intent createWidgetIntent(Class widgetClass, Context context, int appWidgetId) {
        Intent intent = new Intent(context, widgetClass);
        intent.setFlags(268468224);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    /**
     * Reads through locationHolder, so it works only before dispose; dispose calls it for its log
     * line before setting the holder to null.
     */
    public int getWidgetId() {
        return this.locationHolder.getWidgetRecord().appWidgetId;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Uses toString() when DebugFlags.useObjectLogTag is set, otherwise the tag from the
     * constructor or setLogTag.
     */
    public String getLogTag() {
        return DebugFlags.useObjectLogTag?this.toString():this.logTag;
    }

    public OverflowMenuViewModel getLocationHolder() {
        return this.locationHolder;
    }

    /**
     * Shares the static counter with createUpdatePendingIntent and createRefreshIntent.
     */
    public int nextRequestCode() {
        return ++widgetIdCounter;
    }

    public WidgetContext getWidgetStyle() {
        return this.widgetStyle;
    }

    /**
     * The constructor either sets locationHolder or throws, so this is true only after dispose.
     */
    public boolean hasNoLocation() {
        return this.locationHolder == null;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isStarted() {
        return this.started;
    }

    protected void openWithoutDate() {
        openLocation((String)null, (String)null);
    }

    /**
     * Opens the main activity for the held location; openWithoutDate passes null for both date and
     * time.
     */
    protected void openLocation(String date, String time) {
        String locationId = this.locationHolder.getLocation().getId();
        openLocationActivity(this.context, locationId, date, time);
    }

    /**
     * Forwards only when logging is enabled; the varargs array is still built by the caller.
     */
    protected void logDebug(String tag, String message, Object ... details) {
        if(Logger.isEnabled) {
            Logger.debug(tag, message, details);
        }

    }

    /**
     * Only builds WidgetSettings from the new options and logs them with the orientation check; it
     * neither stores them nor redraws.
     */
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        WidgetSettings widgetData = new WidgetSettings(newOptions);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;
        Logger.debug(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", new Object[]{Boolean.valueOf(isPortrait), widgetData});
    }

    /**
     * No-op hook that subclasses override; onReceive forwards each intent to it unchanged.
     */
    public void onIntentReceived(Intent intent) {
    }

    public void onReceive(Intent intent) {
        onIntentReceived(intent);
    }

    public abstract RemoteViews createRemoteViews();

    /**
     * Starts current-weather loading and, if forecastEnabled, forecast loading. A null task counts
     * as finished. Debug builds throw on it; other builds report it. An unfinished task is stored
     * and its finish signal is subscribed. Example: current unfinished and forecast disabled gives
     * refreshing=true, so the widget stays in refresh state until currentFinishListener calls
     * onLoadFinish. If every task is already finished, refreshing stays false and the redraw below
     * is final.
     */
    public void refreshWeather() {
        boolean shouldRefresh = false;

        Logger.debug(this.logTag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing);
        if (this.refreshing) {
            return;
        }
        // Recorded before the loads start, so onLoadFinish measures the whole refresh from this
        // point.
        lastRefreshTime = System.currentTimeMillis();

        Location location = this.locationHolder.getMomentModel().location;
            WeatherLoadTask task = location.weather.current.loadWeather(true, 0L, true);
            boolean isFinished = task == null ? true : task.isFinished();
            if (task == null) {
                if (DebugFlags.isDebug) {
                    throw new RuntimeException("currentWeatherReloadTask null");
                } else {
                    DebugFlags.reportError("onWidgetRefresh", "currentWeatherReloadTask null");
                }
            } else if (!isFinished) {
                this.currentWeatherTask = task;
                this.currentWeatherTask.onFinishSignal.add(this.currentFinishListener);
                shouldRefresh = true;
            }

            Logger.debug(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", new Object[]{task, Boolean.valueOf(isFinished)});
            if (this.forecastEnabled) {
                WeatherLoadTask forecastTask = location.weather.forecast.loadWeather(true, 0, true);
                isFinished = forecastTask == null ? true : forecastTask.isFinished();
                if (forecastTask == null) {
                    if (DebugFlags.isDebug) {
                        throw new RuntimeException("forecastTask null");
                    }

                    DebugFlags.reportError("onWidgetRefresh", "forecastTask null");
                } else if (!isFinished) {
                    this.forecastWeatherTask = forecastTask;
                    this.forecastWeatherTask.onFinishSignal.add(this.forecastFinishListener);
                    shouldRefresh |= true;
                }

                Logger.debug(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", new Object[]{forecastTask, Boolean.valueOf(isFinished)});
            }

            // True if either task is still running; one that finished at once leaves no field set
            // and needs no listener.
            this.refreshing = shouldRefresh;

        Logger.debug(this.logTag, "onRefreshWeather: show refreshing=%b", shouldRefresh);
        // Redraws now. While refreshing, createRefreshIntent returns null, so a subclass drawing
        // at this point gets no refresh click target.
        this.updateRemoteViews();
    }

    /**
     * Does nothing until both task fields are null. Unless forced, a refresh whose length is more
     * than 20 ms past a whole second is rounded up to the next second. Example: 2350 ms gives
     * overflow 350 and a 650 ms delay, so the redraw lands at 3000 ms. At 3010 ms the overflow is
     * 10, and the refresh ends at once.
     */
    private void onLoadFinish(boolean force) {
        Logger.debug(this.logTag, "onLoadFinish: f=%b", force);
        if (this.currentWeatherTask != null) {
            logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
        } else if (this.forecastWeatherTask != null) {
            logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
        } else {
            long timeSinceRefresh = System.currentTimeMillis() - this.lastRefreshTime;
            long overflow = timeSinceRefresh % oneSecondMillis;
            if (!force && overflow > 20L) {
                long delayMs = oneSecondMillis - overflow;
                logDebug(this.logTag, "onLoadFinish: delaying because of animation %d", delayMs);
                MainThread.getInstance().getThreadController().postDelayed(() -> retryLoadFinish(), delayMs);
            } else {
                Logger.info(this.logTag, "onLoadFinish: all tasks finished");
                this.refreshing = false;
                this.updateRemoteViews();
            }
        }
    }

    /**
     * Posted by onLoadFinish. It exits if dispose ran meanwhile, because redrawing reads
     * locationHolder, which dispose sets to null. Otherwise it forces completion so the timing
     * check is not repeated.
     */
    private Unit retryLoadFinish() {
        if (this.disposed) {
            return null;
        }
        onLoadFinish(true);
        return null;
    }
    /**
     * Starts the main activity directly from the given context with action "open" and the
     * location, date and time extras.
     */
    public static void openLocationActivity(Context context, String locationId, String date, String time) {
        Intent intent = IntentFactory.createMainIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        intent.addFlags(268468224);
        context.startActivity(intent);
    }

    /**
     * Selects the record's location id on the held location, then redraws unless a refresh is
     * running.
     */
    public void selectLocation() {
        this.locationHolder.getLocation().select(this.locationHolder.getWidgetRecord().locationId);
        this.updateIfIdle();
    }

    public void setUpdateViews(boolean updateViews) {
        this.updateViews = updateViews;
    }

    /**
     * Only stored for getWidgetData; updateRemoteViews reads a fresh options bundle from
     * AppWidgetManager instead.
     */
    public void setWidgetOptions(WidgetSettings widgetOptionsSnapshot) {
        this.widgetOptions = widgetOptionsSnapshot;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setWidgetStyle(WidgetContext widgetStyle) {
        this.widgetStyle = widgetStyle;
    }

    /**
     * Builds the "yo.widget.ACTION_REFRESH" broadcast, limited to this package and keyed by
     * appWidgetId; createRefreshIntent wraps it.
     */
    private Intent createOpenIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("extra_widget_id", this.locationHolder.getWidgetRecord().appWidgetId);
        return intent;
    }

    /**
     * Wraps the main intent in an activity PendingIntent and sends it at once. A CanceledException
     * is only printed, so a failed send leaves the widget unchanged.
     */
    protected void sendOpenIntent() {
        Intent intent = IntentFactory.createMainIntent(context);
        intent.putExtra("appWidgetId", this.locationHolder.getWidgetRecord().appWidgetId);
        intent.putExtra("locationId", this.locationHolder.getLocation().getId());
        PendingIntent pendingIntent = PendingIntentFactory.getActivity(this.getContext(), this.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rejects a record without a locationId before building the holder; context and logTag are
     * already assigned when that exception is thrown. The style is the host model's widget
     * context.
     */
    public WidgetController(Context context, WidgetSettingsRecord widgetConfig, String logTag) {
        this.context = context;
        this.logTag = logTag;
        if (widgetConfig.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }

        this.locationHolder = new OverflowMenuViewModel(widgetConfig);
        this.widgetId = widgetConfig.widgetId;
        this.widgetConfig = widgetConfig;
        this.logDebug(this.logTag, "init: " + widgetConfig.appWidgetId);
        WidgetContext widgetContext = HostApp.getInstance().getModel().getWidgetContext();
        this.setWidgetStyle(widgetContext);
    }

    /**
     * Sets disposed first, so a posted retryLoadFinish exits. It then detaches the task listeners
     * so they cannot call onLoadFinish, and removes each subscription start made. The location
     * listener is removed only if present, as start may never have run. onDisposed runs while
     * locationHolder still exists; the holder is disposed and set to null last.
     */
    public void dispose() {
        this.logDebug(this.logTag, "dispose: id=%d", new Object[]{Integer.valueOf(this.getWidgetId())});
        this.disposed = true;
        if (this.currentWeatherTask != null) {
            this.currentWeatherTask.onFinishSignal.remove(this.currentFinishListener);
            this.currentWeatherTask = null;
        }

        if (this.forecastWeatherTask != null) {
            this.forecastWeatherTask.onFinishSignal.remove(this.forecastFinishListener);
            this.forecastWeatherTask = null;
        }

        Location location = this.locationHolder.getLocation();
        if (location.onChange.has(this.locationChangeListener)) {
            location.onChange.remove(this.locationChangeListener);
        }

        YoModel.remoteConfig.onChange.remove(this.remoteConfigListener);
        UnitSystemManager.changeEvent.remove(this.unitSystemListener);
        HostApp.getInstance().screenOnSignal.remove(backgroundRefreshListener);
        HostApp.getInstance().screenOffSignal.remove(limitDelayListener);
        this.updateDispatcher.removeAll();
        this.onDisposed();
        this.locationHolder.dispose();
        this.locationHolder = null;
    }

    /**
     * Subclass cleanup hook; locationHolder is still set when it runs.
     */
    protected abstract void onDisposed();

    /**
     * Outside tests it fills current weather from cache when caching is on. It also marks the
     * auto-updater as background, gives it the long retry intervals and sets auto-update from
     * remote config. onStart runs last, after every listener is registered.
     */
    public void start() {
        if (Logger.isEnabled) {
            Logger.log("WidgetController.start(), id=" + this.getWidgetId());
        }

        this.started = true;
        Location location = this.locationHolder.getLocation();
        location.onChange.add(this.locationChangeListener);
        LocationWeather weather = location.weather;
        if (!DebugFlags.isTest) {
            if (PlatformFlags.cacheEnabled) {
                HostApp.getInstance().getModel().getWeatherManager().updateWeatherFromCache(this.locationHolder.getWidgetRecord().locationId, "current");
            }

            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            current.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed());
        }

        YoModel.remoteConfig.onChange.add(this.remoteConfigListener);
        UnitSystemManager.changeEvent.add(this.unitSystemListener);
        HostApp.getInstance().screenOnSignal.add(this.backgroundRefreshListener);
        HostApp.getInstance().screenOffSignal.add(this.limitDelayListener);
        this.onStart();
    }

    protected abstract void onStart();

    /**
     * Lets unit and location changes redraw without replacing the refresh-state view during a
     * refresh.
     */
    public void updateIfIdle() {
        if (!this.refreshing) {
            this.updateRemoteViews();
        }
    }

    /**
     * Dispatches the event before the updateViews check. The options read sits outside the try, so
     * a WidgetServiceDeadException propagates to the caller. Exceptions from onUpdate are logged
     * and swallowed unless DebugFlags.throwOnError is set; in that case they are rethrown wrapped.
     */
    private void updateRemoteViews() {
        this.updateDispatcher.dispatch(new Event("doUpdateRemoteViews"));
        if (!this.updateViews) {
            return;
        }

        Bundle options = this.getWidgetOptionsBundle();
        WidgetSettings widgetSettings = new WidgetSettings(options);
        if (DebugFlags.isDebug) {
            if (widgetSettings.getSizes() != null) {
                for (SizeF size : (List<SizeF>) widgetSettings.getSizes()) {
                    logDebug(this.getLogTag(), "updating view: widget size %s", new Object[]{size});
                }
            } else {
                this.logDebug(this.getLogTag(), "updating view: %s", new Object[]{widgetSettings});
            }
        }

        try {
            this.onUpdate();
        } catch (Exception ex) {
            Logger.error(ex);
            if (DebugFlags.throwOnError) {
                throw new RuntimeException(ex);
            }
        }
    }

    protected abstract void onUpdate();

    /**
     * Shows the translated "Pressure" label followed by "?" when the pressure entity has an error
     * or no weather is loaded, otherwise followed by the formatted value.
     */
    protected void setPressureText(RemoteViews views, int resourceId) {
        String pressureText;
        MomentWeather weather = this.locationHolder.getMomentModel().weather;
        YoDataEntity pressureEntity = weather.pressure;
        pressureText = AppConfig.translate("Pressure") + " ";
        if (pressureEntity.error != null || !weather.have) {
            pressureText = pressureText + '?';
        } else {
            pressureText = pressureText + WeatherUtil.formatPressureValue(weather);
            float trend = WeatherUtil.selectTrend(weather);
            if (!Float.isNaN(trend)) {
            }
        }
        this.setTextAndColor(views, resourceId, pressureText);
    }

    /**
     * Leaves the colour alone in THEME_DEVICE mode. Otherwise alpha is forced to fully opaque,
     * e.g. textColor 0x336699 becomes 0xFF336699.
     */
    protected void applyTextColor(RemoteViews views, int resourceId) {
        if (this.getWidgetStyle().themeMode != WidgetContext.ThemeMode.THEME_DEVICE) {
            views.setTextColor(resourceId, 0xFF000000 | this.widgetStyle.textColor);
        }
    }

    protected void setTextAndColor(RemoteViews views, int resourceId, String value) {
        views.setTextViewText(resourceId, value);
        this.applyTextColor(views, resourceId);
    }

    /**
     * While refreshing, createRefreshIntent returns null, so null is passed as the refresh
     * button's click intent.
     */
    protected void setRefreshClick(RemoteViews views) {
        PendingIntent pendingIntent = this.createRefreshIntent();
        views.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
    }

    protected PendingIntent createRefreshIntent() {
        if (this.refreshing) {
            return null;
        }
        Intent intent = this.createOpenIntent();
        int requestCode = ++widgetIdCounter;
        return PendingIntentFactory.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The widget id extra is the record's appWidgetId, and the target id is this controller's
     * widgetId field.
     */
    protected PendingIntent createUpdateIntent() {
        int widgetId = this.locationHolder.getWidgetRecord().appWidgetId;
        String locationId = this.locationHolder.getLocation().getId();
        return createUpdatePendingIntent(this.context, widgetId, locationId, this.widgetId);
    }

    /**
     * Hook called by limitDelayListener after a screen-off; onCurrentDelayed below is called by
     * backgroundRefreshListener after a screen-on.
     */
    protected void onForecastDelayed() {
    }

    protected void onCurrentDelayed() {
    }

    /**
     * Any exception from getAppWidgetOptions is rethrown as WidgetServiceDeadException.
     */
    protected Bundle getWidgetOptionsBundle() {
        AppWidgetManager appWidgetManager = e5.WidgetManagerUtil.getManager(this.getContext());
        try {
            DebugFlags debugFlags = DebugFlags.INSTANCE;
            return appWidgetManager.getAppWidgetOptions(this.locationHolder.getWidgetRecord().appWidgetId);
        } catch (Exception ex) {
            throw new WidgetServiceDeadException(ex);
        }
    }

    protected Intent createIntent(Class widgetClass) {
        return createWidgetIntent(widgetClass, this.context, this.locationHolder.getWidgetRecord().appWidgetId);
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the snapshot given to setWidgetOptions, or null before the first call.
     */
    public WidgetSettings getWidgetData() {
        return this.widgetOptions;
    }
}
