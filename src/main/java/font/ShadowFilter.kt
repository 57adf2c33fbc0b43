/*
 * Holds a font name and integer size; equality is by instance.
 */
package font

class ShadowFilter(val fontName: String, @get:JvmName("sizeValue") val size: Int) {
    fun getSize(): Int = size

    fun getFontSize(): Int = size

    companion object {
    }



}
