package app.scene

import app.landscape.effects.SmokeEffect
import door.Door
import doors.DoorTween
import doors.WindowAnimation
import doors.WindowBuilder
import landscape.LandscapePart

// The classes the winter scene uses, as its code names them.

internal fun LandscapePart.add(child: LandscapePart) = addChild2(child)

/** The part's distance (meters), as its smoke takes it. */
internal val LandscapePart.stageModel: Float
    get() = appliedPseudoZ

internal fun SmokeEffect.Companion.add(parent: LandscapePart, x: Float, y: Float, pseudoZ: Float) =
    spawn(parent, x, y, pseudoZ)

internal fun LandscapePart.vectorScale(): Float = getVectorScale()

/** The room of the window [name]. */
internal fun WindowBuilder.addRoom(name: String): WindowAnimation = addWindow(name)

internal fun WindowBuilder.createRoom(name: String): WindowAnimation = addWindow(name)

/** Adds the window [name] to [room], lit with it. */
internal fun WindowBuilder.addWindow(room: WindowAnimation, name: String) = room.addWindow(name)

/** The side the leaf hangs on: [HINGE_LEFT] or [HINGE_RIGHT]. */
internal var Door.direction: Int
    get() = if (getDoorTween().getSide() == 1) HINGE_LEFT else HINGE_RIGHT
    set(value) = getDoorTween().setDirection(if (value == HINGE_LEFT) 1 else 2)

internal const val HINGE_LEFT = 8
internal const val HINGE_RIGHT = 4

/** How the leaf swings (the door's tween). */
internal fun Door.requireMotion(): DoorTween = getDoorTween()

/** The leaf swings back a little [mode] times before it settles. */
internal fun DoorTween.setMode(mode: Int) {
    repeat = mode
}

/** The leaf turns at [degreesPerSecond]. */
internal fun DoorTween.setSpeed(degreesPerSecond: Float) {
    duration = getAngle() / degreesPerSecond * 1000f
}
