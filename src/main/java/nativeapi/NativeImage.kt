/*
 * Declares native image operations on raw pixel byte arrays; the calls that return nothing can
 * only give their results back through the arrays they are passed, while loadFromMemory and resize
 * return an array or null.
 */
package nativeapi

/**
 * Native image operations on raw pixel byte arrays.
 */
interface NativeImage {
    fun blend(dstAlpha: ByteArray, srcAlpha: ByteArray, pos: IntArray, destWidth: Int)
    fun copyChannel(dst: ByteArray, src: ByteArray, bytesPerPixel: Int, dstOffset: Int, srcOffset: Int)
    fun gaussianBlur(data: ByteArray, size: IntArray, bytesPerPix: Int, radius: Int)
    fun getBasicInfo(bytes: ByteArray, arrayOfInt: IntArray): Boolean
    fun invert(data: ByteArray)
    fun loadFromMemory(bytes: ByteArray, resultType: Int, data: IntArray): ByteArray?
    fun resize(data: ByteArray, size: IntArray, bytesPerPixel: Int, newWidth: Int, newHeight: Int, antialias: Boolean): ByteArray?
    fun setTransparentColor(bytes: ByteArray, bytesPerPixel: Int, color: Long)
}
