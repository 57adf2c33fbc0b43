/*
 * Hosts the landscape organizer fragment and turns the organizer view model's result into this
 * activity's result. The view model is bound either to a fragment the fragment manager already
 * holds, as after recreation, or to a new fragment once it signals creation. A result then writes
 * extras, maps the code and finishes the activity.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import landscape.organizer2.putResultExtras
import organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.EventListener
import nh.BaseSettingsActivity
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerActivity : BaseSettingsActivity(
    HostApp.getInstance().activityController,
    R.id.fragment_placeholder) {
    private var viewModel: LandscapeOrganizerViewModel? = null

    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        (supportFragmentManager.findFragmentById(R.id.fragment_placeholder))?.also { f->
            bindFragment(f)
        }
    }

    override fun createFragment(variant: Bundle?): LandscapeOrganizerFragment {
        return LandscapeOrganizerFragment().apply {
            // The fragment receives the launching intent's extras as its arguments.
            arguments = intent.extras
            onFragmentCreated.add(object : EventListener<Fragment?> {
                override fun onEvent(value: Fragment?) {
                    val f = value as Fragment
                    bindFragment(f)
                }
            })
        }
    }

    private fun bindFragment(f: Fragment) {
        // Obtained from the fragment's store through the shared factory, so binding again reuses
        // the fragment's instance.
        val vm = f.let {
            ViewModelProvider(it, ViewModelFactory.Companion.getInstance())
                .get(LandscapeOrganizerViewModel::class.java)
        }
        vm.setOnResult { result ->
            finishWithResult(result)
        }
        viewModel = vm;
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val resultIntent = Intent()
        result.putResultExtras(resultIntent)
        val resultCode = result.toResultCode()
        setResultAndFinish(resultCode, resultIntent)
    }

    protected fun setResultAndFinish(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    // Maps the organizer's result codes to activity result codes
    private fun LandscapeOrganizerResult.toResultCode(): Int {
        // Organizer code 10 becomes RESULT_OK (-1) and 11 becomes RESULT_CANCELED (0). Any other
        // value, such as 12, is passed through unchanged.
        var resultCode = resultCode
        when (resultCode) {
            10 -> {
                resultCode = RESULT_OK
            }
            11 -> {
                resultCode = RESULT_CANCELED
            }
            else -> {}
        }
        return resultCode
    }
}
