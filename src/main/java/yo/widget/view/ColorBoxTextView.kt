/*
 * Draws a filled square in boxColor to the right of the text. The init block widens the right
 * padding by one and a half boxes so the text stays clear of it. onDraw puts the box a quarter box
 * in from the right edge, centred vertically. The box is 24 dp, so 48 px at density 2. setBoxColor
 * invalidates the view so the new colour gets drawn.
 */
package yo.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A label with a colour box drawn at its end (the widget theme editor's colour choices). */
class ColorBoxTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val boxSize = (24 * resources.displayMetrics.density).toInt()

    var boxColor = 0
        private set

    init {
        setPadding(paddingLeft, paddingTop, paddingRight + boxSize * 3 / 2, paddingBottom)
    }

    fun setBoxColor(color: Int) {
        boxColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = boxColor
        val right = (width - boxSize / 4).toFloat()
        val top = ((height - boxSize) / 2).toFloat()
        canvas.drawRect(right - boxSize, top, right, top + boxSize, paint)
    }
}
