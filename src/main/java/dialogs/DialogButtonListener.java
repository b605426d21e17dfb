package dialogs;

import android.content.DialogInterface;

import app.bluetooth.dialog.DeviceListDialog;

/**
 * Dialog button handler selected by an id: 0 the OK of a MessageDialogFragment (runs its action),
 * 1 the OK of a DeviceListDialog (closes it and tells its callback).
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;

    public DialogButtonListener(Object owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                MessageDialogFragment fragment = (MessageDialogFragment) owner;
                if (fragment.onButtonSelectedListener != null) {
                    fragment.onButtonSelectedListener.onAction();
                }
                break;
            }
            default: {
                DeviceListDialog listDialog = (DeviceListDialog) owner;
                listDialog.dismiss();
                if (listDialog.callback != null) {
                    listDialog.callback.onDismissRequested();
                }
                break;
            }
        }
    }
}
