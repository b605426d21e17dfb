package selection;

import android.view.View;
import android.widget.AdapterView;

import com.Syrotor.ui.register.RegeditFragment;

import app.modbus2.AnalyticsLogger;

/**
 * Kind 1: the register editor's list row. The picked entry is written at once to the row last
 * tapped (pendingGroup, pendingChild) of the edited point, unless it is the current one.
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final RegeditFragment fragment;

    public SpinnerSelectListener(RegeditFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 1:
                try {
                    int group = com.google.common.base.EnumTables.values(8)[fragment.pendingGroup];
                    Object current = AnalyticsLogger.accessValue(fragment.context, group, fragment.pendingChild, fragment.deviceIdx, false, -1, "", 1);
                    if (!Integer.valueOf(position).equals(current)) {
                        AnalyticsLogger.accessValue(fragment.context, group, fragment.pendingChild, fragment.deviceIdx, true, position, "", 1);
                        fragment.expandableListView.invalidateViews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
