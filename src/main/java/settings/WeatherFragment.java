/*
 * Leanback screen for choosing the current-weather provider, with one checkable row per available
 * provider that fills in with its latest temperature and icon as weather loads. onCreateActions
 * builds the rows and records the stored provider. onStart starts one parallel load per provider,
 * and each load's finish event rebuilds its row through refreshRow. A click only records the pick,
 * which is written through WeatherManager on back press (after up to two yes/no dialogs, one about
 * the forecast provider and one about the location manager's own choice), or on stop if it still
 * differs from the start. The ids "default", "" and null all mean the default provider throughout.
 */
package settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import icons.IconConstants;
import geometry.SunriseSunset;
import config.AppConfig;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import search.ListSearch;
import time.TimeUtils;
import core.DebugFlags;
import weatherlist.CurrentWeatherProviderList;
import weatherlist.LocationManager;
import weatherlist.ProviderItem;
import weatherlist.RowInfo;
import widget.icons.WidgetIcons;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

public class WeatherFragment extends BackHandlingFragment {
   /**
    * ProviderItem list from onCreateActions; index i matches both action id i and action position
    * i.
    */
   private List providers;
   private LocationManager locationManager;
   /**
    * Created on first use by getSunriseSunset and reused after that; isDayTime moves its time on
    * each call.
    */
   private SunriseSunset sunriseSunset;
   private WeatherIconPicker iconPicker;
   /**
    * Computed once in onCreateActions for the creation moment and used for every row's icon.
    */
   private boolean daytime;
   /**
    * Row of the current pick; showProviderDialog reads its provider name from here.
    */
   private int selectedIndex;
   /**
    * Provider id stored when the screen opened, or "default" when none was stored; it is compared
    * with selectedProviderId to decide whether anything must be saved.
    */
   private String originalProviderId;
   /**
    * Current pick: it starts as the stored id, and onActionClicked replaces it, using null for the
    * default row.
    */
   private String selectedProviderId;
   /**
    * Parent of the per-provider loads while they run; while it is non-null a second loadProviders
    * does nothing, and onStop cancels it.
    */
   private CompositeTask loadTask;
   /**
    * Set in onStop so that load callbacks arriving later are ignored; onStart clears it.
    */
   private boolean stopped;
   /**
    * Cleared when the forecast dialog is cancelled, so later back presses skip that question.
    */
   private boolean canAskForecast = true;
   /**
    * Set when the forecast offer is accepted; it makes applyProvider(true) also clear the forecast
    * selection.
    */
   private boolean forecastRequested;
   /**
    * When the whole composite load ends, this listener unhooks itself and drops loadTask, so a
    * later onStart can start loading again.
    */
   private EventListener finishListener = new EventListener() {
      public void onFinished(Event e) {
         if (WeatherFragment.this.finishListener == null) {
            return;
         } else if (WeatherFragment.this.loadTask == null) {
            return;
         } else {
            WeatherFragment.this.loadTask.onFinishSignal.remove(WeatherFragment.this.finishListener);
            WeatherFragment.this.loadTask = null;
         }
      }

      @Override
      public void onEvent(Object value) {
         this.onFinished((Event)value);
      }
   };
   private EventListener loadListener = new EventListener() {
      // Runs when one provider's load ends. After onStop it does nothing; otherwise it unhooks
      // from that task and rebuilds the row for the provider the request named.
      public void onLoadFinished(Event e) {
         if (WeatherFragment.this.isStopped()) {
            return;
         } else {
            WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
            task.onFinishSignal.remove(this);
            final WeatherRequest request = task.getRequest();
            int index = ListSearch.findIndex(WeatherFragment.this.providers, new ListSearch.Condition() {
               @Override
               protected boolean matches() {
                  // A request made for the default row carries a null provider id, so null is
                  // matched to the row whose id is "default".
                  return (request.getProviderId() == null) ? "default".equals(((ProviderItem)this.item).providerId) : ((ProviderItem)this.item).providerId.equals(request.getProviderId());
               }
            });
            WeatherFragment.this.refreshRow(index);
         }
      }

      @Override
      public void onEvent(Object value) {
         this.onLoadFinished((Event)value);
      }
   };

   /**
    * Sets the shared SunriseSunset to the given moment and takes the sun's position for the
    * location's earth coordinates; the result compares that elevation with zero.
    */
   public boolean isDayTime(long moment, LocationInfo location) {
      SunriseSunset sunriseSunset = this.getSunriseSunset();
      sunriseSunset.setTime(moment);
      SunriseSunset.Position pos = sunriseSunset.getPosition(location.getEarthPosition());
      return pos.elevation < 0.0D;
   }

   public SunriseSunset getSunriseSunset() {
      if (this.sunriseSunset == null) {
         this.sunriseSunset = new SunriseSunset();
      }

      return this.sunriseSunset;
   }

   @Override
   public void onActionClicked(GuidedAction action) {
      DebugFlags debugFlags = DebugFlags.INSTANCE;
      // Action ids are the row positions set when the rows were built, so the id indexes providers
      // directly.
      int position = (int)action.getId();
      ProviderItem providerItem = (ProviderItem)this.providers.get(position);
      String providerId = providerItem.providerId;
      // The default row is kept as null, the same way loadProviders and refreshRow build their
      // requests for it.
      if ("default".equals(providerId) || "".equals(providerId)) {
         providerId = null;
      }

      this.selectedProviderId = providerId;
      this.selectedIndex = position;
      // Only the pick is recorded here; nothing is written until a back press or onStop.
      super.onActionClicked(action);
   }

   /**
    * With clearIfExists, this first drops the location manager's current selection, and its
    * forecast selection too once the forecast offer was accepted. It then stores the pick
    * globally, with null stored as "default".
    */
   private void applyProvider(boolean clearIfExists) {
      String providerId = this.selectedProviderId;
      if (clearIfExists) {
         this.locationManager.clearSelection("current");
         if (this.forecastRequested) {
            this.locationManager.clearSelection("forecast");
         }
      }

      WeatherManager.setProviderId("current", providerId == null ? "default" : providerId);
   }

   private boolean checkProvider() {
      // If the location manager already holds a choice, the user is asked first. That dialog's
      // buttons apply the pick and finish the screen, so false tells the caller to wait for them.
      String providerId = this.locationManager.getSelectedProvider("current");
      if (providerId != null) {
         this.showProviderDialog();
         return false;
      } else {
         this.applyProvider(false);
         return true;
      }
   }

   @Override
   public void onCreateActions(List actions, Bundle savedInstanceState) {
      // A new LocationManager is made and initialized each time the rows are built; every later
      // step reads its location.
      this.locationManager = new LocationManager();
      this.locationManager.init();
      this.iconPicker = new WeatherIconPicker();
      long time = TimeUtils.getCurrentTime();
      LocationInfo locationInfo = this.locationManager.getLocation();
      // Fails right away with a NullPointerException when there is no location, since both the
      // day/night check and every request need one.
      Objects.requireNonNull(locationInfo);
      // Day or night is fixed here and not checked again, so icons keep this choice while the
      // screen stays open.
      this.daytime = this.isDayTime(time, locationInfo);
      List providerList = CurrentWeatherProviderList.getAvailableProviders();
      // A null stored id is read as "default", the id of the default row.
      String providerIdState = WeatherManager.getProviderId("current");
      if (providerIdState == null) {
         providerIdState = "default";
      }
      // A stored id that no row lists stays the one to compare with, so a pick of another is saved.
      this.originalProviderId = providerIdState;
      this.selectedProviderId = providerIdState;

      for(int i = 0; i < providerList.size(); ++i) {
         ProviderItem item = (ProviderItem)providerList.get(i);
         // Example: name "A" with description "B" gives the title "A ( B )"; without a description
         // the title is just "A".
         String suffix = item.description == null ? "" : " ( " + item.description.toString() + " )";
         String title = item.name + suffix;
         // checkSetId(1) puts all rows in one check set, so only one stays checked; the
         // description starts empty and later holds the temperature.
         GuidedAction.Builder builder = (new GuidedAction.Builder(this.getActivity())).id((long)i).title(title).checkSetId(1).description("");
         GuidedAction action = builder.build();
         // A stored id of "default" matches the default row here, because a null stored id was
         // already turned into "default" above.
         if (item.providerId.equals(providerIdState)) {
            this.originalProviderId = providerIdState;
            this.selectedProviderId = providerIdState;
            this.selectedIndex = i;
            action.setChecked(true);
         }

         // The progress drawable stands in until refreshRow sets a weather icon.
         action.setIcon(ContextCompat.getDrawable(this.requireActivity(), R.drawable.progress_drawable));
         actions.add(action);
      }

      this.providers = providerList;
   }

   @Override
   public void onStart() {
      super.onStart();
      // Nothing loads before the fragment is ready; stopped is cleared before loading so the
      // finish callbacks are not dropped.
      if (!this.isReady()) {
      } else {
         this.stopped = false;
         this.loadProviders();
      }
   }

   private void loadProviders() {
      // A load still running from an earlier start is left to finish rather than restarted.
      if (this.loadTask != null) {
      } else {
         this.loadTask = new CompositeTask();
         HostApp host = HostApp.getInstance();
         host.getModel().ensureLoaded();

         for(int i = 0; i < this.providers.size(); ++i) {
            ProviderItem item = (ProviderItem)this.providers.get(i);
            String locationId = this.locationManager.getLocation().getId();
            String providerId = item.providerId;
            if ("default".equals(providerId) || "".equals(providerId)) {
               providerId = null;
            }

            // Built the same way as in refreshRow (location, "current", provider id or null), so
            // both look up the cache with equal fields.
            WeatherRequest weatherRequest = new WeatherRequest(locationId, "current", providerId);
            weatherRequest.clientItem = "tvCurrentProviders";
            WeatherCache cache = WeatherManager.getCache();
            WeatherCacheRecord outCacheRecord = cache.getRecord(weatherRequest, false);
            // A record already marked as updated fills the row at once, before this provider's
            // load finishes.
            if (outCacheRecord != null && outCacheRecord.isUpdated()) {
               this.refreshRow(i);
            }

            WeatherLoadTask loadTask = new WeatherLoadTask(weatherRequest);
            loadTask.onFinishSignal.add(this.loadListener);
            // The children run in parallel and each reports through loadListener when it ends, so
            // rows fill in one by one.
            this.loadTask.add(loadTask, true, "parallel");
         }

         // finishListener is hooked to the composite, not to the children, so it runs when the
         // whole load ends.
         this.loadTask.onFinishSignal.add(this.finishListener);
         this.loadTask.start();
      }
   }

   /**
    * Rebuilds the row at position from the cache. A loaded record gives temperature text and a
    * picked weather icon; otherwise the row gets an empty description and
    * IconConstants.CURRENT_WEATHER_ICON as its icon id.
    */
   private void refreshRow(int position) {
      HostApp host = HostApp.getInstance();
      host.getModel().ensureLoaded();
      ProviderItem item = (ProviderItem)this.providers.get(position);
      // Only the title is taken from the old action; everything else is rebuilt.
      GuidedAction action = (GuidedAction)this.getActions().get(position);
      String temperatureText = "";
      int nativeIconOffset = IconConstants.CURRENT_WEATHER_ICON;
      RowInfo info = new RowInfo();
      int iconSize = WidgetIcons.instance.getIconSize();
      WeatherCache weatherCache = WeatherManager.getCache();
      LocationInfo location = this.locationManager.getLocation();
      String providerId = item.providerId;
      if ("default".equals(providerId) || "".equals(providerId)) {
         providerId = null;
      }

      WeatherRequest weatherRequest = new WeatherRequest(location.getId(), "current", providerId);
      WeatherCacheRecord outCacheRecord = weatherCache.getRecord(weatherRequest, false);
      // Only a record whose weather is loaded is read; it is cast to CurrentWeatherRecord because
      // the request asked for current weather.
      if (outCacheRecord != null && outCacheRecord.isWeatherLoaded) {
         MomentWeather weather = ((CurrentWeatherRecord)outCacheRecord).weather;
         info.temperature = WeatherUtil.formatTemperature(weather, false, false);
         nativeIconOffset = this.iconPicker.pickNativeIconOffset(weather, this.daytime);
         nativeIconOffset += iconSize;
         temperatureText = WeatherUtil.formatTemperature(weather, true, false);
      }

      // The list is copied, the new action is swapped in at the same index, and the copy goes to
      // setActions, because the row is a fresh object and not an edit of the one shown.
      List newList = new ArrayList(this.getActions());
      GuidedAction.Builder builder = (new GuidedAction.Builder(this.getActivity())).id((long)position).title(action.getTitle()).checkSetId(1).description(temperatureText);
      GuidedAction newAction = builder.build();
      if (nativeIconOffset > 0) {
         // mutate keeps the tint and alpha on this copy only, apart from other users of the same
         // drawable; -1 is opaque white and 204 is 80% of 255.
         Drawable icon = ContextCompat.getDrawable(this.getActivity(), nativeIconOffset).mutate();
         icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
         icon.setAlpha(204);
         newAction.setIcon(icon);
      }

      // "default" and a null selection are the same row.
      if (isSameProvider(item.providerId, this.selectedProviderId)) {
         newAction.setChecked(true);
      }

      newList.set(position, newAction);
      this.setActions(newList);
   }

   /**
    * Yes: clear the location manager's selections, store the pick, then close the screen.
    */
   private void onConfirmProvider(DialogInterface dialog, int which) {
      this.applyProvider(true);
      this.finishFragment();
   }

   /**
    * No: store the pick but keep the location manager's selections, then close the screen.
    */
   private void onDeclineProvider(DialogInterface dialog, int which) {
      this.applyProvider(false);
      this.finishFragment();
   }

   private void showProviderDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      // The message names the provider at selectedIndex and the current location.
      String message = AppConfig.formatLocalizedString("Do you want to use \"{0}\" for \"{1}\"?", ((ProviderItem)this.providers.get(this.selectedIndex)).name, this.locationManager.getCurrentLocation().getName());
      builder.setMessage((CharSequence)message);
      DialogInterface.OnClickListener listener = (dialog, which) -> {
         this.onConfirmProvider(dialog, which);
      };
      builder.setPositiveButton((CharSequence)AppConfig.getLocalizedString("Yes"), listener);
      listener = (dialog, which) -> {
         this.onDeclineProvider(dialog, which);
      };
      builder.setNegativeButton((CharSequence)AppConfig.getLocalizedString("No"), listener);
      AlertDialog dialog = builder.create();
      // Focuses the positive (Yes) button once the dialog shows, so it has focus first.
      dialog.setOnShowListener((DialogInterface.OnShowListener)(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface shownDialog) {
            dialog.getButton(-1).requestFocus();
         }
      }));
      dialog.show();
   }

   /**
    * Accepting sets the forecast provider to the fixed id that shouldAskForecast checks, then goes
    * on to the provider check; the screen closes here only if no second dialog was needed.
    */
   private void onConfirmForecast(DialogInterface dialog, int which) {
      this.forecastRequested = true;
      WeatherManager.setProviderId("forecast", "foreca");
      if (this.checkProvider()) {
         this.finishFragment();
      }

   }

   /**
    * Declining leaves the forecast provider as it is but still runs the provider check.
    */
   private void onDeclineForecast(DialogInterface dialog, int which) {
      if (this.checkProvider()) {
         this.finishFragment();
      }

   }

   private void showForecastDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage((CharSequence)AppConfig.formatLocalizedString("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
      DialogInterface.OnClickListener listener = (dialog, which) -> {
         this.onConfirmForecast(dialog, which);
      };
      builder.setPositiveButton((CharSequence)AppConfig.getLocalizedString("Yes"), listener);
      listener = (dialog, which) -> {
         this.onDeclineForecast(dialog, which);
      };
      builder.setNegativeButton((CharSequence)AppConfig.getLocalizedString("No"), listener);
      // Cancelling, for example with the back key on the dialog, applies nothing and only stops
      // the question from being asked again.
      builder.setOnCancelListener((dialog) -> {
         this.onForecastCancel(dialog);
      });
      AlertDialog dialog = builder.create();
      dialog.setOnShowListener((DialogInterface.OnShowListener)(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface shownDialog) {
            dialog.getButton(-1).requestFocus();
         }
      }));
      dialog.show();
   }

   /**
    * True only when the question was not cancelled before, the pick is one of two specific ids,
    * and the forecast provider is not already set to the first of them.
    */
   private boolean shouldAskForecast() {
      if (!this.canAskForecast) {
         return false;
      } else {
         return ("foreca".equals(this.selectedProviderId) || "foreca-nowcasting".equals(this.selectedProviderId)) && !"foreca".equals(WeatherManager.getProviderId("forecast"));
      }
   }

   private void onForecastCancel(DialogInterface dialog) {
      this.canAskForecast = false;
   }

   /**
    * Compares provider ids, treating "default", "" and null as the same.
    */
   private static boolean isSameProvider(String a, String b) {
      String first = ("default".equals(a) || "".equals(a)) ? null : a;
      String second = ("default".equals(b) || "".equals(b)) ? null : b;
      // Example: ("default", null) and ("", "default") both give true, while two different
      // non-default ids give false.
      return Objects.equals(first, second);
   }

   private boolean isStopped() {
      return this.stopped;
   }

   @Override
   public void onStop() {
      // Before the fragment is ready nothing was loaded or picked, so only the parent's stop runs.
      if (!this.isReady()) {
         super.onStop();
      } else {
         // Saves the selection on stop if it differs from the start.
         if (!isSameProvider(this.originalProviderId, this.selectedProviderId)) {
            // The default row is stored as "default", and the location manager is saved
            // afterwards.
            String id = this.selectedProviderId;
            WeatherManager.setProviderId("current", id == null ? "default" : id);
            this.locationManager.save();
         }

         // Cancels any loads still running; stopped then makes any late loadListener call return
         // early.
         if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
         }

         this.stopped = true;
         super.onStop();
      }
   }

   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      // The guidance shows the localized title, no description, the app name as breadcrumb, and a
      // 48dp settings icon.
      String title = AppConfig.getLocalizedString("Current weather");
      return new GuidanceStylist.Guidance(title, (String)null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp));
   }

   @Override
   public boolean onBackPressed() {
      // Compared by value, with "default" and null counted as the same provider.
      if (!isSameProvider(this.originalProviderId, this.selectedProviderId)) {
         // The forecast question comes first, and its answer then runs checkProvider, so back is
         // consumed while a dialog is up.
         if (this.shouldAskForecast()) {
            this.showForecastDialog();
            return true;
         }

         // false means the provider dialog is now showing; true means the pick is stored and the
         // back press can go on.
         if (!this.checkProvider()) {
            return true;
         }
      }

      // Reached when nothing changed, or when the pick was stored with no dialog.
      return false;
   }
}
