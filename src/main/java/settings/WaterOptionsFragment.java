/*
 * Shows On and Off as a single-choice pair for showing water in photo landscapes. The row checked
 * at creation follows the current option, and a click writes the new value straight into the
 * general options.
 */
package settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import yo.lib.mp.model.options.GeneralOptions;
import config.AppConfig;

@SuppressLint("NewApi")
public class WaterOptionsFragment extends BackHandlingFragment {
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Row id 0 is On, so any other id turns water off.
		boolean onIsChecked = 0 == (int) action.getId();
		GeneralOptions options = GeneralOptions.INSTANCE;
		options.setToShowWaterInPhotoLandscapes(onIsChecked);
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		GeneralOptions options = GeneralOptions.INSTANCE;
		boolean onChecked = options.getToShowWaterInPhotoLandscapes();
		GuidedAction on = new GuidedAction.Builder()
				.id(0)
				.title(AppConfig.translate("On"))
				.checkSetId(1)
				.build();
		// Exactly one of the two rows starts checked, because off takes the opposite of this
		// value.
		on.setChecked(onChecked);
		list.add(on);
		GuidedAction off = new GuidedAction.Builder()
				.id(1)
				.title(AppConfig.translate("Off"))
				.checkSetId(1)
				.build();
		off.setChecked(!onChecked);
		list.add(off);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(
				AppConfig.translate("Water"), null,
				null,
				null
		);
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

}
