package vd

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rows.ListRow

/** A list of rows inflated from [layoutRes]: the title in android.R.id.text1, the subtitle in text2 when the layout has it. */
class LocationListAdapter(context: Context, private val layoutRes: Int, rows: List<ListRow>) :
    ArrayAdapter<ListRow>(context, layoutRes, rows) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        val row = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)?.text = row.title
        view.findViewById<TextView>(android.R.id.text2)?.let {
            it.text = row.subtitle
            it.visibility = if (row.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        return view
    }
}
