/*
 * Empty abstract root type with no members; subclasses supply everything.
 */
package base;

public abstract class BaseComponent {
}
