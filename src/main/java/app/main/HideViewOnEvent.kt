/*
 * Hides the given view as GONE on any event, so it also stops taking layout space.
 */
package app.main

import android.view.View
import rs.lib.mp.event.EventListener

class HideViewOnEvent internal constructor(val myView: View) : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        myView.setVisibility(View.GONE)
    }
}
