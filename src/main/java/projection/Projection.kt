package projection

/**
 * Marker for objects that present a view (projection) of other data.
 */
interface Projection
