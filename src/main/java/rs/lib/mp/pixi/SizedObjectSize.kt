package rs.lib.mp.pixi

/** The size, for callers that ask for it by getter (width and height are properties). */
fun SizedObject.getWidth(): Float = width

fun SizedObject.getHeight(): Float = height
