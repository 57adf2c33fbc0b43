/*
 * Builds the intent that starts the system's speech input in free-form language mode; the caller
 * launches it and reads the recognized text.
 */
package rsandroid

import android.content.Intent
import android.speech.RecognizerIntent

object SpeechRecognition {
    /** The system's speech input; the result carries RecognizerIntent.EXTRA_RESULTS. */
    @JvmStatic
    fun createIntent(): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        return intent
    }
}
