/*
 * Builds the RemoteViews for a small clock widget showing one location of a MomentModel: clock
 * text, location title, temperature, weather icon, background and tap targets. Configuration
 * arrives through setters: setState or setWidgetStyle, setSize, the intent suppliers and actions,
 * and the compact and started flags. createRemoteViews reads all of them each time it runs, so
 * later setter calls take effect only on the next build. state must be set before setSize or
 * createRemoteViews, since both read it. When enabled, two TickTimers reschedule themselves and
 * dispatch on disposables so listeners can rebuild the views.
 */
package app.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import actions.WidgetAction;

import platform.DimenUtils;
import platform.IntentUtils;
import platform.PendingIntentFactory;
import androidutils.SizeUtils;

import app.util.Assertions;

import clocktext.ClockTextBuilder;

import colors.ForecastColors;

import core.DebugFlags;

import java.util.Locale;
import java.util.function.Supplier;

import config.AppConfig;
import i18n.DateNames;

import remoteviews.SmallRemoteViewsBuilder;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

import core.Logger;
import core.MainThread;

import app.values.RewardState;

import timeformat.DateFormatProvider;
import timeformat.DateTextFormatter;
import timeformat.TimeFormatter;
import time.TimeUtils;

import widget.icons.WidgetIcons;

import widgetview.ForecastViewBinder;
import widgetview.ViewBuilder;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import di.OverflowMenuViewModel;

import yo.widget.WidgetContext;
import yo.widget.WidgetController;

public class ClockSmallViewController extends WidgetViewController {
  /**
   * Replaced by the instance's toString under DebugFlags so log lines from several instances can
   * be told apart.
   */
  public String tag = "ClockSmallViewController";
  /**
   * Dispatched with null after each clock or date refresh; dispose clears the listeners registered
   * here.
   */
  public RewardState disposables;
  /**
   * When greater than zero, used instead of the rounded or square background drawable; 0 means no
   * override.
   */
  public int backgroundOverride;
  /**
   * When non-null, its background color and alpha win over both the state's colors and the
   * highlight.
   */
  public ForecastColors.Palette colorScheme;
  /**
   * Assigned false in the constructor; the timers, their scheduling and the direct time and
   * date-description branch of createRemoteViews run only when it is true.
   */
  private final boolean enabled;
  private ForecastViewBinder state;
  private TickTimer dateTimer;
  private TickTimer clockTimer;
  private Context context;
  /**
   * Update, clock, calendar and action intents are attached only when this is true and compact is
   * false.
   */
  private boolean started;
  private boolean compact;
  private int width;
  private int height;
  private final Location location;
  private final MomentModel model;
  private final Moment moment;
  private WidgetAction secondaryAction;
  private WidgetAction calendarAction;
  /**
   * Ticks for the widget's controller, which rebuilds the views.
   */
  public RewardState stateSignal;
  private OverflowMenuViewModel holder;
  private WidgetController controller;
  private Supplier<PendingIntent> configIntentSupplier;
  private Supplier<PendingIntent> clickIntentSupplier;

  public ClockSmallViewController(OverflowMenuViewModel holder) {
    this(holder.getMomentModel());
    this.holder = holder;
    // stateSignal aliases disposables, so its listeners receive the same refresh dispatches.
    this.stateSignal = this.disposables;
  }

  public ClockSmallViewController(MomentModel model) {
    this.disposables = new RewardState();
    this.backgroundOverride = 0;
    this.enabled = false;
    this.context = MainThread.getInstance().getContext();
    if (DebugFlags.enabled) {
      this.tag = toString();
    }
    this.model = model;
    this.moment = model.moment;
    this.location = model.location;
  }

  private String getDatePattern() {
    // Asks the platform for the locale's best ordering of weekday, month name and day of month.
    return DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd") + "";
  }

  // The big layout needs at least 72dp of height and enough width beside the config button
  private boolean isBigSize(int height) {
    if (height < DimenUtils.dpToPx(this.context, 72)) {
      return false;
    }
    int minWidthDp = 300;
    // Reads state, so setState or setWidgetStyle must run first; a visible button lowers the bar,
    // e.g. a 48dp touch width gives 252dp.
    if (!this.state.configButtonHidden) {
      minWidthDp -= SizeUtils.getDimensionDp(this.context.getResources(), R.dimen.widget_config_button_touch_width);
    }
    // Compares the stored width, so setSize or setWidth must have set it beforehand.
    return DimenUtils.pxToDp(this.context, this.width) >= minWidthDp;
  }

  private void onDateTick(Event event) {
    refreshDate();
  }

  private void onClockTick(Event event) {
    refreshClock();
  }

  private void log(String text, Object... args) {
    if (Logger.isVerbose) {
      Logger.info(this.tag, text, args);
    }
  }

  private void refreshClock() {
    log("onClockControllerTick");
    // Queues the next minute tick first, then dispatch(null) on disposables reaches listeners such
    // as ClockSmallExtendedViewController.onTick.
    scheduleClockTimer();
    this.disposables.dispatch(null);
  }

  private void refreshDate() {
    log("onDateControllerTick");
    // Same pattern as refreshClock, for the date timer.
    scheduleDateTimer();
    this.disposables.dispatch(null);
  }

  private int pickWeatherIcon(MomentWeather weather, boolean night) {
    return new WeatherIconPicker().pickNativeIconOffset(weather, night);
  }

  // Schedules the next tick shortly after the start of the next minute
  private void scheduleClockTimer() {
    // Only a live moment is followed; otherwise setDelay is skipped and the timer keeps its
    // previous delay.
    if (!this.moment.isLive()) {
      return;
    }
    long now = this.moment.getTimeMs();
    // Milliseconds left in the current second plus a 100 ms margin; e.g. a time ending in 300 ms
    // gives 1000 - 300 + 100 = 800.
    long simulationTimePassed = 1000L - (now % 1000) + 100;
    // Adds the whole seconds left after this one: if getSeconds gives 45, (60 - 45 - 1) * 1000 =
    // 14000, so the delay is 14800 ms.
    long leftTillNextMinute =  (60 - TimeUtils.getSeconds(now) - 1) * 1000 + simulationTimePassed ;
    log("updateClockTimerInterval: next tick after %d", leftTillNextMinute);
    this.clockTimer.setDelay(leftTillNextMinute);
  }

  private void scheduleDateTimer() {
    if (!this.moment.isLive()) {
      return;
    }
    long now = this.moment.getTimeMs();
    // Delay to the next multiple of the constant from the epoch, plus 100 ms; a time exactly on a
    // multiple waits a full period plus 100 ms.
    long leftTillNextDay = 0x5265c00L - (now % 0x5265c00L) + 100;
    log("updateDateTimerInterval: next tick after %d", leftTillNextDay);
    this.dateTimer.setDelay(leftTillNextDay);
  }

  @Override
  public void dispose() {
    log("dispose");
    // Also clears stateSignal's listeners, since it is the same object; timers are released only
    // when enabled, matching createTimers.
    this.disposables.removeAll();
    if (this.enabled) {
      this.clockTimer.dispose();
      this.clockTimer = null;
    }
    if (this.enabled) {
      this.dateTimer.dispose();
      this.dateTimer = null;
    }
  }

  public ViewBuilder createRemoteViews() {
    SmallRemoteViewsBuilder builder = new SmallRemoteViewsBuilder();
    builder.setDeviceTheme(this.state.theme == WidgetContext.ColorTheme.THEME_DEVICE);
    // Device theme beats bold, which beats the plain layout; the big variants keep that order,
    // e.g. big, bold and device theme give clock_small_widget_layout_58_device_theme.
    int layoutId = R.layout.clock_small_widget_layout;
    if (this.state.bold) {
      layoutId = R.layout.clock_small_widget_layout_bold;
    }
    if (this.state.theme == WidgetContext.ColorTheme.THEME_DEVICE) {
      layoutId = R.layout.clock_small_widget_layout_device_theme;
    }
    boolean isBig = isBigSize(this.height);
    if (isBig) {
      layoutId = R.layout.clock_small_widget_layout_58;
      if (this.state.bold) {
        layoutId = R.layout.clock_small_widget_layout_58_bold;
      }
      if (this.state.theme == WidgetContext.ColorTheme.THEME_DEVICE) {
        layoutId = R.layout.clock_small_widget_layout_58_device_theme;
      }
    }
    builder.setLayoutId(layoutId);
    builder.backgroundResId = this.state.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
    // The extended controller sets this to a top-rounded drawable when a forecast sits below the
    // clock.
    if (this.backgroundOverride > 0) {
      builder.backgroundResId = this.backgroundOverride;
    }
    String locationId = this.location.getResolvedId();
    String selectedId = HostApp.getInstance().getWidgetSelectionController().getSelectedLocationId();
    String homeId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
    // The selected location, when it is not home, gets a highlighted background
    boolean highlightBackground = Assertions.areEqual(locationId, selectedId) && !Assertions.areEqual(locationId, homeId);
    float transparency = this.state.backgroundAlpha;
    int bg = this.state.backgroundColor;
    // The highlight replaces the state's color with a fixed color at 0.8 alpha.
    if (highlightBackground) {
      transparency = 0.8F;
      bg = -15630671;
    }
    builder.backgroundColor = bg;
    builder.backgroundAlpha = transparency;
    // The extended controller sets this while a forecast is shown, so the clock matches the
    // forecast palette.
    if (this.colorScheme != null) {
      builder.backgroundColor = this.colorScheme.backgroundColor;
      builder.backgroundAlpha = this.colorScheme.backgroundAlpha;
    }
    builder.textColor = this.state.textColor;
    DateTextFormatter dateTextFormatter = DateFormatProvider.getFormatter();
    long now = this.moment.getTimeMs();
    String timeText = dateTextFormatter.formatTime(now, false, false);
    // Falls back to an empty string when the formatter returns null.
    if (timeText == null) {
      timeText = "";
    }
    String clockUpperText = dateTextFormatter.formatUpperText(now);
    boolean hasUpper = !TextUtils.isEmpty(clockUpperText);
    builder.setUpperTextVisible(hasUpper);
    // When enabled, the time, upper text and date description are set directly; otherwise
    // ClockTextBuilder sets up the text views and the builder gets a time zone label and a date
    // pattern.
    if (this.enabled) {
      builder.setTimeText(timeText);
      builder.setUpperText(clockUpperText);
      long timeMillis = this.moment.getTimeMs();
      // Subtracts 1 from the day of week before indexing the weekday names, while the month value
      // is used as the index unchanged.
      String dayOfWeek = DateNames.getWeekdayNames().get(TimeUtils.getDayOfWeek(timeMillis) - 1);
      String day = TimeUtils.getDayOfMonth(timeMillis) + "";
      int month = TimeUtils.getMonth(timeMillis);
      String monthName = DateNames.getMonthNames().get(month);
      boolean hour24 = AppConfig.is24Hour(AppConfig.getTimeFormat());
      String description = TimeFormatter.formatDateDescription(dayOfWeek, monthName, day, hour24);
      builder.setDateDescription(description);
    } else {
      ClockTextBuilder clockTextBuilder = new ClockTextBuilder(this.context);
      clockTextBuilder.height = this.height;
      clockTextBuilder.width = this.width;
      clockTextBuilder.big = isBig;
      clockTextBuilder.configButtonHidden = this.state.configButtonHidden;
      clockTextBuilder.apply(builder);
      float timezone = this.moment.getTimeZone();
      // A non-local moment's zone gets the device's local offset added in hours, e.g. 3 plus 120
      // local minutes gives 5.
      if (!this.moment.isLocal()) {
        timezone += TimeUtils.getLocalOffsetMinutes() / 60.0F;
      }
      builder.setTimeZoneText(TimeFormatter.formatTimeZone(timezone));
      builder.setDatePattern(getDatePattern());
    }
    LocationInfo locationInfo = LocationInfoCollection.get(locationId);
    // Returning null here makes build() show the widget_loading layout instead.
    if (locationInfo == null) {
      Logger.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
      return null;
    }
    builder.setTitle(locationInfo.formatTitle());
    MomentWeather weather = this.model.weather;
    builder.setTemperature(WeatherUtil.formatTemperature(weather, false, false));
    // Weather shows only when data exists and has not expired; the temperature text is set either
    // way.
    boolean weatherVisibility = weather.have ? !weather.isExpired() : false;
    builder.setWeatherVisible(weatherVisibility);
    builder.setWeatherEnabled(this.state.weatherEnabled);
    if (weatherVisibility) {
      boolean night = this.model.isNight();
      // The icon value is the sum of WidgetIcons.getIconSize() and the picker's offset for day or
      // night.
      builder.setWeatherIcon(WidgetIcons.instance.getIconSize() + this.pickWeatherIcon(weather, night));
    }
    builder.setConfigButtonHidden(this.state.configButtonHidden);
    // The config intent needs a supplier and a visible button; the tap intent below needs a
    // supplier and non-compact mode.
    if (this.configIntentSupplier != null && !this.state.configButtonHidden) {
      builder.setConfigIntent(this.configIntentSupplier.get());
    }
    if (this.clickIntentSupplier != null && !this.compact) {
      builder.setTapIntent(this.clickIntentSupplier.get());
    }
    // Compact mode, also set by setRefreshing, dims the content to 51 of 255 alpha.
    builder.setContentAlpha(this.compact ? 51 : 255);
    if (!this.compact && this.isStarted()) {
      builder.setUpdateIntent(WidgetController.createUpdatePendingIntent(this.context, this.state.widgetId, this.location.getId(), 6));
      // Each pending intent takes a new value of the shared WidgetController.widgetIdCounter, so
      // the clock and calendar intents get distinct ids.
      int countId = ++WidgetController.widgetIdCounter;
      PendingIntent countPending = PendingIntentFactory.create(this.context, countId, IntentUtils.createClockIntent(), 0);
      builder.setClockIntent(countPending);
      Intent calendarIntent = new Intent("android.intent.action.VIEW");
      calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
      // The calendar intent is added only when some activity resolves it.
      if (IntentUtils.isResolvable(this.context, calendarIntent)) {
        int calendarId = ++WidgetController.widgetIdCounter;
        PendingIntent calendarPending = PendingIntentFactory.create(this.context, calendarId, calendarIntent, 0);
        builder.setCalendarIntent(calendarPending);
      }
      if (this.calendarAction != null) {
        builder.setCalendarAction(this.calendarAction.build());
      }
      if (this.secondaryAction != null) {
        builder.setSecondaryAction(this.secondaryAction.build());
      }
    }
    return builder;
  }

  /**
   * The views for the size given; a loading view while the location is unknown.
   */
  public RemoteViews build() {
    // A null builder means the location info was missing.
    ViewBuilder builder = createRemoteViews();
    if (builder == null) {
      return new RemoteViews(this.context.getPackageName(), R.layout.widget_loading);
    }
    return builder.build();
  }

  public void setWidgetStyle(WidgetContext style) {
    // Builds state from the style plus the holder's widget info, or null info when the controller
    // was made from a bare model.
    this.state = ForecastViewBinder.createState(style, this.holder != null ? this.holder.getWidgetInfo() : null);
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setRefreshing(boolean refreshing) {
    // Refreshing is shown through compact mode.
    setCompact(refreshing);
  }

  public void setConfigIntentSupplier(Supplier<PendingIntent> supplier) {
    this.configIntentSupplier = supplier;
  }

  public void setClickIntentSupplier(Supplier<PendingIntent> supplier) {
    this.clickIntentSupplier = supplier;
  }

  public void setTapIntentSupplier(Supplier<PendingIntent> supplier) {
    // Writes the same field as setClickIntentSupplier; whichever runs last wins.
    this.clickIntentSupplier = supplier;
  }

  public void setSettingsIntentSupplier(Supplier<PendingIntent> supplier) {
    // Writes the same field as setConfigIntentSupplier; whichever runs last wins.
    this.configIntentSupplier = supplier;
  }

  @Override
  public boolean handleIntent(Intent intent) {
    // Declines every intent; the extended controller passes intents to its forecast part instead.
    return false;
  }

  public void setController(WidgetController controller) {
    this.controller = controller;
    // Copies the controller's started state once; later changes need setStarted.
    setStarted(controller.isStarted());
  }

  public void createTimers() {
    // Timers exist only when enabled, and start and dispose use them under the same condition, so
    // this must run before start.
    if (this.enabled) {
      this.dateTimer = new TickTimer();
      this.clockTimer = new TickTimer();
    }
  }

  public boolean isStarted() {
    return this.started;
  }

  public void setCalendarAction(WidgetAction action) {
    this.calendarAction = action;
  }

  public void setStarted(boolean started) {
    this.started = started;
  }

  public void setSecondaryAction(WidgetAction action) {
    this.secondaryAction = action;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setSize(int width, int height, boolean portrait) {
    this.width = width;
    this.height = height;
    // Computed here only for the log; createRemoteViews recomputes it from the stored height.
    boolean isBig = this.isBigSize(height);
    Logger.info(this.tag, "setSize: w=%d, h=%d, port=%b, big=%b", width, height, portrait, isBig);
  }

  public void setState(ForecastViewBinder state) {
    this.state = state;
  }

  public void start() {
    this.log("start");
    if (!this.enabled) {
      return;
    }
    // Listeners are added before the timers start; createTimers must have run, or the timers are
    // null.
    this.dateTimer.onTick.add(event -> onDateTick((Event) event));
    this.clockTimer.onTick.add(event -> onClockTick((Event) event));
    this.scheduleDateTimer();
    this.dateTimer.start();
    this.scheduleClockTimer();
    this.clockTimer.start();
  }
}
