package app.terminal;

import android.support.v4.media.c_2;
import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final c_2 handler;
    public final int mode;
    public ClickListener(c_2 controlLinesController, int mode) {
        this.mode = mode;
        handler = controlLinesController;
    }

    @Override
    public final void onClick(View view) {
        // Both branches call the same handler, so mode does not change what a click does.
        switch (mode) {
            case 0:
                c_2.onControlLineClicked(handler, view);
            return;
            default:
                c_2.onControlLineClicked(handler, view);
                return;
        }
    }
}
