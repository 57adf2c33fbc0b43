/*
 * Declares a single-method test that accepts or rejects a text value.
 */
package app.filter;

public interface StringFilter {
  boolean matches(String text);
}
