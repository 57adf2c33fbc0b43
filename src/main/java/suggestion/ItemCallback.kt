package suggestion

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import rs.lib.mp.event.Signal

/**
 * The search list's item actions, and the ItemTouchHelper callback that lets its rows be dragged
 * up and down. A drag starts from a row's drag handle (ItemTouchHelper.startDrag), not by a long
 * press; each step of a drag asks the listeners of onItemMove to move the item, and they tell the
 * list (notifyItemMoved) once their items are swapped. Rows are not swiped away.
 */
class ItemCallback : ItemTouchHelper.Callback() {
    /** Dispatches the item of a clicked row. */
    val onItemClick = Signal<Any?>()

    /** Dispatches (item, row view) when a row is long pressed: its menu opens at the row. */
    val onItemMenu = Signal<Pair<Any?, android.view.View>>()

    /** Dispatches [from, to] positions when a dragged row passes over another. */
    val onItemMove = Signal<IntArray>()

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        onItemMove.dispatch(intArrayOf(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition))
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /** The drag is over: the row goes back to its resting look. */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ViewHolder)?.setAnimated(false)
    }

    /** Removes all listeners. */
    fun clear() {
        onItemClick.clear()
        onItemMenu.clear()
        onItemMove.clear()
    }
}
