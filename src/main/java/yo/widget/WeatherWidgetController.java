/*
 * Builds the RemoteViews for one current-weather widget and pushes them to the widget manager on
 * each update. The record's widget type picks the layout: 2 shows only icon and temperature, 4
 * adds description and pressure, and any other value gets the Mini layout. The content comes from
 * the location holder's moment model and the widget style. onStart subscribes a listener to the
 * moment model's change signal so weather changes call updateIfIdle, and onDisposed removes that
 * same listener.
 */
package yo.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import platform.PendingIntentFactory;
import widget.icons.WidgetIcons;
import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The current-weather widgets: Mini (kind 1: icon, temperature, place, refresh), Nano (kind 2:
 * icon and temperature) and Inspector (kind 4: Mini plus description and pressure). A tap opens
 * the location in the app.
 */
public class WeatherWidgetController extends WidgetController {
    private final int kind;
    /**
     * Kept in a field so that onStart and onDisposed add and remove one and the same listener
     * object.
     */
    private final rs.lib.mp.event.EventListener momentListener = e -> updateIfIdle();

    public WeatherWidgetController(Context context, WidgetSettingsRecord record) {
        // The base gets a name built from the kind: type 4 gives "InspectorWidgetController", and
        // an unknown type gives "MiniWidgetController".
        super(context, record, kindName(record.widgetType) + "WidgetController");
        this.kind = record.widgetType;
    }

    private static String kindName(int kind) {
        return kind == 2 ? "Nano" : kind == 4 ? "Inspector" : "Mini";
    }

    @Override
    public RemoteViews createRemoteViews() {
        int layout = kind == 2 ? R.layout.widget_nano_layout : kind == 4 ? R.layout.widget_inspector_layout : R.layout.widget_mini_layout;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        MomentModel moment = locationHolder.getMomentModel();
        MomentWeather weather = moment.weather;
        WidgetContext style = getWidgetStyle();
        // Opacity 0..1 is scaled to a byte: 0.4f gives round(102.0) = 102 (0x66). Masking the
        // colour to its low 24 bits drops any alpha stored with it, so 0x02192E becomes
        // 0x6602192E.
        int alpha = Math.round(style.getBackgroundAlpha() * 255);
        views.setInt(R.id.root, "setBackgroundColor", (alpha << 24) | (style.backgroundColor & 0xFFFFFF));
        setTextAndColor(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false));
        // The icon value is the WidgetIcons base plus the offset the picker chooses for this
        // weather.
        int icon = WidgetIcons.INSTANCE.getIconSize() + new WeatherIconPicker().pickNativeIconOffset(weather, false);
        WidgetIcons.INSTANCE.applyIconSet(views, R.id.weather_icon, style.getIconSet(), icon);
        if (kind != 2) {
            // A location whose info is null gets an empty title instead of failing.
            setTextAndColor(views, R.id.location_name, moment.location.getInfo() == null ? "" : moment.location.getInfo().formatTitle());
            setRefreshClick(views);
        }
        if (kind == 4) {
            setTextAndColor(views, R.id.description, WeatherUtil.formatDescription(weather));
            setPressureText(views, R.id.pressure);
        }
        String locationId = locationHolder.getLocation().getId();
        android.content.Intent open = app.main.IntentFactory.createMainIntent(context);
        open.setAction("open");
        open.putExtra("locationId", locationId);
        open.putExtra("appWidgetId", widgetConfig.appWidgetId);
        // Each call takes a new request code, so the open intents of different widgets stay
        // separate PendingIntents. Intents that differ only in their extras would otherwise match,
        // and FLAG_UPDATE_CURRENT would overwrite one widget's location id with another's.
        PendingIntent openIntent = PendingIntentFactory.getActivity(context, nextRequestCode(), open, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.root, openIntent);
        return views;
    }

    @Override
    protected void onUpdate() {
        // Every update rebuilds the whole view tree and replaces the widget's views with it.
        e5.WidgetManagerUtil.getManager(context).updateAppWidget(widgetConfig.appWidgetId, createRemoteViews());
    }

    @Override
    protected void onStart() {
        locationHolder.getMomentModel().onChange.add(momentListener);
    }

    @Override
    protected void onDisposed() {
        locationHolder.getMomentModel().onChange.remove(momentListener);
    }
}
