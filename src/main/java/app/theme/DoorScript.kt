/*
 * Drives a creature through a door, either walking in and vanishing or emerging and walking out to
 * targetZ. doStart marks the door visitor busy, opens the door and picks the path from the man's
 * direction, 3 for in and 4 for out. doTick advances the timed states, and walkListener reacts
 * whenever a WalkTween ends. Going in, the man is moved into the door's container and removed
 * after 2000 of accumulated dt. Coming out, he reappears after 100 at a random x near the
 * entrance. doFinish releases the visitor and restores autonomy, and it reports an exit only for
 * the gone-in state.
 */
package app.theme

import app.armature2.Armature
import door.Door
import core.DebugFlags
import core.Logger
import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point2
import app.theme.WalkTween
import app.theme.WalkTween as Script
import app.theme.Engineer as Creature
import welrivex.DoorVisitor

class DoorScript(man: Creature, private val location: DoorVisitor) : ManScriptBase(man) {

	companion object {

	}

	val house: Door = location.door
	// 2: walking, 3: waiting inside, 4: gone in, 5: appearing in the door, 6: walked out
	private var state = 0
	private var frontAnimation: Armature? = null
	private var timer = 0f
	private var elapsed = 0f
	private var walkTween: WalkTween? = null
	var pendingDirection: Int = -1
	var doorY = Float.NaN
		private set
	@JvmField
	var targetZ = Float.NaN
	private val globalPoint = Point2()

	private val walkListener: EventListener<Script.Event> = EventListener {
		// The listener detaches itself so it fires once per tween, and a cancelled tween leaves
		// the state untouched.
		val walkTween = checkNotNull(this.walkTween)
		walkTween.onFinish.remove(this@DoorScript.walkListener)
		if (walkTween.isCancelled) return@EventListener
		// direction 3 means walking into the door
		if (man.direction == 3) {
			man.worldZ = doorY + 2
			state = 3
			man.setWalking(false)
			timer = 0f
			// The position is converted from global space to the door container's local space, so
			// the man stays visually in place after he is moved into that container.
			val globalPoint2 = man.localToGlobal(globalPoint)
			val hobs = house.getManContainer()
			val point = hobs.globalToLocal(globalPoint2)
			man.dobX = point.x
			man.dobY = point.y
			if (man.getManLayer().contains(man)) {
				man.getManLayer().remove(man)
			}
			house.addMan(man)
			house.setOpen(false)
		} else {
			man.worldZ = targetZ
			state = 6
			man.getBody().stop()
			man.setWalking(true)
			house.setOpen(false)
			finish()
		}
		Unit
	}

	override fun doFinish() {
		// doStart sets isFinished to true when it claims the door, so false here means start
		// returned before claiming it.
		if (!location.isFinished) Logger.warn("DoorScript.doStart(), the door is NOT busy")
		location.isFinished = false
		if (isCancelled) return
		man.setInDoor(false)
		man.setAutonomous(true)
		if (house.isOpen() && man.isDisposed) {
			house.setOpen(false)
		}
		if (state == 4) {
			man.exited()
		}
	}

	override fun doPlay(guard: Boolean) {
		if (man.isDisposed) return
		// The body animates only while the man is walking in or waiting inside, and only when
		// guard is true.
		man.getBody().playing = guard && (state == 2 || state == 3)
	}

	override fun doStart() {
		if (man.getManLayer().isTracked(man)) {
			Logger.info("man entering door, man=" + man.name)
		}
		if (pendingDirection != -1) man.direction = pendingDirection
		// A detached door throws only in debug builds; otherwise the script silently stays in
		// state 0.
		if (!house.isAttached()) {
			val errorMessage = "door is not attached, man.disposed=" + man.isDisposed + ", house.attached=" + house.getBuilding().attached
			if (DebugFlags.debug) {
				throw IllegalStateException(errorMessage)
			} else {
				return
			}
		}
		man.setInDoor(true)
		man.setAutonomous(false)
		house.setOpen(true)
		location.isFinished = true
		man.getBody().setAnimation("walk")
		if (man.direction == 3) {
			man.setWalking(true)
			val projector = checkNotNull(man.projector)
			doorY = projector.toWorldZ(house.getEntrance().y)
			val walkTween = WalkTween(man)
			this.walkTween = walkTween
			walkTween.isDirect = true
			walkTween.setTargetX(man.worldX)
			walkTween.setTargetZ(projector.toWorldZ(house.getEntrance().y))
			state = 2
			walkTween.onFinish.add(walkListener)
			runSubScript(walkTween)
		}
		// direction 4 means coming out of the door
		if (man.direction == 4) {
			frontAnimation = man.getBody().findArmature("Front")
			elapsed = 0f
			state = 5
			man.setWalking(false)
			man.getBody().stop()
			man.getBody().playing = false
		}
		man.update()
	}

	override fun doTick(dt: Long) {
		if (house.isDisposed()) {
			Logger.warn("DoorScript.doTick(), the door is already disposed")
			return
		}
		if (state == 3) {
			timer += dt.toFloat()
			// Once the accumulated dt passes 2000, the man leaves the door's container and the
			// script ends in state 4, which makes doFinish call exited.
			if (timer > 2000) {
				state = 4
				house.removeMan(man)
				finish()
			}
		}
		if (state == 5) {
			elapsed += dt.toFloat()
			if (elapsed > 100) {
				state = 2
				man.setWalking(true)
				house.removeMan(man)
				man.getManLayer().add(man)
				val projector = checkNotNull(man.projector)
				man.worldZ = projector.toWorldZ(house.getEntrance().y)
				// The x offset spans plus or minus the door width: with a width of 40 and a draw
				// of 0.25, x is the entrance x plus 40*2*0.25 = 20.
				man.screenX = (house.getEntrance().x + house.width * 2 * (0.5 - Random2.shared.nextFloat())).toFloat()
				man.screenY = house.getEntrance().y
				man.direction = 4
				val walkTween = WalkTween(man)
				this.walkTween = walkTween
				walkTween.isDirect = true
				walkTween.setTargetX(man.worldX)
				walkTween.setTargetZ(targetZ)
				walkTween.onFinish.add(walkListener)
				runSubScript(walkTween)
			}
		}
	}
}
