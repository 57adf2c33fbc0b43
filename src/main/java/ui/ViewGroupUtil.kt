package ui

import android.view.View
import android.view.ViewGroup

object ViewGroupUtil {
    /** The children of [group], in order, as a new list the caller may change. */
    @JvmStatic
    fun getChildren(group: ViewGroup): MutableList<View> = MutableList(group.childCount) { group.getChildAt(it) }
}
