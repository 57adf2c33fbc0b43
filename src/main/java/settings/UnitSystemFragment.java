/*
 * Lets the user choose a predefined unit system from a fixed list, where each row's action id
 * indexes unitSystemValues. onCreateActions and onStart both check the row of the current system
 * and load its id into selectedUnitSystem, and a click replaces that id. onStop selects the held
 * system and applies the options, even when nothing was clicked.
 */
package settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitManager;
import units.UnitSystem;

import java.util.Arrays;
import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import config.AppConfig;

@SuppressLint("NewApi")
public class UnitSystemFragment extends BackHandlingFragment {
	/**
	 * Row order and action ids follow this array; row titles come from each system's translated
	 * name.
	 */
	private static final String[] unitSystemValues = {
			"us", "metric", "uk",
			"finland", "russia"
	};
	private String selectedUnitSystem;

	private void saveUnitSystem() {
		UnitManager.selectSystem(selectedUnitSystem);
		YoModel.options.apply();
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int) action.getId();
		selectedUnitSystem = unitSystemValues[index];
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		UnitSystem editor = UnitManager.getCurrentSystem();
		selectedUnitSystem = editor.getId();

		for (int i = 0; i < unitSystemValues.length; i++) {
			String optionValue = unitSystemValues[i];
			UnitSystem optionEditor =  UnitManager.getSystem(optionValue);
			String localizedOption = AppConfig.translate(optionEditor.getName());
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(localizedOption)
				.checkSetId(1)
				.build();
			if (optionValue.equals(selectedUnitSystem)) {
				action.setChecked(true);
			}
			list.add(action);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		UnitSystem editor = UnitManager.getCurrentSystem();
		String unitSystem = editor.getId();
		int optionIndex = Arrays.asList(unitSystemValues).indexOf(unitSystem);
		// fall back to the first unit system
		if (optionIndex == -1) optionIndex = 0;
        GuidedAction action = ((GuidedAction)getActions().get(optionIndex));
        action.setChecked(true);
		// Resetting here means a stop after returning to this screen reselects the current system
		// rather than an earlier pick.
		selectedUnitSystem = unitSystem;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveUnitSystem();
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Cuts the text from the last colon and trims it, so "Unit system:" becomes "Unit system",
        // which is then translated again.
        String title = AppConfig.translate("Unit system:");
        int colon = title.lastIndexOf(":");
        if (colon != -1) title = title.substring(0, colon);
        title = title.trim();
		return new GuidanceStylist.Guidance(
			AppConfig.translate(title), null,
			null,
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp)
		);
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

}
