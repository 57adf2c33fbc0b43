/*
 * Builds the top settings menu of the TV app and sends each row to its sub-screen or action.
 * onCreateActions adds rows in a fixed order. The daydream row appears only when daydream is
 * available, and the water row only when the selected location's landscape defines water.
 * Sub-screens are pushed on the parent fragment manager, and on return onStart refreshes each
 * row's summary from the shared unit, weather, sound and water options.
 */
package settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitManager;

import core.DebugFlags;
import debug.ErrorFormatter;
import core.Logger;
import platform.IntentUtil;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.lib.mp.model.weather.WeatherManager;
import config.AppConfig;

@SuppressLint("NewApi")
public class SettingsMainFragment extends BackHandlingFragment {
	/**
	 * Action ids matched in onGuidedActionClicked; the daydream row uses the literal id 1 instead
	 * of a constant.
	 */
	private static final long actionIdUnusualOptions = 4;
	private static final long actionIdUnits = 2;
	private static final long actionIdSound = 3;
	private static final long actionIdWeather = 5;
	private static final long WaterOptionsActionId = 9;
	private static final long AboutActionId = 7;
	private static final long SendReportActionId = 8;
	/**
	 * Row references are kept so onStart can rewrite their descriptions after a sub-screen changes
	 * a setting.
	 */
	private GuidedAction unitsAction;
	private GuidedAction soundAction;
	private GuidedAction daydreamAction;

	private GuidedAction weatherAction;

	private GuidedAction waterAction;
	private GuidedAction aboutAction;
	private GuidedAction reportAction;
	
	private void doNothing() {
	}

	/**
	 * Result code 5 is set before finish so the calling activity can read it; the thanks toast
	 * follows.
	 */
	private void finishWithThanks() {
		getActivity().setResult(5);
		getActivity().finish();
		Toast.makeText(getActivity(), AppConfig.translate("Thank you!"), Toast.LENGTH_SHORT).show();
	}

	private void openSoundScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new SoundVolumeFragment());
	}

	private void openUnitsScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitsFragment());
	}

	private void openWaterScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WaterOptionsFragment());
	}

	private void openWeatherScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherProviderFragment());
	}

	private String getVolumeText() {
		// The 0 to 1 volume becomes a whole percent by truncation, so 0.756 shows as 75%.
		return (int)(100 * SoundOptions.INSTANCE.getVolume()) + "%";
	}

	private String getWeatherSummary() {
		String currentProviderId = WeatherManager.resolveProviderId("current");
		String forecastProviderId = WeatherManager.resolveProviderId("forecast");
		// Joins the current and forecast provider labels as "current / forecast"; a null resolved
		// id shows as the translated "Default".
		return WeatherProviderFragment.getProviderLabel(currentProviderId) + " / " + WeatherProviderFragment.getProviderLabel(forecastProviderId);
	}

	private String getUnitsSummary() {
		return UnitManager.getCurrentSystemName();
	}

	private void openAboutScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new AboutFragment());
	}

	/**
	 * Opens the system TV settings screen for daydream, addressed by explicit package and class
	 * name.
	 */
	private void openDaydreamSettings() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
			IntentUtil.onActivityStarted(getActivity(), intent);
		} catch (ActivityNotFoundException e) {
			DebugFlags.log("TV Daydream activity not found");
			Toast.makeText(getActivity(), AppConfig.translate("Error"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugFlags.logError("TV Daydream activity crashed", e + ", trace...\n" + ErrorFormatter.formatStackTrace(e));
			GuidedStepSupportFragment.add(getParentFragmentManager(), new DaydreamFragment());
		}
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

	private void showLocations() {
		Logger.log("onLocations()");
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Each branch runs its action, and then the click still reaches the base class handler.
		long actionId = action.getId();

		if (actionId == 1) {
			openDaydreamSettings();
		} else if (actionId == actionIdUnits) {
			openUnitsScreen();
		} else if (actionId == actionIdSound) {
			openSoundScreen();
		} else if (actionId == actionIdUnusualOptions) {
			showLocations();
		} else if (actionId == actionIdWeather) {
			openWeatherScreen();
		} else if (actionId == 6) {
			doNothing();
		} else if (actionId == SendReportActionId) {
			finishWithThanks();
		} else if (actionId == AboutActionId) {
			openAboutScreen();
		} else if (actionId == WaterOptionsActionId) {
			openWaterScreen();
		}
		super.onGuidedActionClicked(action);

	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		if (YoModel.isDaydreamAvailable()) {
			daydreamAction = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(AppConfig.translate("Daydream"))
				.description(AppConfig.translate("Set As Daydream"))
				.build();
			list.add(daydreamAction);
		}

		// water
		LocationManager locationManager = YoModel.INSTANCE.getLocationManager();
		// The water row depends on the landscape resolved for the selected location. An unknown
		// landscape id, or a landscape without a manifest, hides the row.
		String landscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationManager.getSelectedId());
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId);
		if (landscapeInfo != null && landscapeInfo.hasManifest && landscapeInfo.getManifest().getDefaultView().getWater() != null) {
			// The description shows, as translated On or Off, whether water is shown in photo
			// landscapes.
			String apartFromHome = AppConfig.translate(GeneralOptions.INSTANCE.getToShowWaterInPhotoLandscapes() ? "On" : "Off");
			waterAction = new GuidedAction.Builder(getActivity())
				.id(WaterOptionsActionId)
				.title(AppConfig.translate("Water"))
				.description(apartFromHome)
				.build();
			list.add(waterAction);
		}

		String unitSystemName = getUnitsSummary();
		unitsAction = new GuidedAction.Builder(getActivity())
				.id(actionIdUnits)
				.title(AppConfig.translate("Units"))
				.description(unitSystemName)
				.build();
		list.add(unitsAction);

		String weatherSummary = getWeatherSummary();
		weatherAction = new GuidedAction.Builder(getActivity())
			.id(actionIdWeather)
			.title(AppConfig.translate("Weather"))
			.description(weatherSummary)
			.build();
		list.add(weatherAction);

		String volume = this.getVolumeText();
		soundAction = new GuidedAction.Builder(getActivity())
				.id(actionIdSound)
				.title(AppConfig.translate("Sound"))
				.description(volume)
				.build();
		list.add(soundAction);

		aboutAction = new GuidedAction.Builder(getActivity())
				.id(AboutActionId)
				.title(AppConfig.translate("About"))
				.build();
		list.add(aboutAction);

		reportAction = new GuidedAction.Builder(getActivity())
				.id(SendReportActionId)
				.title(AppConfig.translate("Send report"))
				.build();
		list.add(reportAction);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Before onCreateActions has run, the row fields are unset, so nothing is refreshed.
		if (!isInitialized()) {
			return;
		}
		// The units row is built whenever the actions exist, so it is updated without a null
		// check.
		unitsAction.setDescription(getUnitsSummary());
		if (weatherAction != null) weatherAction.setDescription(getWeatherSummary());
		if (soundAction != null) soundAction.setDescription(getVolumeText());
		// Rebuilt here so that a change made in the water screen shows on return.
		if (waterAction != null) waterAction.setDescription(AppConfig.translate(GeneralOptions.INSTANCE.getToShowWaterInPhotoLandscapes() ? "On" : "Off"));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = AppConfig.translate("Options");
		// an untranslated title falls back to "Settings"
		if (title.equals("Options")) title = "Settings";
		return new GuidanceStylist.Guidance(
			title, null,
			getString(R.string.app_name),
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
		);
	}
}
