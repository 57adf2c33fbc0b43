/*
 * Combines the raw List type with Projection in one interface.
 */
package app.collections;

import java.util.List;

import projection.Projection;

public interface AnnotatedList extends List, Projection {
}
