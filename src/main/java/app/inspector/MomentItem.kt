/*
 * Shows a ClockLabel, created lazily from the inspector's moment, as the item view; its lifecycle
 * and data hooks are empty.
 */
package app.inspector

import app.clock2.ClockLabel
import rs.lib.mp.pixi.DisplayObject

class MomentItem : WeatherItem() {
    private val iconView by lazy { ClockLabel(inspector.momentModel.moment) }

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun updateData() {
    }

    override fun getView(): DisplayObject = iconView
}
