package app.callback;

/**
 * Called when the user picks the one action a dialog offers.
 */
public interface ActionCallback {
    void onAction();
}
