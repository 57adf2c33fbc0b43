/*
 * Empty abstract class with no members. It can't be instantiated directly.
 */
package app.search;

abstract public class BaseSearchPresenter {
}
