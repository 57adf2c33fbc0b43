/*
 * Offers volume levels from 0% to 100% in steps of 10 as a single-choice list. A click stores the
 * level at once and applies the options.
 */
package settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.SoundOptions;
import config.AppConfig;

@SuppressLint("NewApi")
public class SoundVolumeFragment extends BackHandlingFragment {

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// The row id counts tenths of full volume, so row 7 stores 0.7.
		float value = (float) ((int)action.getId()) / 10;
		SoundOptions.INSTANCE.setVolume(value);
		YoModel.options.apply();
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List list, Bundle savedInstanceState) {
		// The volume is scaled to percent, to a tenth (a row's 0.3f gives 30.000002), so it can be compared with the row values 0 to 100.
		float value = Math.round(1000 * SoundOptions.INSTANCE.getVolume()) / 10f;
		for (int i = 0; i < 11; i++) {
			float itemValue = 10 * i;
			int index = (int) Math.floor(itemValue);
			GuidedAction action = new GuidedAction.Builder()
				.id(i)
				.title(String.valueOf(index) + "%")
				.checkSetId(1)
				.build();
			int delta = 10;
			// A row is checked when the stored percent lies within 10 of it. A stored 30 checks
			// only the 30% row, while 35 checks both the 30% and 40% rows.
			if (Math.abs(value - itemValue) < delta) action.setChecked(true);
			list.add(action);
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

		return new GuidanceStylist.Guidance(
			AppConfig.translate("Sound"), null,
			null,
			ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp)
		);
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

}
