/*
 * Shows the unit system row, then one row per unit aspect described by its current unit, and opens
 * a detail screen for the tapped row. Aspect rows are built in the order of UnitAspects.ids with
 * ids from uids. onGuidedActionClicked maps those ids back to aspect names, so both orders must
 * agree. Detail screens edit the shared unit systems; onStart refreshes every description on
 * return, and onStop saves the custom system and applies the options.
 */
package settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitAspects;
import units.UnitLabels;
import units.UnitManager;
import units.UnitSystem;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import core.DebugFlags;
import config.AppConfig;

@SuppressLint("NewApi")
public class UnitsFragment extends BackHandlingFragment {
	/**
	 * Action ids of the aspect rows, in the order of the aspect list.
	 */
	private static final int[] uids = {
		2, 3, 4, 5, 6, 7
	};
	
	private GuidedAction unitSystemAction;
	private boolean detailOpened = false;

	/**
	 * Passes the aspect id under the key that AspectOptionsFragment reads in onCreateActions.
	 */
	private void openUnitDetail(String id) {

	    DebugFlags debugFlags = DebugFlags.INSTANCE;
		detailOpened = true;
		Bundle args = new Bundle();
		args.putString(AspectOptionsFragment.aspectKey, id);
		AspectOptionsFragment fragment = new AspectOptionsFragment();
		fragment.setArguments(args);
		GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
	}

	/**
	 * Saves the custom system whichever system is selected, then invalidates and applies the
	 * options in that order.
	 */
	private void saveUnits() {
		UnitManager.getSystem("custom").save();
		YoModel.options.invalidate();
		YoModel.options.apply();
	}
	
	private void refreshUnitSummaries(UnitSystem editor) {
		List list = getActions();
        for (int i = 0; i < UnitAspects.ids.length; i++) {
        	String aspectId = UnitAspects.ids[i];
        	String value = null;
        	if ("pressureLevel".equals(aspectId)) {
        		String option = editor.getPressureLevel();
        		// Any pressure level other than "sea" is shown as location level.
        		value = AppConfig.translate("sea".equals(option) ? "Sea level" : "Location level");
        	}
        	else {
        		String option = editor.getUnit(aspectId);	
        		value = AppConfig.translate(UnitLabels.getName(option));
        	}
        	// the first row is the unit system
        	GuidedAction action = (GuidedAction) list.get(i + 1);
        	action.setDescription(value);
        }
	}
	
	private String getUnitSystemSummary() {
		return UnitManager.getCurrentSystemName();
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int) action.getId();

		// Id 1 is the unit system row. Ids 2 to 7 follow uids in order, so id 5 opens the pressure
		// level screen.
		switch (id) {
			case 1:
				GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitSystemFragment());
				break;
			case 2:
				openUnitDetail("temperature");
				break;
			case 3:
				openUnitDetail("wind_speed");
				break;
			case 4:
				openUnitDetail("pressure");
				break;
			case 5:
				openUnitDetail("pressureLevel");
				break;
			case 6:
				openUnitDetail("distance");
				break;
			case 7:
				openUnitDetail("rain_rate");
				break;
		}

		super.onGuidedActionClicked(action);

	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
        String title = AppConfig.translate("Unit system:");
        // take the part of the title before the colon
        int colon = title.lastIndexOf(":");
        if (colon != -1) title = title.substring(0, colon);
        title = title.trim();
        String unitSystemName = getUnitSystemSummary();
		unitSystemAction = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(AppConfig.translate(title))
				.description(unitSystemName)
				.build();
        list.add(unitSystemAction);

		UnitSystem editor = UnitManager.getCurrentSystem();
        for (int i = 0; i < UnitAspects.ids.length; i++) {
        	// uids is indexed by aspect position, so it needs at least as many entries as
        	// UnitAspects.ids.
        	int uid = uids[i];
        	String titleId = UnitAspects.titles[i];
        	String titleValue = titleId;
        	String aspectId = UnitAspects.ids[i];
        	String value = null;
        	if ("pressureLevel".equals(aspectId)) {
        		String option = editor.getPressureLevel();
        		value = AppConfig.translate("sea".equals(option) ? "Sea level" : "Location level");
        	}
        	else {
        		String option = editor.getUnit(aspectId);	
        		value = AppConfig.translate(UnitLabels.getName(option));
        	}
        	
			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id(uid)
					.title(AppConfig.translate(titleValue))
					.description(value)
					.build();
			
			list.add(action);
		}
		
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Without built rows, the row fields and the action list are not ready to update.
		if (!isInitialized()) return;

		String unitSystemName = getUnitSystemSummary();
		unitSystemAction.setDescription(unitSystemName);

		UnitSystem editor = UnitManager.getCurrentSystem();
		refreshUnitSummaries(editor);

	}
	
	@Override
	public void onStop() {
		if (!isInitialized()) {
			super.onStop();
			return;
		}
		saveUnits();
		
		super.onStop();
	}

	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = AppConfig.translate("Units");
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
