/*
 * Walks the user through serial settings by chaining single-choice dialogs. The baud-rate choice
 * opens data bits, and the data-bits choice opens parity, which DialogChoiceListener handles; stop
 * bits ends the chain. Each step writes its parsed choice into a fragment field, dismisses the
 * current dialog and then builds the next one.
 */
package app.terminal;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.modbus2.DialogChoiceListener;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.DevicesFragment;

import java.util.Arrays;
import java.util.List;

/// Unified listener for serial config dialogs.
/// step 0 = baud rate, 1 = data bits, other = stop bits; the first two open the next dialog.
public final class DialogOptionListener implements DialogInterface.OnClickListener {
    public final int step;
    public final String[] options;
    public final DevicesFragment fragment;

    public DialogOptionListener(DevicesFragment fragment, String[] options, int step) {
        this.step = step;
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final int step = this.step;
        final String[] options = this.options;
        final DevicesFragment fragment = this.fragment;
        
        switch (step) {
            case 0: {
                int defaultState = DevicesFragment.STATE_DEFAULT;
                // A non-numeric entry throws here, before the dialog is dismissed, so the chain
                // stops at this step.
                fragment.baudRate = Integer.parseInt(options[which]);
                dialog.dismiss();
                String[] options2 = fragment.getResources().getStringArray(R.array.data_bits);
                List<?> stringList = java.util.Arrays.asList(options2);
                // The current data bits are matched as text against the array; a result of -1 when
                // absent leaves no item preselected.
                int checkedItem = stringList.indexOf(String.valueOf(fragment.dataBits));
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("DataBits");
                builder.setSingleChoiceItems(options2, checkedItem, new DialogOptionListener(fragment, options2, 1));
                android.app.AlertDialog dialogInstance2 = builder.create();
                dialogInstance2.show();
                break;
            }
            case 1: {
                int defaultState2 = DevicesFragment.STATE_DEFAULT;
                fragment.dataBits = Integer.parseInt(options[which]);
                dialog.dismiss();
                String[] options3 = fragment.getResources().getStringArray(R.array.parity);
                // Parity is used directly as the item index, so it must be a valid position in the
                // parity array.
                int checkedItem2 = fragment.parity;
                AlertDialog.Builder builder2 = new AlertDialog.Builder(fragment.getActivity());
                builder2.setTitle("Parity");
                builder2.setSingleChoiceItems(options3, checkedItem2, new DialogChoiceListener(fragment, 1));
                android.app.AlertDialog dialogInstance3 = builder2.create();
                dialogInstance3.show();
                break;
            }
            default: {
                int defaultState3 = DevicesFragment.STATE_DEFAULT;
                try {
                    // Only this step guards the parse: a bad entry leaves the previous stopBits in
                    // place, and the dialog still closes.
                    int stopBits = Integer.parseInt(options[which]);
                    fragment.stopBits = stopBits;
                } catch (NumberFormatException numberFormatException) {
                    numberFormatException.printStackTrace();
                }
                dialog.dismiss();
                break;
            }
        }
    }
}
