package app.character

/** A scripted scene of a skeleton (spine) creature whose animation events change its state. */
typealias SpineEventScene = app.landscape3.WalkingActor
