/*
 * Handles a group collapse by reading RegeditFragment's static spinner into a local variable;
 * nothing else changes.
 */
package app.register.listeners;

import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.Syrotor.ui.register.RegeditFragment;

public final class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    @Override
    public final void onGroupCollapse(int i) {
        Spinner spinner = RegeditFragment.spinner;
    }
}
