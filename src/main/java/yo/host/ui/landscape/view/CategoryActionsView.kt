/*
 * Displays one catalog category as a row of action buttons, a "Restore..." button that calls
 * onFind and an "Add..." button that calls onAdd on the bound CategoryCallback. The content is
 * inflated when the view is constructed. bind() must run before anything that reads item, because
 * the button state comes from the item's canFind and canAdd flags. reset() re-inflates the layout,
 * which drops the texts and listeners that bind() set. Detaching from the window clears the
 * callback and dismiss hook.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import app.resources.IconConstants
import catalog.CategoryItem
import m9.CategoryCallback
import config.AppConfig
import thumb.IconResources
import thumb.LayoutIds
import yo.app.R.id as ViewIds
import ui.ViewUtils

class CategoryActionsView @kotlin.jvm.JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var item: CategoryItem
    private var callback: CategoryCallback? = null
    @JvmField
    var onDismiss: (() -> Unit)? = null
    private var categoryIndex = -1

    init {
        inflateContent()
    }

    private fun inflateContent() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
    }

    /**
     * Each access runs findViewById again, so after reset() these getters return the newly
     * inflated buttons.
     */
    private val find: MaterialButton
        get() = findViewById(ViewIds.find)

    private val add: MaterialButton
        get() = findViewById(ViewIds.add)

    /**
     * Nullable, so every use is a safe call and does nothing if the inflated layout has no view
     * with this id.
     */
    private val categoryButtonsDivider: View?
        get() = findViewById(ViewIds.categoryButtonsDivider)

    val edit: MaterialButton
        get() = findViewById(ViewIds.edit)

    fun bind(index: Int, item: CategoryItem, callback: CategoryCallback) {
        this.categoryIndex = index
        this.item = item
        this.callback = callback

        // The divider is hidden first, and is shown again below only when both actions are
        // available.
        categoryButtonsDivider?.visibility = GONE
        updateButtons()

        find.setOnClickListener {
            callback.onFind()
        }
        find.text = AppConfig.localize("Restore") + "..."
        find.icon = ContextCompat.getDrawable(context, IconConstants.restore)

        add.setOnClickListener {
            callback.onAdd()
        }
        add.text = AppConfig.localize("Add") + "..."
        add.icon = ContextCompat.getDrawable(context, IconResources.add)

        // The divider appears only between two usable buttons. For example, canAdd=true and
        // canFind=false leaves it GONE.
        if (item.canAdd && item.canFind) {
            categoryButtonsDivider?.visibility = VISIBLE
        }
    }

    /**
     * Removes every child and inflates a fresh copy, so bind() has to be called again to restore
     * the texts, icons and click listeners.
     */
    fun reset() {
        removeAllViews()
        inflateContent()
    }

    fun clear() {
        onDismiss = null
        callback = null
    }

    private fun updateButtons() {
        // When add is possible, a missing find becomes INVISIBLE rather than GONE, so it keeps its
        // layout space. For example, canFind=false with canAdd=true gives INVISIBLE, and with
        // canAdd=false it gives GONE.
        val hiddenVisibility = if (item.canAdd) INVISIBLE else GONE
        find.visibility = if (item.canFind) VISIBLE else hiddenVisibility
        // The add button stays visible and is only disabled when the item cannot add.
        ViewUtils.setEnabled(add, item.canAdd)
    }

    override fun onDetachedFromWindow() {
        clear()
        super.onDetachedFromWindow()
    }
}
