package app.overlay;

/**
 * A view that MainActivity shows over the screen with the screen dimmed behind it.
 */
public interface OverlayView {
}
