/*
 * Sets the fragment's pending group and child positions to -1 whenever any group expands, so no
 * earlier child tap remains recorded.
 */
package app.register.listeners;

import android.widget.ExpandableListView;

import com.Syrotor.ui.register.RegeditFragment;

public final class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

    public final RegeditFragment fragment;

    public GroupExpandListener(RegeditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGroupExpand(int i) {
        fragment.pendingGroup = -1;
        fragment.pendingChild = -1;
    }
}
