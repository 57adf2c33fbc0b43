/*
 * Runnable that refreshes the main fragment after a load, skipped once the fragment is disposed.
 */
package app.main

import core.Runnable

class RefreshAfterLoad internal constructor(val mainFragment: MainFragment) : Runnable {
    override fun run() {
        if (mainFragment.isDisposed()) return
        mainFragment.refreshAfterLoad()
    }
}
