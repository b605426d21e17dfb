/*
 * Handles long presses on the expandable list. A child row stores its raw group and child
 * positions in groupIdx and childIdx, which DialogClickListener's actionId 0 later passes to
 * saveAndRefresh, and raw group 7 also opens the context menu.
 */
package app.register.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.Syrotor.ui.register.RegeditFragment;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final RegeditFragment fragment;

    public ItemLongClickListener(RegeditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The id is a packed position; group-header presses return false, so they are not
        // consumed.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            fragment.groupIdx = groupPosition;
            fragment.childIdx = ExpandableListView.getPackedPositionChild(id);
            if (fragment.groupIdx == 7) {
                fragment.expandableListView.showContextMenu();
            }
            // A child long press is always consumed, even outside group 7 where no menu opens.
            return true;
        } else {
            return false;
        }
    }
}
