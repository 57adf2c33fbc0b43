/*
 * Converts between map Scene positions and pixel ScreenPoint positions, in both directions.
 */
package map.api;

public interface ProjectionApi {

    Scene fromScreenLocation(ScreenPoint screenPoint);

    ScreenPoint toScreenLocation(Scene scene);
}
