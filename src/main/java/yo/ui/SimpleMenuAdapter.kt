package yo.ui

import android.content.Context
import android.widget.ArrayAdapter
import ui.SimpleMenuItem

/** A list of simple menu rows: each row's text view ([textViewId] in [layoutId]) shows the item's title. */
class SimpleMenuAdapter(context: Context, layoutId: Int, textViewId: Int, items: Array<SimpleMenuItem>) :
    ArrayAdapter<SimpleMenuItem>(context, layoutId, textViewId, items)
