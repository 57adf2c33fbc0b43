package animation

/** The listener of an animation's start, end, cancel and repeat. */
typealias AnimationListener = animation.interpolation.Animation2.AnimationListener
