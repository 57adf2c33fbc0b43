/*
 * Keeps an ongoing status-bar notification in step with the weather and time of the home location,
 * on behalf of an OngoingNotificationService. The service first calls onServiceStart (or
 * startForeground) to create the channel, post a bare stub and enter the foreground. It then calls
 * start (or update) to build a LocationModelHolder, register a broadcast receiver and signal
 * listeners, set up weather auto-updates and post the real notification. Moment changes, option
 * changes, night mode, broadcasts and ticker ticks all lead to updateNotificationSafe, which
 * rebuilds the whole notification from weatherModel and selectedItemId and reposts it under one
 * id. dispose (or release) undoes every registration made in start.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import core.DebugFlags;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import analytics.Analytics;
import analytics.Crashlytics;
import device.DeviceProfile;
import core.Logger;
import base.MainThread;
import build.AppVersion;
import app.util.Assertions;
import config.AppFlags;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;
import settings.NotificationSettings;
import timer.CountdownTimer;
import time.TimeUtils;
import yo.app.R;
import yo.host.HostApp;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

public class OngoingNotificationController {
    /**
     * Static, so the id computed in getNotificationId is logged at most once per class load,
     * however many controllers or calls there are.
     */
    private static boolean idLogged;
    /**
     * Indicates if the notification was posted. Static because notification can be posted from the outside as well
     */
    public static boolean isPosted;
    /**
     * Set in onServiceStart, only on API 26 and later.
     */
    private NotificationChannel channel;
    /**
     * Registered last in start on YoModel.options; forwards to onOptionsChanged.
     */
    private EventListener optionsListener = event -> {
        onOptionsChanged((Event) event);
    };

    /**
     * Registered in start on YoModel.remoteConfig, so auto-update flags follow the remote config
     * while the controller runs.
     */
    private EventListener remoteConfigListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onRemoteConfigChanged((Event) event);
        }

        // Current weather auto-updates exactly when aggressive background download is allowed;
        // forecast also requires the forecast setting. For example, allowed but forecast disabled
        // gives current on and forecast off.
        public void onRemoteConfigChanged(Event event) {
            LocationWeather weather = weatherModel.getLocation().weather;
            CurrentWeather current = weather.current;
            ForecastWeather forecast = weather.forecast;
            boolean aggressiveBackgroundDownloadAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            current.setAutoUpdate(aggressiveBackgroundDownloadAllowed);
            // if long-term weather was enabled
            forecast.setAutoUpdate(aggressiveBackgroundDownloadAllowed && NotificationSettings.isForecastEnabled());
        }
    };

    /**
     * Registered in start on the moment model's onChange and removed in dispose.
     */
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onMomentChanged((Event) event);
        }

        public void onMomentChanged(Event event) {
            MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) event).delta;
            // Only deltas touching everything, weather, day or location lead to a rebuild; any
            // other change leaves the posted notification as it is.
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
                return;
            }
            // Copies both time zones from the moment model into the holder's moment before apply,
            // so rebuilt content uses the location's current zones.
            Moment moment = weatherModel.getMoment();
            moment.setDeviceTimeZone(weatherModel.getMomentModel().moment.getDeviceTimeZone());
            moment.setTimeZone(weatherModel.getMomentModel().moment.getTimeZone());
            moment.apply();
            // Time zones are synced even when notifications are disabled; only the repost is
            // skipped.
            if (!NotificationSettings.isEnabled()) {
                Logger.info("OngoingNotifications", "onOptionsChange: notification disabled. Skipping update ...");
                return;
            }
            updateNotificationSafe();
        }
    };
    /**
     * Attached to the ticker's onTick; on a tick it drops any user selection and returns the
     * display to live time.
     */
    private final EventListener resetToLiveListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onResetToLive((Event) event);
        }

        public void onResetToLive(Event event) {
            log("onResetToLiveTick: ");
            // 0 is the field's initial value, so the next rebuild shows the default selection.
            selectedItemId = 0;
            Moment moment = weatherModel.getMoment();
            moment.setLive();
            moment.apply();
            updateNotificationSafe();
        }
    };

    /**
     * Registered on the application context in start for four actions; every received intent goes
     * through onIntent.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            onIntent(intent);
        }
    };

    /**
     * Attached to HostApp.screenOnSignal, so it undoes what downloadDelayListener set at screen
     * off.
     */
    private EventListener weatherUpdateListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onWeatherUpdate((Event) event);
        }

        public void onWeatherUpdate(Event event) {
            CurrentWeather current = weatherModel.getLocation().weather.current;
            // Clears the delay that downloadDelayListener may have set when the screen went off.
            current.setDownloadDelay(0);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                // Only providers that the remote config limits in background get an explicit
                // reload here, with 5*60*1000 = 300000 as the second argument.
                current.loadWeather(true, 5 * 60 * 1000, false);
            }
            // Forecast is touched only when the forecast setting is on, matching how its
            // auto-update was enabled.
            if (NotificationSettings.isForecastEnabled()) {
                ForecastWeather forecast = weatherModel.getLocation().weather.forecast;
                forecast.setDownloadDelay(0);
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
                    forecast.loadWeather(true, 5*60*1000, false);
                }
            }
        }
    };

    /**
     * Attached to HostApp.nightModeSignal; night mode changes only need a rebuild.
     */
    private EventListener updateListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onUpdate((Event) event);
        }

        public void onUpdate(Event event) {
            updateNotificationSafe();
        }
    };

    /**
     * Attached to HostApp.screenOffSignal.
     */
    private EventListener downloadDelayListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onDownloadDelay((Event) event);
        }

        public void onDownloadDelay(Event event) {
            // The delay comes from the remote config parameter and is applied only to providers
            // limited in background. For example, with a limited current provider and an unlimited
            // forecast provider, only current gets the delay.
            long limitExpires = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            CurrentWeather current = weatherModel.getLocation().weather.current;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                current.setDownloadDelay(limitExpires);
            }
            if (NotificationSettings.isForecastEnabled()) {
                ForecastWeather forecast = weatherModel.getLocation().weather.forecast;
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
                    forecast.setDownloadDelay(limitExpires);
                }
            }
        }
    };

    /**
     * Holds the stub built in onServiceStart for startForeground; cleared in dispose.
     */
    private Notification notification;
    private OngoingNotificationService service;
    private boolean started = false;


    /*
     * temperature data holder
     */
    private LocationModelHolder weatherModel;
    /**
     * Created at the end of start; restarted in handleForecastItemSelected when a non-live moment
     * is chosen, and its tick fires resetToLiveListener.
     */
    private CountdownTimer ticker;

    /*
     * Selected item id in RemoteViews, changed on item click
     */
    private int selectedItemId = 0;


    /**
     * Only stores the service; nothing is registered or posted until onServiceStart and start.
     */
    public OngoingNotificationController(OngoingNotificationService service) {
        this.service = service;
    }

    /**
     * Builds the notification id out of the version code.
     *
     * @param context context object
     * @return notification id to be given as inx {@link NotificationManager#notify(int, Notification)} argument
     */
    public static int getNotificationId(Context context) {
        // The id is 30 plus the version code cast to int; for example, version code 512 gives 542.
        // A negative version code falls back to 30. The cast keeps only the low 32 bits of a
        // larger code.
        long versionCode = AppVersion.Companion.getVersionCode();
        int result = 30 + (int)versionCode;
        if (versionCode < 0) {
            result = 30;
        }
        if (!idLogged) {
            Logger.infoFormat("OngoingNotifications", "buildNotificationId: vc=%d, nid=%d", versionCode, result);
            idLogged = true;
        }

        // Bad version codes are reported only in debug builds; release builds silently use 30.
        if (AppFlags.debug && versionCode < 0) {
            Crashlytics.report(new IllegalStateException("Invalid version code - " + versionCode));
        }
        return result;
    }

    /**
     * Static, so callers can remove the notification without a controller instance; it uses the
     * same id as every post and clears isPosted.
     */
    public static void cancelNotification(Context context) {
        if (OngoingNotificationService.debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationController.cancelNotification()");
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getNotificationId(context));
        isPosted = false;
    }

    private NotificationChannel createChannel() {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // "prima" is the single channel id used in every builder here and checked in onIntent for
        // channel block changes, so all these places must agree.
        String channelId = "prima";
        String channelName = service.getResources().getString(R.string.temperature_in_status_bar);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mainNotificationChannel = new NotificationChannel(channelId, channelName, importance);

        // No badge, sound or vibration, so frequent reposts stay silent. Re-creating a channel
        // with an existing id keeps the user's changes to it.
        mainNotificationChannel.setShowBadge(false);
        mainNotificationChannel.setSound(null, null);
        mainNotificationChannel.setVibrationPattern(null);

        notificationManager.createNotificationChannel(mainNotificationChannel);
        return mainNotificationChannel;
    }

    /**
     * Settings are read at event time, so disabling notifications stops reposts without removing
     * any listener.
     */
    private void onOptionsChanged(Event event) {
        if (!NotificationSettings.isEnabled()) {
            Logger.info("OngoingNotifications", "onOptionsChange: notification disabled. Skipping update ...");
            return;
        }
        updateNotificationSafe();
    }

    /**
     * Arguments go through String.format, so a literal percent sign in format must be written as
     * %%.
     */
    private void log(String format, Object... args) {
        Logger.info("OngoingNotifications", "::" + String.format(format, args));
    }


    /**
     * Returns true when the intent lacks the location id or item id and handling stops; returns
     * false after the notification is reposted. onIntent ignores the result.
     */
    private boolean handleForecastItemSelected(Intent intent) {
        long start = System.currentTimeMillis();

        // get location
        String locationId = intent.getStringExtra("locationId");
        // The explicit null check after the assertion still reports and stops when the assertion
        // does not halt execution.
        Assertions.checkNotNull(locationId, "Ouch!");
        if (locationId == null) {
            Crashlytics.report(new IllegalArgumentException("location id NOT set"));
            return true;
        }

        // A parsed value of 0 is treated below as not given.
        long dayUtc = TimeUtils.parseDate(intent.getStringExtra("date"));

        long time = TimeUtils.parseTime(intent.getStringExtra("time"));

        Moment moment = weatherModel.getMoment();
        // A date takes precedence over a time, and a time over going live. For example, an intent
        // with both date and time only sets the day.
        if (dayUtc != 0) {
            // set day if it was not set
            if (TimeUtils.dayDifference(moment.getLocalTime(), dayUtc) != 0 ||  !"day".equals(moment.mode)) {
                moment.setLocalDay(dayUtc);
            }
        }
        else if (time != 0) {
            // Setting the local time is skipped when it already matches to the millisecond.
            if (moment.getLocalTimeMs() != time) {
                moment.setLocalTime(time);
            }
        }
        else {
            // With neither date nor time, the selection returns the moment to live time.
            if (!moment.isLive()) {
                moment.setLive();
            }
        }

        Assertions.checkTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        if (!intent.hasExtra("extra_item_id")) {
            Crashlytics.report(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }
        // Uses -1 as the default for a missing value, which the following assertion flags.
        selectedItemId = intent.getIntExtra("extra_item_id", -1);
        Assertions.checkFalse(selectedItemId == -1, "Ouch!");
        // Applies all moment setters above in one step before the rebuild.
        moment.apply();

        if (Logger.isVerbose) {
            Logger.infoFormat("OngoingNotifications", "onIntent: finished in %d ms", (System.currentTimeMillis() - start));
        }

        // A non-live moment restarts the countdown so resetToLiveListener later returns to live
        // time. Going back to live stops a pending countdown.
        if (!moment.isLive()) {
            ticker.reset();
            ticker.start();
        }
        else if (ticker.isRunning()) {
            ticker.stop();
        }

        updateNotificationSafe();
        return false;
    }

    private void onIntent(Intent intent) {
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            // Clears HostApp's initialized flag before rebuilding; handleUpdateAction's UPDATE
            // path does not do this.
            HostApp.getInstance().initialized = false;
            updateNotificationSafe();
            return;
        }

        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            handleForecastItemSelected(intent);
            return;
        }

        // The two block-state branches do not return early, but only one action can match, so at
        // most one branch runs.
        if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
            boolean blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            // Unblocking the app triggers a repost; blocking does nothing here, and
            // updateNotification records the blocked state on its next run.
            if (!blocked) {
                updateNotificationSafe();
            }
        }

        if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
            String channelId = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
            boolean blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            // Only unblocking the "prima" channel matters; other channel ids and block events are
            // ignored.
            if ("prima".equals(channelId) && !blocked) {
                updateNotificationSafe();
            }
        }
    }

    /**
     * Post initial stub notification before the controller is fully initialized
     * It is needed because than starting service foreground we need notification to display
     */
    private Notification postStubNotification() {
        // The stub uses minimal priority, secret lock-screen visibility and an empty layout. It is
        // posted under the same id that updateNotification later reuses, and it sets isPosted.
        if (OngoingNotificationService.debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationController.postInitialStubNotification()");
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "prima");
        int sdkInt = Build.VERSION.SDK_INT;
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        if (sdkInt >= 26) {
            builder.setChannelId("prima");
        }

        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);

        builder.setContent(views);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle("YoWindow");
        builder.setContentText("");
        Notification n = builder.build();
        notificationManager.notify(getNotificationId(service), n);

        isPosted = true;
        return n;
    }

    /**
     * Thin wrapper around {@link #updateNotification()}, reporting build failures
     */
    private void updateNotificationSafe() {
        // Only BuildFailedException is caught and reported; every other exception from
        // updateNotification reaches the listener or receiver that called it.
        try {
            updateNotification();
        }
        catch (BuildFailedException e) {
            Crashlytics.report(e);
        }
    }

    /*
     * Enables the customized icon of the notification on MIUI devices
     */
    private void applyCustomizedIcon(Notification n) {
        // Looks up the extra object through reflection and enables its customized icon. On any
        // failure, the notification is posted unchanged.
        if (DeviceProfile.isMiui) {
            try {
                Field mExtraNotificationField = n.getClass().getDeclaredField("extraNotification");
                Object mExtraNotification = mExtraNotificationField.get(n);
                Method setCustomizedIcon = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
                setCustomizedIcon.invoke(mExtraNotification, true);
            }
            catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Returns null without posting when MainThread.instance is set. Otherwise it builds the
     * notification, records block-state transitions, posts it and returns it.
     */
    private Notification updateNotification() throws BuildFailedException {
        Logger.log("OngoingNotificationController.updateNotification() isForecastEnabled=" + NotificationSettings.isForecastEnabled());
        if (OngoingNotificationService.debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationController.updateNotification()");
        }

        // Checked before any builder work, so nothing is built or posted in this state.
        if (MainThread.instance != null) return null;

        long t = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "prima");
        // Priority follows the high-priority setting: PRIORITY_HIGH when enabled, otherwise
        // PRIORITY_MIN like the stub.
        int priority = NotificationSettings.highPriority.isEnabled() ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;

        int sdkInt = Build.VERSION.SDK_INT;
        builder.setPriority(priority);
        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        if (sdkInt >= 26) {
            builder.setChannelId("prima");
        }

        // Lock-screen visibility is PUBLIC only when the user allows it; otherwise SECRET hides it
        // there.
        int visibility = (NotificationSettings.isVisibleOnLockScreen() ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);
        builder.setVisibility(visibility);

        if (DebugFlags.isGroupingEnabled()) {
            builder.setGroup("ongoing");
            builder.setGroupSummary(true);
        }

        // A new updater fills the content on every rebuild from the shared weatherModel, the
        // current forecast setting and the selected item.
        NotificationContentUpdater updater = new NotificationContentUpdater(service, weatherModel);
        updater.setForecastEnabled(NotificationSettings.isForecastEnabled());
        updater.setSelectedItemId(selectedItemId);
        updater.apply(builder);

        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        Notification n;
        try {
            n = builder.build();
        }
        catch (NullPointerException e) {
            throw new BuildFailedException();
        }

        applyCustomizedIcon(n);
        if (Logger.isVerbose) {
            Logger.infoFormat("OngoingNotifications", "updateNotification: finished in %d ms", (System.currentTimeMillis() - t));
        }

        // detect and log blocked notifications;
        boolean wasDisabled = NotificationSettings.isBlocked();
        boolean enabledG = DebugFlags.areNotificationsEnabled(service);
        boolean enabledChannel = DebugFlags.isChannelEnabled(service, "prima");
        boolean disabled = !enabledG ||  !enabledChannel;
        if (wasDisabled != disabled) {
            if (disabled) {
                GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
            }
            else {
                Analytics.logEvent("temperature_notification_recovered", null);
            }
            NotificationSettings.setBlocked(disabled);
        }

        t = System.currentTimeMillis();
        int id = getNotificationId(service);
        // A post while settings say disabled is reported, but the notification is still posted.
        Assertions.checkTrue(NotificationSettings.isEnabled(), "Disabled!");
        if (!NotificationSettings.isEnabled()) {
            Crashlytics.report(new RuntimeException("Notification is disabled in settings"));
        }

        // Reusing the id replaces the stub or previous notification instead of adding another.
        notificationManager.notify(id, n);

        isPosted = true;
        Logger.infoFormat("OngoingNotifications", "notificationManager.notify() finished in %d ms", (System.currentTimeMillis() - t));
        return n;
    }

    public void dispose() {
        Logger.log("OngoingNotificationController.dispose()");
        // A null weatherModel means start never ran or dispose already did, so the method then
        // does nothing at all.
        if (weatherModel == null) return;
        // The notification is cancelled before the listeners are removed.
        cancelNotification(service);
        notification = null;
        LocationWeather weather = weatherModel.getLocation().weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = weatherModel.getMomentModel();
        momentModel.onChange.remove(momentListener);
        // Auto-updates are turned off before weatherModel is disposed and released.
        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);
        weatherModel.dispose();
        weatherModel = null;
        // Unregistered from the application context, matching where start registered it.
        service.getApplicationContext().unregisterReceiver(intentReceiver);
        HostApp.getInstance().screenOnSignal.remove(weatherUpdateListener);
        HostApp.getInstance().screenOffSignal.remove(downloadDelayListener);
        HostApp.getInstance().nightModeSignal.remove(updateListener);
        YoModel.options.onChange.remove(optionsListener);
        YoModel.remoteConfig.onChange.remove(remoteConfigListener);
        // The ticker's listener is removed and the timer stopped before the reference is dropped;
        // start creates a new one.
        ticker.onTick.remove(resetToLiveListener);
        ticker.stop();
        ticker = null;
    }

    public void onServiceStart() {
        // On API 26 and later the channel must exist before the stub is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createChannel();
        }

        notification = postStubNotification();
        if (OngoingNotificationService.debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationController.onServiceStart(), before startForeground()");
        }
        int notificationId = getNotificationId(service);
        // Enters the foreground with the same id and object as the stub just posted.
        service.startForeground(notificationId, notification);
    }

    public void handleUpdateAction(Intent intent) {
        // A null intent is ignored, and only the UPDATE action triggers a rebuild.
        if (intent == null) return;
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            updateNotificationSafe();
            return;
        }
    }

    public void start() {
        if (OngoingNotificationService.debug) {
            Logger.info("OngoingNotifications", "OngoingNotificationController.start()");
        }
        // Returns without any setup in this state; weatherModel stays null, so a later update call
        // runs start again.
        if (MainThread.instance != null) return;
        // A second start before dispose is a programming error and throws.
        if (weatherModel != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }
        weatherModel = new LocationModelHolder();
        Location location = weatherModel.getLocation();
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = weatherModel.getMomentModel();
        IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        filter.addAction("yo.notification.UPDATE");
        filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
        filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
        // The receiver is on the application context, so it is tied to the application context
        // rather than to the service's own registrations.
        service.getApplicationContext().registerReceiver(intentReceiver, filter);
        HostApp.getInstance().screenOnSignal.add(weatherUpdateListener);
        HostApp.getInstance().screenOffSignal.add(downloadDelayListener);
        HostApp.getInstance().nightModeSignal.add(updateListener);
        momentModel.onChange.add(momentListener);
        // The holder's location is pointed at "#home" after the moment listener is attached, so
        // that change is observed.
        location.select("#home");

        // Cache seeding needs both the debug capability and the remote flag.
        boolean scheduleDownloads = DebugFlags.canScheduleDownloads && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        if (!AppFlags.weatherDownloadDisabled) {
            if (scheduleDownloads) {
                LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
                manager.updateWeatherFromCache(location.getId(), "current");
                manager.updateWeatherFromCache(location.getId(), "forecast");
            }

            boolean enable = true;
            // Auto-update is turned off only when aggressive background download is disallowed and
            // the scheduling flag is on. For example, disallowed with the flag off still enables
            // it.
            if (!YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2")) {
                enable = false;
            }
            WeatherUpdater updater = current.getAutoUpdater();
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            // Both updaters are marked background and use the long retry intervals for current and
            // forecast.
            updater.background = true;
            current.setAutoUpdate(enable);

            updater = forecast.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            // Forecast auto-update also requires the forecast setting, the same rule
            // remoteConfigListener applies later.
            forecast.setAutoUpdate(enable && NotificationSettings.isForecastEnabled());
        }

        try {
            // The first real post happens before the ticker exists and before the options and
            // remote config listeners are added.
            updateNotification();
        }
        catch (BuildFailedException e) {
            Crashlytics.report(e);
        }
        // Created after the first post; the arguments are 300000 and 1.
        ticker = new CountdownTimer(300000, 1);
        ticker.onTick.add(resetToLiveListener);
        YoModel.options.onChange.add(optionsListener);
        YoModel.remoteConfig.onChange.add(remoteConfigListener);
    }

    /** Enters the foreground with the stub notification. */
    public void startForeground() {
        // Requires the service's foreground start; only delegates.
        onServiceStart();
    }

    public void handleCommand(Intent intent) {
        // Delegates to handleUpdateAction, so only the UPDATE action has an effect.
        handleUpdateAction(intent);
    }

    /** Starts the controller on its first call; later calls rebuild the notification. */
    public void update() {
        // weatherModel doubles as the started flag: null means start is needed, and non-null means
        // only a rebuild.
        if (weatherModel == null) {
            start();
        } else {
            updateNotificationSafe();
        }
    }

    public void release() {
        // Delegates to dispose, which does nothing if the controller was never started.
        dispose();
    }

    /**
     * Thrown when {@link NotificationCompat.Builder#build()} throws {@link NullPointerException}
     */
    private class BuildFailedException extends Exception {}
}
