package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A spinner with a line of text under it, shown over the screen while work goes on. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
        textView.gravity = Gravity.CENTER
        addView(textView)
    }

    fun setText(text: String) {
        textView.text = text
    }
}
