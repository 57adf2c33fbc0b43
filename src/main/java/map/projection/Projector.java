/*
 * Marker interface that extends MapProjection without adding members.
 */
package map.projection;

public interface Projector extends MapProjection {
}
