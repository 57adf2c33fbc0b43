/*
 * Controls a tappable door in a room's landscape: it picks the day or night skin of the door and
 * of its back counterpart, tracks taps on both, and opens or closes the door through one or two
 * DoorTweens, with a sound panned by screen position. Day/night changes arrive through
 * stateListener, registered in init and removed in onDispose. onAttach must run before setOpen,
 * taps or applyColorTransforms, since it sets hostMc and, through refreshDoorVisuals, currentMc
 * and the tween targets. isOpen is the single open state, and updateDoorHandles pushes it to
 * whatever leaves the current skin holds.
 */
package doors

import interaction.ClickTracker
import core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import sound.SoundSettings

abstract class DoorComponent(room: WindowAnimation, name: String): DoorBase(room) {
    private var isOpen = false
    private var isBlocked = false
    private var isAttached = false

    var openSoundName: String? = null
    var closeSoundName: String? = null

    /**
     * The container searched for door skins: the landscape root's child named doorName if there is
     * one, else the root itself; set in onAttach.
     */
    private lateinit var hostMc: DisplayContainer

    /**
     * Movie clip of current door.
     */
    private lateinit var currentMc: DisplayContainer
    private var backDoorMc: DisplayObject? = null
    /**
     * Set once, on the first updateDayDoor call, to hostMc's measured size and never cleared;
     * being non-null is part of that method's early-return test.
     */
    private var hitArea: Rect2? = null
    private var doorTween = DoorTween()
    private var leftDoorTween = DoorTween()
    private val doorName: String = name
    private val dayDoorTap = ClickTracker()
    private val backDoorTap = ClickTracker()
    private val tmpPoint = Point2()

    /**
     * While the door is attached, day/night changes swap the skins first and then reapply tints to
     * the skin now visible.
     */
    private val stateListener = EventListener<Any?> { e ->
        if (!isAttached) return@EventListener
        refreshDoorVisuals()
        applyColorTransforms()
    }

    lateinit var enterScreenPoint: Point2
    var screenIndex = 0


    init {
        // Only the left leaf's tween is given direction 1; doorTween keeps DoorTween's default.
        leftDoorTween.setDirection(1)
        room.dayNight.onChange.add(stateListener)
    }

    private fun updateDoorHandles() {
        val doorMc = currentMc().getChildByNameOrNull("door")
        val doorLeftMc = currentMc().getChildByNameOrNull("door_left")
        var doorRightMc = currentMc().getChildByNameOrNull("door_right")
        // A single-leaf skin has only "door", which then drives doorTween in place of a right
        // leaf; a skin with neither gets no doorTween update.
        if (doorRightMc == null) doorRightMc = doorMc
        if (doorRightMc != null) {
            doorTween.setTarget(doorRightMc)
            // open() or close() is called even when the state has not changed, so a newly targeted
            // leaf after a skin swap takes the current state.
            if (isOpen) {
                doorTween.open()
            } else {
                doorTween.close()
            }
        }
        if (doorLeftMc != null) {
            leftDoorTween.setTarget(doorLeftMc)
            if (isOpen) {
                leftDoorTween.open()
            } else {
                leftDoorTween.close()
            }
        }
    }

    /**
     * Plays the door sound, panned by the screen position of the door.
     */
    private fun playDoorSound(opening: Boolean) {
        val soundManager = room.landscape().services().soundManager() ?: return
        // opening is the new open state: opening plays openSoundName and closing plays closeSoundName.
        val soundName = if (opening) openSoundName else closeSoundName
        // The door's place on the screen (its entrance, in the units of the street the house
        // stands in, mapped into the view) gives the pan: x = 0 is -1, x = width/2 is 0.
        val view = room.landscape().viewport()
        // The door's entrance point is in the landscape parent's container when there is a parent,
        // else in the landscape root.
        val street = room.landscape().parent?.getContainer() ?: room.landscape().displayRoot()
        val p = view.globalToLocal(street.localToGlobal(enterScreenPoint, tmpPoint), tmpPoint)
        // E.g. a view 800 wide with the door at x 200 gives 200 / 800 * 2 - 1 = -0.5, left of
        // centre.
        val pan = p.x / view.width() * 2 - 1
        // Door sounds play at a tenth of master volume; e.g. master 0.8 gives 0.08.
        val volume = 0.1f * SoundSettings.masterVolume()
        soundManager.play("yolib/${soundName}", volume, pan)
    }

    /**
     * Door click handler. Opens/closes the current door.
     */
    private val clickListener = object : ClickTracker.Listener {
        override fun onTap(e: InteractionEvent) {
            // A blocked door ignores taps. The same listener tracks both the front and back skins,
            // so a tap on either toggles the door and plays the sound for the new state.
            if (isBlocked()) return
            val flag = !isOpen()
            setOpen(flag)
            playDoorSound(flag)
        }
    }

    /**
     * Switches skin of this door from day to night and back depending on the current day/night state.
     */
    private fun refreshDoorVisuals() {
        val isNight = room.dayNight.isNight
        updateDayDoor(isNight)
        updateBackDoor(isNight)
    }

    private fun updateDayDoor(isNight: Boolean) {

        // door_day must exist, or the cast fails; door_night is optional, and without it the day
        // skin stays shown at night too.
        var newDoor = hostMc.getChildByName("door_day") as DisplayContainer
        val nightDoor = hostMc.getChildByNameOrNull("door_night") as DisplayContainer?
        if (nightDoor != null) {
            newDoor.setVisible(!isNight)
            nightDoor.setVisible(isNight)
            if (isNight) newDoor = nightDoor
        }

        // If the visible door has not changed and is still tracked, it returns here, which keeps
        // the tap tracking and tween targets as they are.
        if (hitArea != null && currentMc() == newDoor && dayDoorTap.isTracking()) return

        // Tracking moves from the previous skin to the new one, so only the visible skin reacts to
        // taps.
        if (dayDoorTap.isTracking()) {
            dayDoorTap.stopTracking()
        }

        currentMc = newDoor
        if (hitArea == null) {
            val p = Point2()
            DisplayUtil.measure(hostMc, p)
            hitArea = Rect2(0f, 0f, p.x, p.y)
        }
        newDoor.setInteractive(true)
        dayDoorTap.startTracking(newDoor, clickListener)

        // The tweens are retargeted to the new skin's leaves and set to the current open state.
        updateDoorHandles()
    }

    private fun updateBackDoor(isNight: Boolean) {
        val backLandscape = room.landscape().displayRoot()
        // The back door is looked up in the landscape root, not in hostMc: first doorName +
        // "_back", then doorName + "_back_day"; one of them and doorName + "_back_night" must
        // exist, or this throws.
        var newBackDoorMc = backLandscape.getChildByNameOrNull(doorName + "_back") as DisplayContainer?
        if (newBackDoorMc == null) {
            newBackDoorMc = backLandscape.getChildByNameOrNull(doorName + "_back_day") as DisplayContainer?
        }
        if (newBackDoorMc == null) {
            throw IllegalStateException("door back not found, name=" + doorName)
        }
        val nightDoor = checkNotNull(backLandscape.getChildByNameOrNull(doorName + "_back_night") as DisplayContainer?)

        newBackDoorMc.setVisible(!isNight)
        nightDoor.setVisible(isNight)
        if (isNight) {
            newBackDoorMc = nightDoor
        }
        // An unchanged back skin keeps its tracking; otherwise tracking moves to the newly visible
        // one.
        if (backDoorMc == newBackDoorMc) return
        if (backDoorMc != null) backDoorTap.stopTracking()
        backDoorMc = newBackDoorMc
        newBackDoorMc.setInteractive(true)
        backDoorTap.startTracking(newBackDoorMc, clickListener)
    }

    override fun onAttach() {
        // Set before the refresh, so stateListener and setOpen are accepted from here on.
        isAttached = true
        val landscapeFar = room.landscape().displayRoot()
        hostMc = landscapeFar
        // hostMc falls back to the landscape root when it has no child named doorName.
        val thisLandscape = landscapeFar.getChildByNameOrNull(this.doorName) as DisplayContainer?
        if (thisLandscape != null) {
            hostMc = thisLandscape
        }
        refreshDoorVisuals()
    }

    override fun onDetach() {
        isAttached = false
        // Because day tracking stops here, the refresh after a later attach passes updateDayDoor's
        // early return and tracks the skin again; clearing backDoorMc does the same for the back
        // skin.
        if (dayDoorTap.isTracking()) {
            dayDoorTap.stopTracking()
        }
        if (backDoorMc != null) backDoorTap.stopTracking()
        backDoorMc = null
    }

    override fun onDispose() {
        // Removes the listener added in init, so day/night changes no longer reach a disposed
        // door.
        val d = room.dayNight.onChange
        d.remove(stateListener)
        doorTween.dispose()
        leftDoorTween.dispose()
        super.onDispose()
    }

    override fun onEnabledChanged(value: Boolean) {
        doorTween.setEnabled(value)
        leftDoorTween.setEnabled(value)
    }

    /**
     * Tints the current skin's leaves and frame with colorTransform, and the leaves' glass and the
     * back door with glowColorTransform at night, otherwise with colorTransform. A leaf that is a
     * container is tinted through its body and glass children; a Bitmap2 leaf is tinted directly
     * and has no glass.
     */
    override fun applyColorTransforms() {
        val isNight = room.dayNight.isNight
        val c = currentMc()
        var topGlassMc: DisplayObject? = null
        var doorMc = c.getChildByNameOrNull("door")
        var doorMcLeft = c.getChildByNameOrNull("door_left")
        var doorMcRight = c.getChildByNameOrNull("door_right")
        var doorMcTop = c.getChildByNameOrNull("door_top")
        var glassMc: DisplayObject?
        if (doorMc != null) {
            if (doorMc !is Bitmap2) {
                val container = doorMc as DisplayContainer
                doorMc = container.getChildByNameOrNull("body")
                glassMc = if (doorMc != null) container.getChildByNameOrNull("glass") else null
            } else {
                glassMc = null
            }
            checkNotNull(doorMc)
            doorMc.setColorTransform(colorTransform)
            glassMc?.setColorTransform(if (isNight) glowColorTransform else colorTransform)
        } else {
            glassMc = null
        }
        // The frame comes from hostMc's door_frame, else from the skin's frame, and is made
        // non-interactive so it takes no taps.
        var frameMc = this.hostMc.getChildByNameOrNull("door_frame") as Bitmap2?
        if (frameMc == null) frameMc = c.getChildByNameOrNull("frame") as Bitmap2?
        if (frameMc != null) {
            frameMc.setInteractive(false)
        }
        if (doorMcLeft != null) {
            if (doorMcLeft !is Bitmap2) {
                val container = doorMcLeft as DisplayContainer
                doorMcLeft = container.getChildByNameOrNull("body")
                if (doorMcLeft != null) {
                    glassMc = container.getChildByNameOrNull("glass")
                }
            } else {
                glassMc = null
            }
            // A left container without body logs a warning and returns, so the right leaf, top,
            // frame and back door stay untinted in that call.
            if (doorMcLeft == null) {
                Logger.warning("Door, body is null")
                return
            }
            doorMcLeft.setColorTransform(colorTransform)
            glassMc?.setColorTransform(if (isNight) glowColorTransform else colorTransform)
        }
        if (doorMcRight != null) {
            if (doorMcRight !is Bitmap2) {
                val container = doorMcRight as DisplayContainer
                doorMcRight = container.getChildByNameOrNull("body")
                if (doorMcRight != null) {
                    glassMc = container.getChildByNameOrNull("glass")
                }
            } else {
                glassMc = null
            }
            checkNotNull(doorMcRight)
            doorMcRight.setColorTransform(colorTransform)
            glassMc?.setColorTransform(if (isNight) glowColorTransform else colorTransform)
        }
        // A top leaf that is a Bitmap2 is tinted directly with no glass; as a container, its own
        // glass gets the night glow.
        if (doorMcTop != null) {
            if (doorMcTop !is Bitmap2) {
                val container = doorMcTop as DisplayContainer
                doorMcTop = container.getChildByNameOrNull("body")
                topGlassMc = if (doorMcTop != null) container.getChildByNameOrNull("glass") else glassMc
            }
            checkNotNull(doorMcTop)
            doorMcTop.setColorTransform(colorTransform)
            topGlassMc?.setColorTransform(if (isNight) glowColorTransform else colorTransform)
        }
        if (frameMc != null) {
            frameMc.setColorTransform(colorTransform)
        }
        val backDoorMc = backDoorMc
        // At night the whole back door gets the glow tint, not only its glass.
        backDoorMc?.setColorTransform(if (isNight) glowColorTransform else colorTransform)
    }

    fun getDoorTween(): DoorTween = doorTween

    fun currentMc(): DisplayContainer = currentMc

    fun getLeftDoorTween(): DoorTween = leftDoorTween

    protected fun getTmpPoint(): Point2 = tmpPoint

    fun isAttached(): Boolean = isAttached

    fun isBlocked(): Boolean = isBlocked

    fun isOpen(): Boolean = isOpen

    /**
     * Blocking only stops taps; setOpen still changes the state.
     */
    fun setBlocked(value: Boolean) {
        isBlocked = value
    }

    fun setOpen(value: Boolean) {
        // A disposed door ignores this, a detached one throws, and setting the current value does
        // nothing; only a real change moves the tweens. No sound is played here, only in the tap
        // handler.
        if (isDisposed())return
        if (!isAttached) throw IllegalStateException("Door is not attached")
        if (isOpen == value) return
        isOpen = value
        updateDoorHandles()
    }
}
