/*
 * Builds implicit intents identified by action strings and leaves resolution to whichever activity
 * declares matching filters. The full-version offer also carries a screen-size category, chosen
 * from the large_screen boolean resource, and passes its three arguments as extras.
 */
package app.support

import android.content.Context
import android.content.Intent
import yo.app.R.bool as BoolResources

object IntentFactory {
    @JvmStatic
    fun createFullVersionOfferIntent(
        context: Context,
        pageIndex: Int,
        saleMode: Boolean,
        reminder: Boolean,
    ): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // The category lets different activities handle large and normal screens for the same
        // action.
        if (context.resources.getBoolean(BoolResources.large_screen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun createPickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        // The id is stored under the key resolvedLocationId, so a receiver has to read that key.
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
