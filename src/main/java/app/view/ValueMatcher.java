package app.view;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface ValueMatcher {
    int match(Object item, int id, int size, Object other);
}
