package runtime

import platform.NativeRuntime

/** The engine's native runtime: whether its library is loaded and its native paths are turned on. */
class RuntimeInfo private constructor() {
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    companion object {
        @JvmField
        val instance = RuntimeInfo()

        @JvmStatic
        fun isActive(): Boolean = NativeRuntime.isLoaded()
    }
}
