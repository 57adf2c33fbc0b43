/*
 * Lets the user pick one of the app's widgets and asks the launcher to pin it to the home screen.
 * showWidgetPicker shows a WidgetPickerDialog on API 31 and up, or an AlertDialog list below that.
 * Either choice goes through selectWidget to requestPin, which on API 26 and up with pin support
 * registers a receiver for the success broadcast and a one-shot listener for the next widget
 * controller. A success broadcast shows a toast, and an added controller gets the stored widget
 * name on its location. release unregisters both.
 */
package widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import config.AppConfig;

import java.util.List;

import kotlin.Unit;

import core.Logger;

import res.Dimens;

import rs.lib.mp.event.EventListener;

import nh.BaseSettingsActivity;

import platform.DimenUtils;
import platform.PendingIntentFactory;

import yo.app.R;
import yo.host.HostApp;
import yo.widget.WidgetController;

public class AppWidgetPinner {
    private final BaseSettingsActivity activity;
    /**
     * The widget last chosen; onPinResult toasts only while it is set and then clears it, and
     * showWidgetPicker resets it.
     */
    private WidgetInfo selectedWidget;
    /**
     * Name given to the location of the next added widget controller; while it is null,
     * onControllerAdded returns at once.
     */
    private String widgetName;
    private PinResultReceiver pinReceiver;
    private EventListener controllerListener;

    public AppWidgetPinner(BaseSettingsActivity act) {
        activity = act;
    }

    /**
     * Runs once per subscription, after ControllerAddedListener has unsubscribed. It renames the
     * widget location keyed by the controller id, then asks that controller, when diagnostics
     * still has one, to select its location.
     */
    private void onControllerAdded(Integer controllerId) {
        Logger.log("AppWidgetPinning", "onWidgetControllerAdded: %d", controllerId);
        if (widgetName == null) {
            return;
        }
        HostApp app = HostApp.getInstance();

        app.getModel().getWidgetLocations().get(controllerId).name = widgetName;
        WidgetController controller = app.getDiagnostics().getController(controllerId);
        if (null != controller) {
            controller.selectLocation();
        }
    }

    public void showWidgetPicker() {
        selectedWidget = null;

        // API 31 and up uses the WidgetPickerDialog fragment; older versions build a single-choice
        // AlertDialog over WidgetPickerDialog.Companion.getWidgets().
        if (Build.VERSION.SDK_INT >= 31) {
            WidgetPickerDialog dialog = new WidgetPickerDialog();
            dialog.onWidgetSelected = (widgetInfo) -> selectFromDialog(widgetInfo);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            List<WidgetInfo> widgets = WidgetPickerDialog.Companion.getWidgets();

            Activity activity = this.activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(AppConfig.translate("Select a widget"));
            final LayoutInflater inflater = LayoutInflater.from(activity);

            ListAdapter listAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return widgets.size();
                }

                @Override
                public Object getItem(int i) {
                    return widgets.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                // Reuses convertView when given, sets the title and loads the preview scaled to
                // fit a box widgetPreviewHeight pixels high and 100 dp wide, keeping the
                // drawable's aspect ratio.
                @Override
                public View getView(int i, View convertView, ViewGroup parent) {
                    WidgetInfo wi = (WidgetInfo) getItem(i);
                    View view = convertView;
                    if (view == null) {
                        view = inflater.inflate(R.layout.widget_select_list_item, parent, false);
                    }

                    ((TextView) view.findViewById(R.id.title)).setText(wi.title);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    Drawable previewImage = ContextCompat.getDrawable(activity, wi.previewResId);
                    int maxHeight = activity.getResources().getDimensionPixelSize(Dimens.widgetPreviewHeight);
                    int maxWidth = DimenUtils.dpToPx(activity, 100);
                    float heightRatio = (float) maxHeight / previewImage.getIntrinsicHeight();
                    float widthRatio = (float) maxWidth / previewImage.getIntrinsicWidth();
                    // The smaller ratio limits the size and the other side is recomputed from it:
                    // a 300x200 px box with a 400x400 preview gives ratios 0.5 and 0.75, so the
                    // width becomes round(0.5 * 400) = 200.
                    if (heightRatio < widthRatio) {
                        maxWidth = Math.round(heightRatio * previewImage.getIntrinsicWidth());
                    } else {
                        maxHeight = Math.round(widthRatio * previewImage.getIntrinsicHeight());
                    }

                    Picasso.get()
                            .load(wi.previewResId)
                            .resize(maxWidth, maxHeight)
                            .into(imageView);

                    return view;
                }
            };

            // Row 0 starts checked; a tap on any row starts pinning that widget and closes the
            // dialog at once.
            builder.setSingleChoiceItems(listAdapter, 0, (dialog, i) -> onWidgetChosen(widgets, dialog, i));

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Each step is skipped when nothing is registered, so repeated calls have no further effect.
     */
    public void release() {
        unregisterPinReceiver();
        unregisterControllerListener();
    }

    public void dispose() {
        release();
    }

    public void selectWidget(WidgetInfo wi) {
        Logger.log("AppWidgetPinning", "onWidgetSelected: %s", wi);
        // Stored after the request returns; the success broadcast arrives later on the main
        // thread, so onPinResult finds it set.
        requestPin(wi);
        selectedWidget = wi;
    }

    private Unit selectFromDialog(WidgetInfo wi) {
        selectWidget(wi);
        return null;
    }

    private void onWidgetChosen(List<WidgetInfo> widgets, DialogInterface dialog, int i) {
        selectWidget(widgets.get(i));
        dialog.dismiss();
    }

    /**
     * Does nothing below API 26 or when the launcher cannot pin widgets, so no receiver or
     * listener is registered in that case.
     */
    private void requestPin(WidgetInfo wi) {
        Context context = activity;

        AppWidgetManager awm = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);

        ComponentName provider = new ComponentName(activity, wi.providerClass);

        if (Build.VERSION.SDK_INT >= 26 && awm.isRequestPinAppWidgetSupported()) {
            // A new receiver is registered on every request, once the earlier one is unregistered.
            unregisterPinReceiver();
            pinReceiver = new PinResultReceiver(this);
            // The filter here and the intent below use the same action string; the system
            // broadcasts that intent once the widget is pinned.
            activity.registerReceiver(pinReceiver, new IntentFilter("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS"));

            Intent intent = new Intent("yo.host.ui.widget.ACTION_APP_WIDGET_PIN_SUCCESS");
            intent.setPackage(activity.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT maps every request onto one PendingIntent,
            // whose extras are replaced instead of a second one being made.
            PendingIntent successCallback = PendingIntentFactory.getBroadcast(
                    activity.getApplicationContext(),
                    /* requestCode = */ 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Subscribed before the request is sent; while a listener is already pending, this
            // call does nothing.
            registerControllerListener();
            awm.requestPinAppWidget(provider, null, successCallback);
        }
    }

    private void registerControllerListener() {
        if (controllerListener != null) return;

        controllerListener = new ControllerAddedListener();

        HostApp app = HostApp.getInstance();
        app.getDiagnostics().controllerAdded.add(controllerListener);
    }

    private void unregisterPinReceiver() {
        if (pinReceiver == null) return;
        if (activity == null) return;

        activity.unregisterReceiver(pinReceiver);
        pinReceiver = null;
    }

    private void unregisterControllerListener() {
        if (controllerListener == null) return;

        HostApp app = HostApp.getInstance();
        app.getDiagnostics().controllerAdded.remove(controllerListener);

        controllerListener = null;
    }

    /**
     * Shows the toast at most once per selection: selectedWidget is cleared afterwards, so a
     * repeated broadcast returns early. On API 31 and up a missing widget id still counts as
     * success.
     */
    private void onPinResult(Context context, Intent intent) {
        Logger.log("AppWidgetPinning", "onReceive: %s", intent);

        // below API 31 a missing widget id means the widget was not added
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (appWidgetId == -1 && Build.VERSION.SDK_INT < 31) {
            return;
        }

        if (selectedWidget == null) {
            return;
        }

        Toast.makeText(
                activity,
                AppConfig.translate("The widget has been added to Home Screen"),
                Toast.LENGTH_SHORT).show();

        selectedWidget = null;
    }

    private class ControllerAddedListener implements EventListener {
        @Override
        public void onEvent(Object e) {
            Integer controllerId = (Integer) e;
            handleControllerAdded(controllerId);
        }

        /**
         * Unsubscribes before renaming, so only the first controller added after requestPin is
         * handled until another request subscribes again.
         */
        public void handleControllerAdded(Integer controllerId) {
            unregisterControllerListener();
            onControllerAdded(controllerId);
        }
    }

    /**
     * Forwards every received broadcast to the owning pinner's onPinResult; the owner is fixed at
     * construction.
     */
    public static class PinResultReceiver extends BroadcastReceiver {
        private final AppWidgetPinner owner;

        public PinResultReceiver(AppWidgetPinner owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context c, Intent i) {
            owner.onPinResult(c, i);
        }
    }

}
