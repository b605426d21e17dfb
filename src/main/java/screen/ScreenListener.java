package screen;

/**
 * Marker for a host activity of TitleScreen. TitleScreen keeps the reference and calls nothing on
 * it, so the interface has no methods.
 */
public interface ScreenListener {
}
