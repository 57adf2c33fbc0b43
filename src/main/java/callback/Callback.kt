/*
 * A single-method interface that receives one value of type T.
 */
package callback

fun interface Callback<T> {
    fun call(value: T)
}
