package app.landscape3

/** The village's layer of life (its sprite at the path given), holding its parts and walkers. */
typealias Scene = Village2Landscape
