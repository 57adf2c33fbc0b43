/*
 * Hosts a test layout whose finish button pops the parent fragment's child back stack. Each time
 * the view is destroyed, the callback receives the fixed string "apple".
 */
package app.testui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import yo.app.R
import yo.app.R.id as IdResources

class TestFragment(private val callback: (String) -> Unit): Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.test_fragment, container, false)
        view.findViewById<Button>(IdResources.finish_button).setOnClickListener(::onFinishClicked)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view destruction, not only after the finish button is pressed.
        callback("apple")
    }

    private fun onFinishClicked(view: View) {
        (parentFragment?.childFragmentManager)?.popBackStack()

    }
}
