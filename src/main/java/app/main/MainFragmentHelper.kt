/*
 * Main fragment lifecycle and resize hooks whose bodies are all empty, so calls have no effect.
 */
package app.main

class MainFragmentHelper(private val myFragment: MainFragment) {

    fun onStart() {
    }

    fun onResize(width: Int, height: Int) {
    }

    fun onVisibilityChanged(isVisible: Boolean) {
    }

    fun onStop() {
    }
}
