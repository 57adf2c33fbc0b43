/*
 * Shows ListRow items as choice rows, each with a title, an optional HTML description and a radio
 * button that mirrors the row's selected flag. selectItem rewrites those flags and redraws the
 * list. getView reuses recycled views but reapplies padding and all contents on every call.
 */
package app.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import app.resources.MenuIds
import app.resources.DimenIds
import app.resources.ViewIds
import rows.ListRow

class ChoiceListAdapter(
    context: Context,
    resource: Int,
    private val myItems: List<ListRow>
) : ArrayAdapter<ListRow?>(context, resource, myItems as List<ListRow?>) {

    /**
     * Sets only the row at position as selected. For example, position 2 of 4 rows marks only
     * index 2, while an out-of-range position such as -1 clears every row.
     */
    fun selectItem(position: Int) {
        val n = myItems.size
        for (i in 0 until n) {
            myItems[i].selected = i == position
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Now we can inflate the layout
            view = inflater.inflate(MenuIds.choiceItem, parent, false)
        }
        val paddingLeft = context.resources.getDimensionPixelSize(DimenIds.itemPaddingLeft)
        val paddingRight = context.resources.getDimensionPixelSize(DimenIds.itemPaddingRight)
        val paddingTopBottom = context.resources.getDimensionPixelSize(DimenIds.itemPaddingVertical)
        // Padding is reapplied even on recycled views, so every row gets the same dimensions.
        view!!.setPadding(paddingLeft, paddingTopBottom, paddingRight, paddingTopBottom)
        // Throws IllegalStateException if the adapter holds a null at this position.
        val item =
            checkNotNull(getItem(position))

        // Now, let's find the TextViews
        // Then we can get the data from the item at the given position
        // and set the values
        val labelView = view.findViewById<TextView>(ViewIds.title)
        val label = item.title
        labelView.text = label
        // A null description becomes an empty string for rendering, and the view is hidden when
        // the description is null or empty.
        val description = item.description?.toString() ?: ""
        val descriptionView = view.findViewById<TextView>(ViewIds.description)
        descriptionView.text = Html.fromHtml(description)
        descriptionView.visibility =
            if (TextUtils.isEmpty(item.description)) View.GONE else View.VISIBLE
        val button = view.findViewById<RadioButton>(ViewIds.radio)
        button.isChecked = item.selected
        // The radio button is neither clickable nor focusable, so taps go to the list row instead
        // of the button.
        button.isClickable = false
        button.isFocusable = false
        // The tag holds the bound row so click handlers can retrieve it from the view.
        view.tag = item

        // Finally we return the view
        return view
    }
}
