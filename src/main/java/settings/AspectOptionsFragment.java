/*
 * Shows one unit aspect's choices as a single-choice list and writes the chosen value into the
 * custom unit system. The aspect id comes from the fragment arguments under aspectKey.
 * onCreateActions reads it, builds the option array and checks the current value; each row's
 * action id is its index into that array. onStart re-checks the current value and clears the
 * change flag, a click records the chosen value, and onStop saves it only when a click happened in
 * between.
 */
package settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.AspectUnits;
import units.UnitAspects;
import units.UnitLabels;
import units.UnitManager;
import units.UnitSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import config.AppConfig;

/**
 * Lets the user pick the unit of one aspect, such as wind speed,
 * or the pressure level ("sea" or "location").
 */
public class AspectOptionsFragment extends BackHandlingFragment {
	/**
	 * The opener must put the aspect id in the arguments bundle under this key before adding the
	 * fragment, since onCreateActions reads it from there.
	 */
	public static String aspectKey = "aspectId";
	private static final String[] aspectOptionValues = {"us", "metric", "uk", "finland", "russia"};

	/**
	 * Set by a click and cleared in onStart, so coming back to this screen without clicking a row
	 * saves nothing.
	 */
	private boolean optionChanged = false;
	
	private String aspectId;
    private String selectedOption;
	private String[] optionValues;
    
	/**
	 * Writes to the custom system rather than to the current one, then makes custom the selected
	 * system, so picking any single unit switches the app to custom. pressureLevel goes through
	 * its own setter instead of setUnit.
	 */
	private void saveSelectedOption() {
		if (!optionChanged) return;
		UnitSystem editor = UnitManager.getSystem("custom");
		if ("pressureLevel".equals(aspectId)) {
			editor.setPressureLevel(selectedOption);
		} else {
			editor.setUnit(aspectId, selectedOption);			
		}
		editor.save();
		UnitManager.selectSystem("custom");
		YoModel.options.apply();
	}
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// onCreateActions set each id to the row index, so clicking row 2 picks optionValues[2].
		int index = (int) action.getId();
		selectedOption = optionValues[index];
		optionChanged = true;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		Bundle arguments = this.getArguments();
		aspectId = arguments.getString(aspectKey);

		UnitSystem editor = UnitManager.getCurrentSystem();
		List<String> options = null;
		if ("pressureLevel".equals(aspectId)) {
			selectedOption = editor.getPressureLevel();
			options = Arrays.asList("sea", "location");
		}
		else {
			selectedOption = editor.getUnit(aspectId);
			// Row order follows the key order of the units map returned for this aspect.
			options = new ArrayList<String>(AspectUnits.getUnits(aspectId).keySet());
		}
		optionValues = new String[options.size()];
		options.toArray(optionValues);
		for (int i = 0; i < optionValues.length; i++) {

			String optionValue = optionValues[i];
			String localizedOption = null;
			if ("pressureLevel".equals(aspectId)) {
				// Only "sea" maps to the sea-level label; every other value is shown as location
				// level.
				localizedOption = AppConfig.translate("sea".equals(optionValue) ? "Sea level" : "Location level");
			}
			else {
				localizedOption = UnitLabels.getLocalizedName(optionValue);
			}
			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(i)
				.title(localizedOption)
				.checkSetId(1)
				.build();

			if (optionValue.equals(selectedOption)) {
				action.setChecked(true);
			}
			
			list.add(action);
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A stop caused only by showing the screen again, with no click, must not save.
		optionChanged = false;
		UnitSystem editor = UnitManager.getCurrentSystem();
		if ("pressureLevel".equals(aspectId)) {
		selectedOption = editor.getPressureLevel();
		}
		else {
			selectedOption = editor.getUnit(aspectId);			
		}
		// The index found here equals the action id, because both come from positions in
		// optionValues.
		List options = Arrays.asList(optionValues);
		int optionIndex = options.indexOf(selectedOption);
		// fall back to the first option
		if (optionIndex == -1) optionIndex = 0;
        GuidedAction action = ((GuidedAction)getActions().get(optionIndex));
        action.setChecked(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		saveSelectedOption();
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = UnitAspects.getTitle(aspectId);
		return new GuidanceStylist.Guidance(
			AppConfig.translate(title), null,
			getString(R.string.app_name),
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp)
		);
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

}
