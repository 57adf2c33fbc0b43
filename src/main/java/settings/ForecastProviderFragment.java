/*
 * Lists forecast providers for the selected location as a single-choice list and stores the chosen
 * one when the screen stops. onCreateActions builds the rows from the provider catalog and keeps
 * that list, so a row's action id indexes it. A click turns the row's id into selectedProviderId,
 * with the default row kept as null. onStop writes the provider only when the selection differs
 * from the one checked at creation, then applies the location settings.
 */
package settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import core.DebugFlags;

import weatherlist.DebugActions;
import weatherlist.IntPair;
import weatherlist.ProviderCatalog;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;
import config.AppConfig;

public class ForecastProviderFragment extends BackHandlingFragment {
	private IntPair providerSettings;
	private List providers;
	private String selectedProviderId;
	private String initialProviderId;

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
	    DebugFlags debugFlags = DebugFlags.INSTANCE;
		// Both "default" and the empty id mean the default provider and are kept as null, which
		// onStop writes back as "default".
		String id = ((DebugActions)providers.get((int)action.getId())).id;
		selectedProviderId = "default".equals(id) || "".equals(id) ? null : id;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		providerSettings = new IntPair();
		providerSettings.init();
		// Whether the location is in the USA decides which provider list is offered.
		List options = ProviderCatalog.getProviders(providerSettings.getLocation().isUsa());
		// This local shadows the field. The field and initialProviderId are set only for a row
		// whose id matches, so with no match both stay null.
		String selectedProviderId = WeatherManager.getProviderId("forecast");
		if (selectedProviderId == null) {
			selectedProviderId = "default";
		}
		for (int i = 0; i < options.size(); i++) {
			DebugActions item = (DebugActions) options.get(i);
			CharSequence description = item.description;
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(item.title)
				.checkSetId(1)
				.description(description == null ? "" : description.toString())
				.build();
			if (item.id.equals(selectedProviderId)) {
				this.selectedProviderId = selectedProviderId;
				initialProviderId = selectedProviderId;
				action.setChecked(true);
			}
			list.add(action);
		}
		providers = options;
	}

	@Override
	public void onStop() {
		// Without built rows there is no provider list or selection to save.
		if (!isInitialized()) {
			super.onStop();
			return;
		}
		if (initialProviderId != selectedProviderId) {
			String id = selectedProviderId == null ? "default" : selectedProviderId;
			WeatherManager.setProviderId("forecast", id);
			providerSettings.apply();
		}
		super.onStop();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = AppConfig.translate("Weather forecast");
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
