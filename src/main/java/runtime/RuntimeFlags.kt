/*
 * Global switches for tracing, assertions and weather, kept as plain static fields.
 */
package runtime

object RuntimeFlags {
    @JvmField
    var traceTasks = false

    @JvmField
    var traceEvents = false

    @JvmField
    var assertionsEnabled = true

    @JvmField
    var weatherDisabled = false
}
