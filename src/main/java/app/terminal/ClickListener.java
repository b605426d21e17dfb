/*
 * Click listener that forwards each tap to ControlLineToggles.onControlLineClicked with the stored
 * handler and the clicked view.
 */
package app.terminal;

import android.support.v4.media.ControlLineToggles;
import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final ControlLineToggles handler;
    public final int mode;
    public ClickListener(ControlLineToggles controlLinesController, int mode) {
        this.mode = mode;
        handler = controlLinesController;
    }

    @Override
    public final void onClick(View view) {
        // The mode 0 branch and the default branch make the same call, so the mode value does not
        // change behaviour.
        switch (mode) {
            case 0:
                ControlLineToggles.onControlLineClicked(handler, view);
            return;
            default:
                ControlLineToggles.onControlLineClicked(handler, view);
                return;
        }
    }
}
