package map.projection

import map.api.ProjectionApi

/**
 * The map's conversion between places and screen pixels, under the projection package's name.
 */
interface MapProjection : ProjectionApi
