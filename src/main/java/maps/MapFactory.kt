package maps

/**
 * Makes the map views of the program's map screens.
 */
interface MapFactory
