package platform

import nativeapi.NativeSpine
import nativeapi.StandInSpine
import rs.lib.android.RsAndroidNative

/**
 * Hands out the engine's native library. Where it can't be loaded (no rslibMp here, e.g. under
 * Robolectric) the Spine part is served by the plain Kotlin stand-in [StandInSpine]; the other
 * native calls still go to the library.
 */
object NativeRuntime {
    private val loaded: Boolean by lazy { RsAndroidNative.instance.loadLibrary() }

    private val standIn: NativeBridge = object : NativeBridge by RsAndroidNative.instance {
        override fun getSpine(): NativeSpine = StandInSpine
        override fun spine(): NativeSpine = StandInSpine
    }

    /** The engine's native library is loaded (false where the stand-ins serve). */
    @JvmStatic
    fun isLoaded(): Boolean = loaded

    @JvmStatic
    fun bridge(): NativeBridge = if (loaded) RsAndroidNative.instance else standIn
}
