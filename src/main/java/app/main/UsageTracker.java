/*
 * Sends usage analytics for the main screen. trackIntent reports where an external link came from
 * by reading the intent's referrer. onAppReady sends one snapshot of settings per launch:
 * geolocation, the home location's weather providers, the chosen landscape, sound and whether any
 * alarm is enabled. The host fragment is stored but not read by the shown methods.
 */
package app.main;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import analytics.Analytics;
import analytics.Crashlytics;

import alarm.AlarmRegistry;

import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

import app.util.Assertions;

public class UsageTracker {
    private final MainFragment host;

    public UsageTracker(MainFragment host)
    {
        this.host = host;
    }

    /**
     * Prefers the EXTRA_REFERRER Uri. Otherwise it parses EXTRA_REFERRER_NAME, and returns null
     * when neither extra is present or parsing fails.
     */
    private Uri getReferrerUri(Intent intent) {
		// get a tracking referrer
		  Uri referrerUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		  if(referrerUri != null) return referrerUri;

		  // fallback for referrer not passed directly
		  String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		  if(referrerName != null)
		  {
		      try {
				  return Uri.parse(referrerName);
			  }
			  catch (android.net.ParseException e)
			  {
				  return null;
			  }
		  }
		  return null;
    }

    /**
     * http and https referrers are logged as source web, and the Google search app as source
     * Google app. The app crawler, other packages and other schemes log nothing.
     */
    public void trackExternalLink(Intent intent) {
        Uri referrer = getReferrerUri(intent);
        if (referrer == null) return;

        String scheme = referrer.getScheme();
        if (scheme == null) return;

        if(scheme.equals("http") || scheme.equals("https")) {
            Map<String, String> params = new HashMap<>();
            params.put("source", "web");
            Analytics.logEvent("external_link_visit", params);
        }
        else if (scheme.equals("android-app"))
        {
            // A malformed android-app URI is recorded to Crashlytics along with the raw referrer
            // instead of propagating.
            try {
                AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(referrer);
                String packageName = appUri.getPackageName();
                if ("com.google.android.googlequicksearchbox".equals(packageName)) {
                    // This is Google.
                    Map<String, String> params = new HashMap<>();
                    params.put("source", "Google app");
                    Analytics.logEvent("external_link_visit", params);
                }
                else if ("com.google.appcrawler".equals(packageName))
                {
                    // Google app crawler
                }
            }
            catch(IllegalArgumentException | IllegalStateException e)
            {
                Crashlytics.log("url", referrer.toString());
                Crashlytics.recordException(e);
            }
        }
    }

    public void onResume()
    {

    }

    /** The host is ready: the settings snapshot of this launch is sent. */
    public void onAppReady() {
        trackSettings();
    }

    /** An intent the main screen was opened with: its referrer is tracked. */
    public void trackIntent(Intent intent) {
        trackExternalLink(intent);
    }

    public void dispose() {
    }

    /**
     * Each call sends a full set of events, so calling it twice sends duplicates.
     */
    public void trackSettings() {
        // collect data
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();

        boolean isGeoEnabled = locationManager.isGeoLocationEnabled();
        Map<String, String> params1 = new HashMap<>();
        params1.put("value", Boolean.toString(isGeoEnabled));
        Analytics.logEvent("geo_location", params1);


        String locationId = locationManager.resolveHomeId();

        // Provider, station and landscape-selected events are sent only when the home id resolves
        // to a known location.
        LocationInfo locationInfo = LocationInfoCollection.get(locationId);
        if (locationInfo != null) {
            String currentProviderId = locationManager.findSelectedProviderId(locationId, "current");
            Map<String, String> params = new HashMap<>();
            params.put("providerId", currentProviderId);
            Analytics.logEvent("current_provider", params);

            String forecastProviderId = locationManager.findSelectedProviderId(locationId, "forecast");
            Map<String, String> params2 = new HashMap<>();
            params2.put("providerId", forecastProviderId);
            Analytics.logEvent("forecast_provider", params2);

            if (locationInfo.getStationInfo() != null) {
                Analytics.logEvent("weather_station_selected", null);
            }

            // GeneralOptions part of analytics
            Map<String, String> params3 = new HashMap<>();
            boolean wasAnyLandscapeSelected = GeneralOptions.getWasAnyLandscapeSelected();
            params3.put("value", Boolean.toString(wasAnyLandscapeSelected));
            Analytics.logEvent("was_landscape_selected", params3);
        }

        // landscape chosen
        String landscapeId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");

        // A substring test, so any id that contains landscape. followed by the root domain counts
        // as own-domain.
        boolean ownDomainLandscape = landscapeId.contains("landscape." + YoModel.getRootDomain());
        // An index of -1 means the id is not one of the built-in landscapes.
        int landscapeIndex = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId);
        // custom landscapes are reported by category instead of their own id
        String reportedLandscapeId = landscapeId;
        boolean customLandscape = false;
        // Custom ids are anything other than a built-in id, #random or the empty string. They are
        // reported by category: the own-domain category when ownDomainLandscape holds, otherwise
        // picture. Built-in ids, #random and the empty string are reported unchanged.
        if (landscapeIndex == -1 && !"#random".equals(landscapeId) && !Assertions.isEqual(landscapeId, "")) {
            if (ownDomainLandscape) {
                reportedLandscapeId = "picture_examplecorp";
                customLandscape = true;
            } else {
                reportedLandscapeId = "picture";
                customLandscape = true;
            }
        }

        // Strictly greater than 30, so only users from their 31st session on send this. Own-domain
        // custom landscapes also send their raw location and landscape ids.
        if (GeneralSettings.getActivitySessionCount() > 30) {
            Map<String, String> params4 = new HashMap<>();
            params4.put("id", reportedLandscapeId);
            Analytics.logEvent("landscapes_30_launches", params4);
            if (customLandscape && ownDomainLandscape) {
                Map<String, String> params5 = new HashMap<>();
                params5.put("locationId", locationId);
                params5.put("landscapeId", landscapeId);
                Analytics.logEvent("examplecorp_landscapes_30_launches", params5);
            }
        }
        // Set on every call, whatever the session count.
        Analytics.setUserProperty("landscape", reportedLandscapeId);

        // sound activated
        float volume = SoundOptions.INSTANCE.getVolume();
        // Any volume above zero counts as on, and exactly 0 counts as off.
        boolean isSoundOn = volume > 0;
        Map<String, String> params6 = new HashMap<>();
        params6.put("on", Boolean.toString(isSoundOn));
        Analytics.logEvent("sound_on", params6);

        // alarm set
        boolean alarmOn = false;
        Map<String, AlarmRegistry.Alarm> alarms = AlarmRegistry.INSTANCE.getAlarms();
        // Stops at the first enabled alarm. An empty registry reports false.
        for (String key: alarms.keySet())
        {
            AlarmRegistry.Alarm alarm = alarms.get(key);
            // A key mapped to null throws NullPointerException here and ends the snapshot.
            Objects.requireNonNull(alarm);
            if (alarm.isEnabled())
            {
                alarmOn = true;
                break;
            }
        }
        Map<String, String> params7 = new HashMap<>();
        params7.put("enabled", Boolean.toString(alarmOn));
        Analytics.logEvent("alarm_clock_enabled", params7);
    }
}
