package houses

import door.Door
import doors.DoorTween
import doors.WindowAnimation

/**
 * The front door of a house, of [room] (it takes the room's lit look): tapped, it swings open or
 * shut on its hinge with its sounds; men go in and out at its [setLocation]. [type] tells the
 * kind of door.
 */
class HouseDoor(room: WindowAnimation) : Door(room, "door") {
    var type = 0

    var openSound: String?
        get() = openSoundName
        set(value) {
            openSoundName = value
        }

    var closeSound: String?
        get() = closeSoundName
        set(value) {
            closeSoundName = value
        }

    /** How far either side of the entrance men come out ([screenIndex]). */
    var maxCount: Int
        get() = screenIndex
        set(value) {
            screenIndex = value
        }

    /** The swing of the leaf ([getDoorTween]). */
    val doorTween: DoorTween
        @JvmName("doorTweenValue") get() = getDoorTween()

    /** The leaf's hinge: its angle and side. */
    fun getHinge(): DoorTween = getDoorTween()

    init {
        enterScreenPoint = position
    }

    /** The swing of the leaf on its hinge: its angle and side (direction). */
    fun openAnimation(): DoorTween = getDoorTween()

    /** The swing back: the same tween run backwards, so closing retraces the opening. */
    fun closeAnimation(): DoorTween = getDoorTween()
}
