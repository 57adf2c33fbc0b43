package settings

import android.os.Bundle
import android.view.View
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction

/**
 * A TV settings step that may handle back itself and may hide its guidance title.
 */
abstract class BackHandlingFragment : GuidedStepSupportFragment() {
    private var initialized = false

    /** True once onCreate has built the actions. */
    fun isInitialized(): Boolean = initialized

    /** The same as isInitialized(). */
    fun isReady(): Boolean = initialized

    /** Every action click comes here (after the subclass's own handling in onGuidedActionClicked). */
    override fun onGuidedActionClicked(action: GuidedAction) = onActionClicked(action)

    open fun onActionClicked(action: GuidedAction) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialized = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isTitleVisible()) guidanceStylist.titleView?.visibility = View.GONE
    }

    open fun isTitleVisible(): Boolean = true

    /** Closes this step, back to the one before it. */
    fun finishFragment() {
        parentFragmentManager.popBackStack()
    }

    /** True when the step handled back; false lets the activity go back. */
    open fun onBackPressed(): Boolean = false

    fun handleBackPressed(): Boolean = onBackPressed()
}
