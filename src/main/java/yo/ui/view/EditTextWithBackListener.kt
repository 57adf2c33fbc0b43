package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that tells its listener when the back key is released while the soft keyboard is
 * up (the key that hides the keyboard); a listener returning true consumes the key.
 */
class EditTextWithBackListener : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface OnEditTextImeBackListener {
        fun onEditTextImeBack(ctrl: EditTextWithBackListener?, text: String?): Boolean
    }

    private var imeBackListener: OnEditTextImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnEditTextImeBackListener?) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val listener = imeBackListener
        if (listener != null && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
            listener.onEditTextImeBack(this, text?.toString())) return true
        return super.onKeyPreIme(keyCode, event)
    }
}
