/*
 * Receives a load outcome: a success flag, plus a message on failure; success passes null.
 */
package app.stock.feed;

public interface StatusCallback {
    void onResult(boolean success, String message);
}
