/*
 * Builds a preference row that shows a message and a button, and forwards button taps to
 * onButtonClick. The texts live in fields, so values set before binding are applied when
 * onBindViewHolder runs. Binding also caches the views, so later setter calls update them
 * directly.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference : Preference {
    private var messageView: TextView? = null
    private var buttonView: TextView? = null

    @JvmField
    var onButtonClick: (() -> Unit)? = null

    /**
     * These placeholders are shown until setMessage or setButtonText is called.
     */
    private var messageText: CharSequence = "[Text]"
    private var buttonText: CharSequence = "[Button]"

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet? = null): super(context, attrs, 0)

    /**
     * Before the first bind only the field changes, and after binding the cached view is updated
     * too.
     */
    fun setButtonText(value: CharSequence) {
        buttonText = value
        buttonView?.text = value
    }

    fun setMessage(value: CharSequence) {
        messageText = value
        messageView?.text = value
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view: View = holder.itemView
        val messageView = view.findViewById<TextView>(R.id.text)
        messageView.text = messageText
        this.messageView = messageView
        val buttonView = view.findViewById<TextView>(R.id.button)
        buttonView.text = buttonText
        // The lambda reads onButtonClick at tap time, so a handler assigned after binding still
        // takes effect.
        buttonView.setOnClickListener { onButtonClick?.invoke() }
        this.buttonView = buttonView
        // The row itself is made non-clickable, so only the button responds.
        view.isClickable = false
    }
}
