/*
 * Cancels the dialog on any click. Both branches do the same thing, so mode has no effect on the
 * behavior.
 */
package app.terminal;

import android.content.DialogInterface;

/// Listener that cancels the dialog.
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogCancelListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                dialog.cancel();
                break;
            default:
                dialog.cancel();
                break;
        }
    }
}
