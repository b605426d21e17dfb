/*
 * A dialog button listener whose mode picks the action: mode 0 leaves the dialog as it is, and any
 * other mode cancels it.
 */
package app.modbus2;

import android.content.DialogInterface;

public final class CancelDialogListener2 implements DialogInterface.OnClickListener {
    public final int mode;

    public CancelDialogListener2(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                return;
            default:
                dialogInterface.cancel();
                return;
        }
    }
}
