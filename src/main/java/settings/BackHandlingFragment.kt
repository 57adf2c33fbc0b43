package settings

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment

/**
 * A TV settings step that may handle back itself and may hide its guidance title.
 */
abstract class BackHandlingFragment : GuidedStepSupportFragment() {
    private var initialized = false

    /** True once onCreate has built the actions. */
    fun isInitialized(): Boolean = initialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialized = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isTitleVisible()) guidanceStylist.titleView?.visibility = View.GONE
    }

    open fun isTitleVisible(): Boolean = true

    /** True when the step handled back; false lets the activity go back. */
    open fun onBackPressed(): Boolean = false

    fun handleBackPressed(): Boolean = onBackPressed()
}
