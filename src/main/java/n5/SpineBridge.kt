package n5

import nativeapi.NativeSpine
import platform.NativeRuntime

/**
 * The Spine runtime the spine handles (skeletons, track entries, animation states) call into.
 */
class SpineBridge(val api: NativeSpine) {
    companion object {
        @JvmStatic
        val instance: SpineBridge by lazy { SpineBridge(NativeRuntime.bridge().spine()) }
    }
}
