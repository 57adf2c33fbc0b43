/*
 * Lays out a small clock above a forecast strip in one widget. The clock is handled by a
 * ClockSmallViewController and the forecast by a ClockWidgetController, both built on the same
 * MomentModel. setSize decides from the height whether both parts fit and splits the height
 * between them. buildRemoteViews then merges both sets of views into one
 * ExtendedRemoteViewsBuilder and picks the layout and background. setState hands one
 * ForecastViewBinder to both parts and must come before setSize and buildRemoteViews, which read
 * it; onCreate creates the clock's timers before start, and start forwards each clock refresh to
 * the timers listeners.
 */
package app.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.forecast.widget.ClickIntentFactory;
import app.forecast.widget.UpdateIntentFactory;

import colors.ForecastColors;

import dimens.WidgetDimens;

import remoteviews.ExtendedRemoteViewsBuilder;

import core.Logger;
import core.MainThread;

import app.values.RewardState;

import widgetview.ClockWidgetController;
import widgetview.ForecastViewBinder;

import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetContext;

public class ClockSmallExtendedViewController extends WidgetViewController {
  /**
   * Used here only to read dimension resources in setSize.
   */
  private Context context = MainThread.getInstance().getContext();
  /**
   * Listeners here are notified, through onTick, on every refresh the inner clock controller
   * dispatches.
   */
  public RewardState timers = new RewardState();
  /**
   * Stored by setDensity and passed to the forecast part at build time, only when a forecast fits.
   */
  private int sizeMode;
  private boolean visible;
  private ForecastViewBinder state;
  /**
   * Set by setSize: true only when the clock height, the spacing and the forecast minimum height
   * all fit.
   */
  private boolean hasForecast;
  private ClickIntentFactory forecastListener;
  private UpdateIntentFactory forecastSource;
  private final ClockSmallViewController smallViewController;
  private ClockWidgetController extendedController;

  public ClockSmallExtendedViewController(MomentModel model) {
    this.smallViewController = new ClockSmallViewController(model);
    this.extendedController = new ClockWidgetController(model);
    // The forecast part draws no header or background of its own; the outer builder in
    // buildRemoteViews supplies the background.
    this.extendedController.headerVisible = false;
    this.extendedController.backgroundVisible = false;
    this.extendedController.embedded = true;
  }

  @Override
  public void dispose() {
    // Clears this controller's tick listeners and releases the clock part.
    this.timers.removeAll();
    this.smallViewController.dispose();
  }

  @Override
  public boolean handleIntent(Intent intent) {
    // Intents reach the forecast part only while it is laid out; true is returned whenever it is,
    // whatever that part does with the intent.
    if (!this.hasForecast) {
      return false;
    }
    this.extendedController.handleIntent(intent);
    return true;
  }

  public RemoteViews buildRemoteViews() {
    // Both parts count as started only while the widget is visible, read afresh at each build.
    this.smallViewController.setStarted(isVisible());
    this.extendedController.setStarted(isVisible());
    ExtendedRemoteViewsBuilder builder = new ExtendedRemoteViewsBuilder();
    builder.setDeviceTheme(state.theme == WidgetContext.ColorTheme.THEME_DEVICE);
    builder.backgroundResId = state.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
    builder.backgroundColor = state.backgroundColor;
    builder.backgroundAlpha = state.backgroundAlpha;
    // Reset on every build so a forecast dropped by a resize no longer leaves the clock with the
    // top-rounded background.
    this.smallViewController.backgroundOverride = 0;
    if (this.state.roundedCorners && this.hasForecast) {
      this.smallViewController.backgroundOverride = R.drawable.small_widget_top_rounded_background;
    }
    // A forecast can fit yet have no data; that case keeps the default palette and uses the
    // small-forecast layout.
    boolean showForecast = this.hasForecast && this.extendedController.isForecastAvailable();
    // Cleared on every build so a palette from an earlier forecast does not carry over.
    this.smallViewController.colorScheme = null;
    if (showForecast) {
      ForecastColors.Palette colorScheme = ForecastColors.forState(state, true);
      this.smallViewController.colorScheme = colorScheme;
    }
    builder.setClockViews(this.smallViewController.createRemoteViews());
    int layoutId = R.layout.clock_small_extended_widget_layout;
    if (this.hasForecast) {
      extendedController.setDensity(sizeMode);
      extendedController.setClickIntentFactory(forecastListener);
      extendedController.setUpdateIntentFactory(forecastSource);
      builder.setForecastViews(extendedController.createRemoteViews());
      // No room gives clock_small_extended_widget_layout, room without data gives the
      // small-forecast layout, and room with data gives the forecast layout.
      layoutId = showForecast ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
      if (showForecast) {
        // The whole widget takes the palette's background, matching the clock part, which got the
        // same palette above.
        builder.backgroundColor = this.smallViewController.colorScheme.backgroundColor;
        builder.backgroundAlpha = this.smallViewController.colorScheme.backgroundAlpha;
      }
    }
    builder.setLayoutId(layoutId);
    return builder.build();
  }

  /**
   * Exposes the clock part so callers can set its intents and actions directly.
   */
  public ClockSmallViewController getClockViewController() {
    return this.smallViewController;
  }

  /**
   * Must run before start, since the clock's timers are created here.
   */
  public void onCreate(WidgetHost host) {
    this.smallViewController.createTimers();
  }

  public boolean isVisible() {
    return this.visible;
  }

  /**
   * Applied to the forecast part only at build time, and only when a forecast fits.
   */
  public void setListener(ClickIntentFactory listener) {
    this.forecastListener = listener;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setCompact(boolean compact) {
    this.smallViewController.setCompact(compact);
    this.extendedController.setCompact(compact);
  }

  public void setDensity(int density) {
    this.sizeMode = density;
  }

  public void setSize(int width, int height, boolean portrait) {
    // Height above which a forecast is considered; it is also the clock's height when both parts
    // are shown.
    int clockMaxH = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
    hasForecast = false;
    if (height > clockMaxH) {
      // Provisional full-height size, replaced below if the forecast also fits.
      this.smallViewController.setSize(width, height, portrait);
      // Example: forecast minimum 150, spacing 10 and clock 200 need 360 px; a height of 400 gives
      // the clock 200 and the forecast 400 - 200 - 10 = 190.
      int clockAndForecastHeight = this.extendedController.getMinHeight() + this.context.getResources().getDimensionPixelSize(WidgetDimens.forecastSpacing) + clockMaxH;
      // The forecast is shown only when the clock and the forecast both fit
      if (height >= clockAndForecastHeight) {
        this.smallViewController.setSize(width, clockMaxH, portrait);
        this.extendedController.setSize(width, height - clockMaxH - this.context.getResources().getDimensionPixelSize(WidgetDimens.forecastSpacing));
        this.hasForecast = true;
      }
    }
    Logger.info("ClockSmallExtendedViewController", "setSize: w=%d, h=%d, forecast=%b", width, height, hasForecast);
    // Without a forecast the clock takes the whole height.
    if (!this.hasForecast) {
      this.smallViewController.setSize(width, height, portrait);
    }
  }

  /**
   * Update intent factory for the forecast part, applied at build time.
   */
  public void setForecast(UpdateIntentFactory forecastSource) {
    this.forecastSource = forecastSource;
  }

  public void setState(ForecastViewBinder state) {
    this.state = state;
    this.smallViewController.setState(state);
    this.extendedController.setState(state);
  }

  public void start() {
    // Each dispatch from the clock part reaches onTick, which notifies the timers listeners; the
    // listener is registered before the clock part starts.
    this.smallViewController.disposables.add(o -> onTick(o));
    this.smallViewController.start();
  }

  private void onTick(Object o) {
    this.timers.notifyListeners();
  }
}
