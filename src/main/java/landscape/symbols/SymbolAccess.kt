package landscape.symbols

import welrivex.WelriVex

/** Scale of the street's vector art (the landscape's global scale). */
internal val WelriVex.vectorScale: Float
    get() = globalScale
