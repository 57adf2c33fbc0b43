/*
 * Requests one result from the host controller's result source, logs it, and then finishes the
 * task.
 */
package app.landscape.crop

import core.Logger

class DummyTask: HostedTask() {
    override fun onStart() {
        host.controller().resultSource().request { result ->
            Logger.info("dummy result: $result")
            finish()
        }
    }

    override fun onStop() {
    }
}
