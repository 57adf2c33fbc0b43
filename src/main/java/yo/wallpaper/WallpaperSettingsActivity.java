/*
 * Hosts the wallpaper preference screen and applies a landscape picked in the landscape organizer
 * to the home location. The nested fragment fills its switches from WallpaperSettings through a
 * loading callback in onStart, and writes them back in onPause once they have been filled. Tapping
 * the landscape entry starts the organizer with request code 1. Its result returns through
 * onActivityResult to onLandscapeSelected, which either applies the id at once or, for a local
 * content: URI, first runs a LandscapeLoadTask behind a blocking progress dialog. A landscape
 * given by an http id has its manifest loaded so the summary can show its name.
 */
package yo.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Objects;

import n9.BasePreferenceFragment;

import nh.BaseSettingsActivity;

import rs.lib.mp.file.FileUtil;

import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.mp.model.StoreUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

import landscape.LandscapeLoadTask;

import config.AppConfig;

import app.support.IntentFactory;
import app.support.ScreenDensity;

import ui.WallpaperSettings;

import core.Logger;
import core.MainThread;

public class WallpaperSettingsActivity extends BaseSettingsActivity {
    /**
     * Non-null only while a content: landscape is loading; showProgressDialog and
     * hideProgressDialog keep at most one dialog open.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when a content: landscape load starts and cleared in onDestroy; the finish listener
     * reads the loaded landscape id from it.
     */
    private LandscapeLoadTask landscapeLoadTask;
    /**
     * Comes from the organizer's result extra; when true, setLocationLandscape puts the pick on
     * the geo-location and marks the home location with #global.
     */
    private boolean selectToGeoLocation;

    /**
     * One-shot listener: when the load finishes it unsubscribes itself and then applies the loaded
     * landscape id.
     */
    final rs.lib.mp.event.EventListener taskFinishListener = new rs.lib.mp.event.EventListener() {
        private void finishLandscapeSelection(String landscapeId) {
            dismissProgressDialog(WallpaperSettingsActivity.this);
            applyLandscapeToLocation(WallpaperSettingsActivity.this, landscapeId);
        }

        public void onLandscapeTaskFinished(rs.lib.mp.event.Event event) {
            // onDestroy clears the task field, so a finish that arrives after destruction does
            // nothing.
            if (getLandscapeLoadTask(WallpaperSettingsActivity.this) == null) {
                return;
            }
            // The listener removes itself first, so a repeated finish signal cannot apply the
            // landscape a second time.
            getLandscapeLoadTask(WallpaperSettingsActivity.this).onFinishSignal.remove(this);
            String landscapeId = getLandscapeLoadTask(WallpaperSettingsActivity.this).getLandscapeId();
            // Only a non-null id is applied. Posting to the main thread handler makes the dialog
            // dismissal and the location update run there.
            if (landscapeId != null) {
                MainThread.getInstance().getHandler().post(() -> finishLandscapeSelection(landscapeId));
            }
        }

        @Override
        public void onEvent(Object o) {
            onLandscapeTaskFinished((rs.lib.mp.event.Event) o);
        }
    };

    public WallpaperSettingsActivity() {
        super(HostApp.getInstance().sessionInfo, android.R.id.content);
    }

    /**
     * These static helpers give the anonymous listener access to the activity's private state and
     * methods.
     */
    static LandscapeLoadTask getLandscapeLoadTask(WallpaperSettingsActivity activity) {
        return activity.landscapeLoadTask;
    }

    static void dismissProgressDialog(WallpaperSettingsActivity activity) {
        activity.hideProgressDialog();
    }

    static void applyLandscapeToLocation(WallpaperSettingsActivity activity, String landscapeId) {
        activity.setLocationLandscape(landscapeId);
    }

    /**
     * Does nothing when no dialog is showing, so both onDestroy and the load's finish can call it.
     */
    private void hideProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.cancel();
        progressDialog = null;
    }

    /**
     * Resolves the picked id first. Only a resolved local content: URI takes the async path.
     * Anything else, including an id that resolves to null, is applied exactly as given, and then
     * the fragment re-reads its values.
     */
    private void onLandscapeSelected(String landscapeId) {
        String resolvedId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdOrNull(landscapeId);
        if (resolvedId != null && FileUtil.isLocalUri(resolvedId) && resolvedId.startsWith("content:")) {
            landscapeLoadTask = new LandscapeLoadTask(resolvedId);
            landscapeLoadTask.onFinishSignal.add(taskFinishListener);
            showProgressDialog();
            // The return skips the direct apply below; taskFinishListener applies the landscape
            // when the load ends.
            landscapeLoadTask.start();
            return;
        }
        setLocationLandscape(landscapeId);
        // Throws if the settings fragment is absent, instead of silently skipping the refresh.
        WallpaperPreferenceFragment fragment = (WallpaperPreferenceFragment) getSettingsFragment();
        Objects.requireNonNull(fragment);
        WallpaperPreferenceFragment.onManifestReady(fragment);
    }

    /**
     * Writes the landscape to the home location's city, resolved from the home id. It then applies
     * the location info before invalidating and applying the location manager.
     */
    private void setLocationLandscape(String landscapeId) {
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.get(locationManager.resolveCityIdOrNull(locationManager.resolveHomeId()));
        if (selectToGeoLocation) {
            // When geo-location is selected, the home location gets the #global marker and the
            // geo-location info holds the actual landscape id.
            GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
            info.setLandscapeId("#global");
            geoLocationInfo.setLandscape(landscapeId);
        } else {
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        locationManager.invalidate();
        locationManager.apply();
    }

    private void showProgressDialog() {
        // Reuses an existing dialog. The user cannot cancel it, so it stays open until
        // hideProgressDialog runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(AppConfig.translate("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps a load that ends after destruction from touching this activity; the
        // dialog is closed before the window goes away.
        if (landscapeLoadTask != null) {
            landscapeLoadTask.onFinishSignal.remove(taskFinishListener);
            landscapeLoadTask = null;
        }
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreateSettings(Bundle savedInstanceState) {
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(AppConfig.translate("Wallpaper"));
    }

    @Override
    protected WallpaperPreferenceFragment createSettingsFragment(Bundle savedInstanceState) {
        return new WallpaperPreferenceFragment();
    }

    /**
     * Ignores a null intent, with a warning, and any result other than RESULT_OK; the picked id
     * comes from the selectedLandscapeId extra.
     */
    public void onLandscapeOrganizerResult(int resultCode, Intent data) {
        if (data == null) {
            Logger.warning("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        selectToGeoLocation = data.getBooleanExtra("extra_select_to_geo_location", false);
        onLandscapeSelected(data.getStringExtra("selectedLandscapeId"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before the screen is built are dropped, and super is not called
        // either; Android delivers a result before onResume, so a built screen takes it.
        if (!this.isReady())
            return; //just return without super()
        // Request code 1 is the code openLandscapeOrganizer uses; results with any other code are
        // dropped here.
        if (requestCode != 1) {
            return;
        }
        onLandscapeOrganizerResult(resultCode, data);
    }

    /**
     * Lifecycle order: onCreatePreferences binds the titles after loading, onStart fills the
     * values after loading, and onPause writes the values back.
     */
    public static class WallpaperPreferenceFragment extends BasePreferenceFragment {
        /**
         * Non-null while a landscape manifest load is running. It stops a second load from
         * starting and is cancelled in onDestroyView.
         */
        private rs.lib.mp.task.Task manifestTask;
        private LandscapeSelection pendingSelection;
        /**
         * Guards onPause. If updatePreferenceValues returned early, the unfilled switches would
         * otherwise overwrite WallpaperSettings with whatever they held.
         */
        private boolean settingsApplied;
        /**
         * On finish, detaches itself and clears manifestTask so a later refresh can start a new
         * load; only a successful load triggers a refresh of the values.
         */
        private rs.lib.mp.event.EventListener manifestListener = new rs.lib.mp.event.EventListener() {
            public void onManifestFinished(rs.lib.mp.event.Event event) {
                // The task is captured before the field is nulled, so its success can still be
                // checked.
                rs.lib.mp.task.Task finishedTask = getManifestTask(WallpaperPreferenceFragment.this);
                getManifestTask(WallpaperPreferenceFragment.this).onFinishSignal.remove(getManifestListener(WallpaperPreferenceFragment.this));
                setManifestTask(WallpaperPreferenceFragment.this, null);
                if (!finishedTask.isSuccess()) {
                    return;
                }
                onManifestReady(WallpaperPreferenceFragment.this);
            }

            @Override
            public void onEvent(Object o) {
                onManifestFinished((rs.lib.mp.event.Event) o);
            }
        };

        private boolean inApp = false;

        /**
         * Static accessors let the anonymous listener reach the fragment's private fields; the
         * activity also calls onManifestReady after a direct landscape apply.
         */
        static rs.lib.mp.task.Task getManifestTask(WallpaperPreferenceFragment fragment) {
            return fragment.manifestTask;
        }

        static rs.lib.mp.event.EventListener getManifestListener(WallpaperPreferenceFragment fragment) {
            return fragment.manifestListener;
        }

        static void setManifestTask(WallpaperPreferenceFragment fragment, rs.lib.mp.task.Task task) {
            fragment.manifestTask = task;
        }

        static void onManifestReady(WallpaperPreferenceFragment fragment) {
            fragment.updatePreferenceValues();
        }

        /**
         * Copies each switch and the sound volume into WallpaperSettings, then commits them with
         * YoModel.options.apply(). full_screen is null-checked because bindPreferenceTitles can
         * remove it.
         */
        private void applyPreferencesToSettings() {
            SwitchPreferenceCompat enableAnimationsPreference = (SwitchPreferenceCompat) findPreference("enable_animations");
            WallpaperSettings.setAnimationsEnabled(enableAnimationsPreference.isChecked());
            SwitchPreferenceCompat parallaxEffectPreference = (SwitchPreferenceCompat) findPreference("parallax_effect");
            WallpaperSettings.parallax.setEnabled(parallaxEffectPreference.isChecked());
            WallpaperSettings.setDarkGlass(((SwitchPreferenceCompat) findPreference("darkGlass")).isChecked());
            WallpaperSettings.setDarkStatusBarBackground(((SwitchPreferenceCompat) findPreference("darkStatusBarBackground")).isChecked());
            WallpaperSettings.setCentered(((SwitchPreferenceCompat) findPreference("centered")).isChecked());
            WallpaperSettings.setFixPosition(((SwitchPreferenceCompat) findPreference("fix_position")).isChecked());
            SwitchPreferenceCompat fullScreenPreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreenPreference != null) {
                // Full screen is stored inverted, as windowed being disabled.
                WallpaperSettings.windowed.setEnabled(!fullScreenPreference.isChecked());
            }
            SwitchPreferenceCompat showWeatherPreference = (SwitchPreferenceCompat) findPreference("show_weather");
            WallpaperSettings.weather.setVisible(showWeatherPreference.isChecked());
            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            int volume = soundPreference.getVolume();
            // The 0 to 100 slider value becomes a fraction; for example, 75 gives 0.75.
            WallpaperSettings.sound.setVolume(((float) volume) / 100.0f);
            soundPreference.isSoundEnabled();
            YoModel.options.apply();
        }

        /**
         * Fills the switches from WallpaperSettings and sets the landscape summary to the manifest
         * name of the home location's landscape, loading the manifest first when the id is an http
         * URL.
         */
        private void updatePreferenceValues() {
            ((SwitchPreferenceCompat) findPreference("enable_animations")).setChecked(WallpaperSettings.isAnimationsEnabled());
            Preference landscapePreference = findPreference("landscape");
            // Without a resolvable home location it stops after the animations switch, so
            // settingsApplied stays unchanged.
            if (LocationInfoCollection.getOrNull(HostApp.getInstance().getModel().getLocationManager().resolveId("#home")) == null) {
                return;
            }
            String landscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId("#home");
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId);
            pendingSelection = new LandscapeSelection(landscapeId, false);
            String title = "";
            // A loaded manifest supplies a translated name; in every other case the summary is
            // left empty.
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                String name = landscapeInfo.getManifest().getName();
                if (name != null) {
                    title = AppConfig.translate(name);
                }
            } else if (landscapeId != null && (landscapeId.startsWith("http") || landscapeId.startsWith("https"))) {
                // While a manifest load is running, this returns before filling the rest; the
                // listener calls back here after a successful load.
                if (manifestTask != null) {
                    return;
                }
                // Starts the load and records it, so repeated refreshes do not start another one.
                rs.lib.mp.task.Task task = new LandscapeManifestLoadTask(landscapeId);
                task.onFinishSignal.add(manifestListener);
                manifestTask = task;
                task.start();
            }
            landscapePreference.setSummary(title);
            ((SwitchPreferenceCompat) findPreference("parallax_effect")).setChecked(WallpaperSettings.parallax.isEnabled());
            ((SwitchPreferenceCompat) findPreference("darkGlass")).setChecked(WallpaperSettings.isDarkGlass());
            ((SwitchPreferenceCompat) findPreference("darkStatusBarBackground")).setChecked(WallpaperSettings.isDarkStatusBarBackground());
            ((SwitchPreferenceCompat) findPreference("centered")).setChecked(WallpaperSettings.isCentered());
            ((SwitchPreferenceCompat) findPreference("fix_position")).setChecked(WallpaperSettings.isFixPosition());
            // full_screen is null-checked as in applyPreferencesToSettings. Below, the volume goes
            // back to the 0 to 100 scale by truncation; for example, 0.333 gives 33.
            SwitchPreferenceCompat fullScreenPreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreenPreference != null) {
                fullScreenPreference.setChecked(!WallpaperSettings.windowed.isEnabled());
            }
            ((SoundPreference) findPreference("sound")).setVolume((int) (WallpaperSettings.sound.getVolume() * 100.0f));
            ((SwitchPreferenceCompat) findPreference("show_weather")).setChecked(WallpaperSettings.weather.isVisible());
            // Marked only once every switch is filled, so onPause writes back loaded values.
            settingsApplied = true;
        }

        /**
         * Callback targets for the two startLoading calls; each one forwards to the real work.
         */
        private void initPreferenceTitles() {
            bindPreferenceTitles();
        }

        private void refreshPreferencesAsync() {
            refreshPreferenceValues();
        }

        /**
         * Translates titles and summaries, wires the click listeners and removes entries that do
         * not fit how the screen was launched.
         */
        private void bindPreferenceTitles() {
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference setAsWallpaperPreference = findPreference("set_as_wallpaper");
            setAsWallpaperPreference.setTitle(AppConfig.translate("Set As Wallpaper"));
            // set_as_wallpaper appears only when the screen is launched with the inApp extra. In
            // that case vote and about are hidden, and vote is also hidden when store linking is
            // avoided.
            if (!inApp)
                root.removePreference(setAsWallpaperPreference);

            Preference votePreference = findPreference("vote");
            votePreference.setTitle(AppConfig.translate("Vote!"));
            votePreference.setSummary(AppConfig.translate("Vote for YoWindow, thank you") + " :)");
            votePreference.setOnPreferenceClickListener(this);
            if (inApp || YoModel.getToAvoidStoreLinking()) {
                root.removePreference(votePreference);
            }

            Preference aboutPreference = findPreference("about");
            aboutPreference.setTitle(AppConfig.translate("About"));
            aboutPreference.setOnPreferenceClickListener(this);
            if (inApp) {
                root.removePreference(aboutPreference);
            }

            Preference landscapePreference = findPreference("landscape");
            landscapePreference.setTitle(AppConfig.translate("Landscape"));
            landscapePreference.setOnPreferenceClickListener(this);

            Preference enableAnimationPreference = findPreference("enable_animations");
            enableAnimationPreference.setTitle(AppConfig.translate("Enable animations"));
            enableAnimationPreference.setSummary(AppConfig.translate("No animation - almost no battery power consumed."));
            enableAnimationPreference.setOnPreferenceClickListener(this);

            Preference parallaxPreference = findPreference("parallax_effect");
            parallaxPreference.setTitle(AppConfig.translate("Parallax effect"));
            parallaxPreference.setSummary(AppConfig.translate("An illusion of 3D space when you tilt the device"));

            Preference darkGlassPreference = findPreference("darkGlass");
            darkGlassPreference.setTitle(AppConfig.translate("Dark glass"));
            darkGlassPreference.setSummary(AppConfig.translate("App icons are easy to see"));

            Preference darkStatusBarBackgroundPreference = findPreference("darkStatusBarBackground");
            darkStatusBarBackgroundPreference.setTitle(AppConfig.translate("Dark background under Status Bar"));

            Preference centeredPreference = findPreference("centered");
            centeredPreference.setTitle(AppConfig.translate("Centered"));

            Preference fixPositionPreference = findPreference("fix_position");
            fixPositionPreference.setTitle(AppConfig.translate("Fix position"));

            Preference fullScreenPreference = findPreference("full_screen");
            fullScreenPreference.setTitle(AppConfig.translate("Full Screen"));
            // When getScale returns -1, the full_screen entry is removed; this is why the other
            // methods null-check it.
            if (ScreenDensity.getScale() == -1)
                root.removePreference(fullScreenPreference);

            Preference soundCategoryPreference = findPreference("sound_category");
            // sound_category may be absent, so it is null-checked.
            if (soundCategoryPreference != null)
                soundCategoryPreference.setTitle(AppConfig.translate("Sound"));

            Preference showWeatherPreference = findPreference("show_weather");
            showWeatherPreference.setTitle(AppConfig.translate("Show weather"));
        }

        private void refreshPreferenceValues() {
            updatePreferenceValues();
        }

        /**
         * Opens the landscape picker for the home location, limited to this app's package; request
         * code 1 routes the result back through the activity's onActivityResult.
         */
        private void openLandscapeOrganizer() {
            Intent intent = IntentFactory.createPickLandscapeIntent(HostApp.getInstance().getModel().getLocationManager().resolveId("#home"));
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("openEnabled", true);

            getActivity().startActivityForResult(intent, 1);

        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferences(R.xml.wallpaper_settings);
            // inApp must be read before bindPreferenceTitles runs, because it decides which
            // entries are removed; title binding is deferred through HostApp.startLoading.
            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            WallpaperPreferenceFragment fragment = this;
            HostApp.getInstance().startLoading(() -> fragment.initPreferenceTitles());
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String preferenceKey = preference.getKey();
            if ("vote".equalsIgnoreCase(preferenceKey)) {
                // Tries the store's rate page first. If no activity can open it, a fixed store URL
                // is tried, and a second failure is only logged.
                String url = StoreUtil.getProductRatePageUrl();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent secondIntent = new Intent("android.intent.action.VIEW");
                    secondIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dexample_free"));
                    try {
                        startActivity(secondIntent);
                    } catch (ActivityNotFoundException ignored) {
                        Logger.error(e);
                    }
                }
            } else if ("about".equalsIgnoreCase(preferenceKey)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | 67108864);
                startActivity(intent);
            } else if ("landscape".equalsIgnoreCase(preferenceKey)) {
                openLandscapeOrganizer();
            }
            // Not chained to the else-ifs above: it sets a result code on the activity and closes
            // it.
            if ("set_as_wallpaper".equalsIgnoreCase(preferenceKey)) {
                getActivity().setResult(7);
                getActivity().finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyView() {
            // A pending manifest load is cancelled when the view is torn down.
            rs.lib.mp.task.Task manifestTask = this.manifestTask;
            if (manifestTask != null) {
                manifestTask.cancel();
            }
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            // Writes back on every pause once the values have been filled.
            if (settingsApplied)
                applyPreferencesToSettings();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // set_as_wallpaper may have been removed in bindPreferenceTitles, so its listener is
            // attached only if the entry is found.
            Preference preference = (Preference) findPreference("set_as_wallpaper");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onStart() {
            Logger.info("WallpaperSettingsActivity.onStart()");
            super.onStart();
            WallpaperPreferenceFragment fragment = this;
            // Each start re-reads the values after loading, so the switches reflect the current
            // settings whenever the screen returns.
            HostApp.getInstance().startLoading(() -> fragment.refreshPreferencesAsync());
        }

        /**
         * Pairs a landscape id with a flag for whether it applies to the geo-location.
         */
        private static class LandscapeSelection {
            public String landscapeId;
            public boolean useGeoLocation;

            public LandscapeSelection(String landscapeId, boolean useGeoLocation) {
                this.landscapeId = landscapeId;
                this.useGeoLocation = useGeoLocation;
            }
        }
    }
}
