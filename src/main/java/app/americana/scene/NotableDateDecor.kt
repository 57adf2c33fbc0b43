/*
 * Shows two street decorations only while the calendar reports a notable date. The notableActive
 * flag records whether they are shown. updateForDate runs on attach and on updates that are full
 * or change the day, and adds or removes items only when the flag and the calendar disagree, so
 * repeated calls add no duplicates. Detaching removes them and clears the flag, so a later attach
 * adds them again.
 */
package app.americana.scene

import landscape.LandscapePart
import app.thunder.TimeDelta
import app.actors.PumpkinActor as StreetDecoration
import kotlin.math.PI
import sampling.RandomUtils

class NotableDateDecor : LandscapePart() {
  private var notableActive = false
  private val items = ArrayList<StreetDecoration>()

  /**
   * Places two items at screen x 441 and 856 times globalScale. Each is tilted by a random angle
   * within ±10 degrees, converted to radians (10 degrees is about 0.175). World z comes from
   * screen y 1132 and 1125 via the model's projector, which must be non-null.
   */
  private fun addDecorations() {
    val landscape = landscapeView.refreshViews() as AmericanaLandscape
    val city = checkNotNull(landscape.requireModel().getProjector())
    val item1 = createItem()
    item1.setScreenX(441 * this.globalScale)
    item1.setRotation((RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat())
    item1.setWorldZ(city.toWorldZ(1132 * this.globalScale))
    item1.setScale(0.6f)
    addItem(item1)

    val item2 = createItem()
    item2.setScreenX(856 * this.globalScale)
    item2.setRotation((RandomUtils.randomFloat(-10f, 10f) * PI / 180).toFloat())
    item2.setWorldZ(city.toWorldZ(1125 * this.globalScale))
    item2.setScale(0.5f)
    addItem(item2)
  }

  private fun addItem(item: StreetDecoration) {
    getContainer().addChild(item)
    items.add(item)
  }

  private fun createItem(): StreetDecoration {
    val item = StreetDecoration(landscapeView)
    item.setZOrderUpdateEnabled(true)
    return item
  }

  private fun removeDecorations() {
    for (item in items) {
      item.dispose()
    }
    items.clear()
  }

  private fun updateForDate() {
    val useNotableDateContent = landscape.context.getCalendar().isNotableDate(1)
    if (notableActive == useNotableDateContent) return
    notableActive = useNotableDateContent
    if (useNotableDateContent) {
      addDecorations()
    } else {
      removeDecorations()
    }
  }

  override fun onUpdate(delta: TimeDelta) {
    if (!delta.all && !delta.dayChanged) {
      return
    }
    updateForDate()
  }

  override fun onAttachShallow() {
    updateForDate()
  }

  override fun onDetachShallow() {
    if (notableActive) {
      notableActive = false
      removeDecorations()
    }
  }


}
