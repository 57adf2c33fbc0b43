/*
 * Explains why a permission group is requested, using the group name read from the launching
 * intent's permission group extra. doCreate sets up the toolbar with up navigation and the title,
 * and then fills two text views only for the location group. Any other group leaves both texts
 * null, and both views are then hidden.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import nh.BaseSettingsActivity
import config.AppConfig
import ui.ViewUtils
import widgets.Ids
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Activity shown when the system asks to display a rationale explaining why a permission is requested.
 * For the location group it describes what the app does with the location in the background.
 */
class LocationPermissionRationaleActivity : BaseSettingsActivity(YoModel.buildAsyncAccess()) {
    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity)
        val toolbar: Toolbar = findViewById<View>(Ids.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Tapping the toolbar's navigation icon goes back through navigateBack.
        toolbar.setNavigationOnClickListener(View.OnClickListener { view ->
            onNavigationClick(
                view
            )
        })
        val actionBar: ActionBar? = getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(AppConfig.localize("YoWindow"))
        // If the extra is missing, setup stops here and the two text views keep whatever the
        // layout defines.
        val permissionGroup: String = getIntent().getStringExtra(Intent.EXTRA_PERMISSION_GROUP_NAME)
            ?: return
        bindPermissionRationale(permissionGroup)
    }

    private fun onNavigationClick(view: View?) {
        navigateBack()
    }

    private fun getTitleView(): TextView {
        return findViewById<View>(R.id.text1) as TextView
    }

    private fun getMessageView(): TextView {
        return findViewById<View>(R.id.text2) as TextView
    }

    private fun bindPermissionRationale(permissionGroupName: String) {
        // Both stay null for every group except location, and the visibility calls below then hide
        // both views.
        var title: String? = null
        var message: String? = null
        if (permissionGroupName == Manifest.permission_group.LOCATION) {
            title = AppConfig.localize("Get accurate weather forecast right for your location.")
            message = AppConfig.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        }
        getTitleView().setText(title)
        getMessageView().setText(message)
        // Each view is shown only when its text is non-null and non-empty, so a non-location group
        // leaves an empty screen under the toolbar.
        ViewUtils.setVisible(getTitleView(), !title.isNullOrEmpty())
        ViewUtils.setVisible(getMessageView(), !message.isNullOrEmpty())
    }
}
