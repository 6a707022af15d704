/*
 * Callback taking a sender, message code, int argument and data object, returning an int.
 */
package app.view;

public interface ValueMatcher {
    int match(Object sender, int message, int arg, Object data);
}
