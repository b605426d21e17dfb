/*
 * Handles button presses on the ConfirmDialog instances built in ChildClickListener. It reads the
 * FragmentAction stored as the dialog's callback and, for kind 0, runs the work its actionId
 * stands for; every other kind only redraws the list. A dialog without a callback does nothing.
 */
package app.register.listeners;

import android.content.DialogInterface;

import com.Syrotor.ui.register.RegeditFragment;

import app.modbus2.AnalyticsLogger;
import dialogs.ConfirmDialog;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final ConfirmDialog dialog;

    public DialogClickListener(ConfirmDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                if (dialog.callback != null) {
                    // The cast requires the callback to be a FragmentAction; any other
                    // DialogCallback type throws a ClassCastException.
                    FragmentAction g = (FragmentAction) dialog.callback;
                    switch (g.actionId) {
                        case 0:
                            // Uses groupIdx and childIdx, which ItemLongClickListener sets on a
                            // long press, not the pending positions set by a tap.
                            g.fragment.saveAndRefresh(g.fragment.context, g.fragment.groupIdx, g.fragment.childIdx, g.fragment.deviceIdx, g.fragment.currentText, g.fragment.actionType);
                            break;
                        case 1:
                            // Writes currentText (true flag) through the same EnumTables.values(8)
                            // mapping that ChildClickListener used. pendingGroup must still hold
                            // the tapped position, yet GroupExpandListener sets it to -1 whenever
                            // any group expands.
                            AnalyticsLogger.accessValue(g.fragment.context, com.google.common.base.EnumTables.values(8)[g.fragment.pendingGroup], g.fragment.pendingChild, g.fragment.deviceIdx, true, -1, g.fragment.currentText, 1);
                            g.fragment.expandableListView.invalidateViews();
                            break;
                        case 2:
                            // The coil dialog's actionId 2 gets no extra work here.
                            break;
                        case 3:
                        default:
                            g.fragment.expandableListView.invalidateViews();
                            break;
                    }
                }
                return;
            default:
                // For kinds other than 0, every actionId leads to the same redraw.
                if (dialog.callback != null ) {
                    FragmentAction g = (FragmentAction) dialog.callback;
                    switch (g.actionId) {
                        case 0:
                            g.fragment.expandableListView.invalidateViews();
                            return;
                        case 1:
                            g.fragment.expandableListView.invalidateViews();
                            return;
                        case 2:
                            g.fragment.expandableListView.invalidateViews();
                            return;
                        case 3:
                        default:
                            g.fragment.expandableListView.invalidateViews();
                            return;
                    }
                }
                return;
        }
    }
}
