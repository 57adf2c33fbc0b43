/*
 * Adds two tappable sprites, cock and scissors, during init, and passes their taps to the
 * controller of the station landscape. It also lays out window w1, group w2 and window w3. Unlike
 * the other houses, the door is built from and added to the single window w3, and the w2 group
 * result is not kept.
 */
package street

import doors.WindowBuilder as ConstructionBuilder
import houses.HouseDoor
import houses.SecondLineHouseBase
import landscape.LandscapeView as LandscapeContext
import app.landscape.effects.SpritePart
import rs.lib.mp.event.EventListener as RsEventListener
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent

class House3Scene(path: String, z: Float) : SecondLineHouseBase(path, z) {
  lateinit var door: HouseDoor

  override fun onInit() {
    super.onInit()
    val cock = SpritePart("cock", distance())
    cock.tapEnabled = true
    // Both hit boxes are squares of side 100 times vectorScale, centred on the sprite origin. With
    // vectorScale 2 each rectangle spans -100 to 100 on both axes.
    val size = 100 * vectorScale()
    cock.setHitRect(Rect2(-size / 2, -size / 2, size, size))
    cock.getOnTap().add(cockListener)
    addPart(cock)

    val scissors = SpritePart("scissors", distance())
    scissors.tapEnabled = true
    scissors.setHitRect(Rect2(-size / 2, -size / 2, size, size))
    scissors.getOnTap().add(scissorsListener)
    addPart(scissors)
  }

  private fun onCockEvent() {
    // The landscape is cast to StationLandscape, so this house needs that landscape; any other
    // type makes the cast throw on tap.
    val landscapeContext: LandscapeContext? = landscape()
    (landscapeContext as StationLandscape).getController().onCockTap()
  }

  private fun onScissorsEvent() {
    val landscapeContext: LandscapeContext? = landscape()
    (landscapeContext as StationLandscape).getController().onScissorsTap()
  }

  /**
   * Each listener is held in a field, so one fixed instance stays registered with its tap event.
   */
  private val cockListener = RsEventListener<RsEvent> { onCockEvent() }
  private val scissorsListener = RsEventListener<RsEvent> { onScissorsEvent() }

  override fun initHouse() {
    val c: ConstructionBuilder = getHouse().windowBuilder()
    c.addWindow("w1")
    c.addWindowGroup("w2")
    val windowSequence = c.addWindow("w3")
    door = HouseDoor(windowSequence)
    door.openSound = "door_open-03"
    door.closeSound = "door_close-03"
    door.setLocation(Point2(vectorScale() * 383, vectorScale() * 1154))
    door.maxCount = 8
    door.getHinge().setAngle(90f)
    door.getHinge().setSide(1)
    windowSequence.add(door)
  }
}
