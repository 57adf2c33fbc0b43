/*
 * Shows the current weather and forecast provider rows, each described by the label of its
 * resolved provider, and opens the matching provider screen on a click. While started, it listens
 * to WeatherManager change events, so the descriptions follow changes made elsewhere. The listener
 * is added in onStart and removed in onStop. The main settings menu also uses getProviderLabel for
 * its weather summary.
 */
package settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.util.Assertions;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;
import config.AppConfig;
import core.DebugFlags;

public class WeatherProviderFragment extends BackHandlingFragment {
	/**
	 * A null id means no provider was chosen and is shown as the translated "Default"; any other
	 * id gets its provider name.
	 */
	public static String getProviderLabel(String providerId) {
		if (Assertions.areEqual(providerId, null)) return AppConfig.translate("Default");
		String name = WeatherManager.getProviderName(providerId);

		return name;
	}
	
	/**
	 * Held in a field so that onStop removes the same instance that onStart added.
	 */
	private final EventListener providerChangeListener = event -> WeatherProviderFragment.this.onProviderChanged((Event)event);

	private void onProviderChanged(Event event) {
		refreshProviderNames();
	}

	private void openCurrentProviderScreen() {
	    DebugFlags debugFlags = DebugFlags.INSTANCE;
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherFragment());
	}
	
	private void openForecastProviderScreen() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new ForecastProviderFragment());
	}
	
	private void refreshProviderNames() {
		List list = getActions();
		// Only rows with ids 1 and 2 get a provider; any other row is skipped.
		for (int i = 0; i < list.size(); i++) {
			GuidedAction action = (GuidedAction) list.get(i);
			String providerId = null;
			if (action.getId() == 1) {
				providerId = WeatherManager.resolveProviderId("current");
			}
			else if (action.getId() == 2) {
				providerId =WeatherManager.resolveProviderId("forecast");
			}
			else continue;
			
			String name = getProviderLabel(providerId);
			action.setDescription(name);
		}
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		
		// Rows 1 and 2 push a sub-screen without calling the base handler; only other ids reach
		// it.
		switch (id) {
			case 1:
				openCurrentProviderScreen();
				break;
			case 2:
				openForecastProviderScreen();
				break;
			default:
				super.onGuidedActionClicked(action);
				break;
		}
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
        // Descriptions start empty and are filled by refreshProviderNames in onStart.
        list.add(new GuidedAction.Builder(getActivity())
        		.id(1)
        		.title(AppConfig.translate("Current weather"))
        		.description("")
        		.build());
        list.add(new GuidedAction.Builder(getActivity())
        		.id(2)
        		.title(AppConfig.translate("Weather forecast"))
        		.description("")
        		.build());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isInitialized()) return;

		refreshProviderNames();

		WeatherManager.onChange.add(providerChangeListener);
	}
	
	@Override
	public void onStop() {
		// onStart adds no listener when the rows were not built, so there is nothing to remove
		// here.
		if (!isInitialized()) {
			super.onStop();
			return;
		}
		
		WeatherManager.onChange.remove(providerChangeListener);
		super.onStop();
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = AppConfig.translate("Weather");
		return new GuidanceStylist.Guidance(
				title, null,
				getString(R.string.app_name),
				ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
			);
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

}
