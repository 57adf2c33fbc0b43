package scene

/**
 * The small button of the nano monitor (styled as "NanoMonitor"): it shows the monitored value as
 * its label.
 */
open class MonitorButton : Button2() {
    init {
        name = "NanoMonitor"
    }
}
