/*
 * Shows a StationsMapFragment in a screen whose action bar is hidden. doCreate sets the layout and
 * hides the bar if there is one. createFragment gives the new fragment the launching intent's
 * extras as its arguments.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import nh.BaseSettingsActivity;

import yh.IntPair;
import yh.NetworkStatus;

import yo.lib.mp.model.YoModel;

import zh.StationsMapFragment;

public final class StationsMapActivity extends BaseSettingsActivity {

	public StationsMapActivity() {
		super(YoModel.buildAsyncAccess(), IntPair.fragmentContainer);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setContentView(NetworkStatus.stationsMapLayout);
		ActionBar actionBar = getSupportActionBar();
		boolean shouldShowBack = actionBar != null;
		if (shouldShowBack) {
			actionBar.hide();
		}
	}

	@Override
	protected StationsMapFragment createFragment(Bundle savedInstanceState) {
		StationsMapFragment f = new StationsMapFragment();
		f.setArguments(getIntent().getExtras());
		return f;
	}
}
