package platform

import nativeapi.NativeImage
import nativeapi.NativeSpine

/**
 * The engine's native library: flag cloth simulation, image operations and the Spine runtime.
 */
interface NativeBridge {
    fun flagSimulate(scale: Float, point: FloatArray, pin1: FloatArray, pin2: FloatArray, velocity: FloatArray, force: FloatArray, flagPoint: FloatArray, index: IntArray)

    fun flagUpdateVertices(strain: Float, nz: Float, texture0: FloatArray, texture1: FloatArray, triangles: ShortArray)

    fun getImage(): NativeImage

    fun getSpine(): NativeSpine

    fun spine(): NativeSpine = getSpine()
}
