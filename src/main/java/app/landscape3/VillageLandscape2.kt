package app.landscape3

/** The village landscape, under the name its walkers use. */
typealias VillageLandscape2 = SummerLandscape

/** The village's layer of life, where its walkers' skeleton actors live. */
fun SummerLandscape.getView(): Scene = life
