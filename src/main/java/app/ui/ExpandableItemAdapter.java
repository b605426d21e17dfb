/*
 * Feeds an expandable list from a list of group titles and a map from each title to its child
 * strings. Group and child views are inflated once and then reused through holders stored as view
 * tags. For each row, the group position selects an int from a table, and that int decides whether
 * the child is bolded as the current choice or shown with a formatted value. AnalyticsLogger
 * decides row visibility under the monitor mode captured at construction.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.modbus2.AnalyticsLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import codes.ErrorCodes;

public final class ExpandableItemAdapter
        extends BaseExpandableListAdapter {
    public final Context context;
    public final int monitorMode;
    /**
     * Keys are the group titles in groups; a title with no entry makes getChild throw and
     * getChildrenCount return 0.
     */
    public final HashMap children;
    public final List groups;
    public String currentText;
    /**
     * Overwritten on every bind, so it holds only the last bound row's holder, as does
     * childHolder.
     */
    public GroupViewHolder groupHolder;
    public ChildViewHolder childHolder;

    public ExpandableItemAdapter(Context context, List list, LinkedHashMap linkedHashMap) {
        // Read once, so later changes to selectedPositionIndex are not seen by this adapter.
        monitorMode = ModbusMonitor.selectedPositionIndex;
        this.context = context;
        groups = list;
        children = linkedHashMap;
    }  // constructor

    @Override
    public final Object getChild(int i, int i1) {
        return ((List) children.get(groups.get(i))).get(i1);
    }  // getChild

    @Override
    public final long getChildId(int i, int i1) {
        // Child ids are positions within the group, so they change when the data changes.
        return i1;
    }  // getChildId

    @Override
    public final View getChildView(int i, int i1, boolean flag, View view, ViewGroup viewgroup) {
        // Group i always uses table entry i; a position past the table's end throws here, before
        // the try.
        int int_msg_type = com.google.common.base.EnumTables.values(8)[i];
        try {
            currentText = (String) getChild(i, i1);
            if (view == null) {
                LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService("layout_inflater");
                view = layoutinflater.inflate(com.Syrotor.Hubble.R.layout.list_item, null);
                childHolder = new ChildViewHolder();
                childHolder.childText = (TextView) view.findViewById(com.Syrotor.Hubble.R.id.txtChildItem);
                childHolder.childText.getCurrentTextColor();
                // The holder is tagged under the layout id, unlike the group row, which uses the
                // plain tag.
                view.setTag(com.Syrotor.Hubble.R.layout.list_item, childHolder);
            } else {
                childHolder = (ChildViewHolder) view.getTag(com.Syrotor.Hubble.R.layout.list_item);
            }

            // Only message types 0 and 5 get the bold highlight; the others show their value
            int typeOrdinal = ErrorCodes.ordinal(int_msg_type);
            boolean flag2 = typeOrdinal == 0 || typeOrdinal == 5;
            if (flag2) {
                boolean flag1 = false;
                switch (ErrorCodes.ordinal(int_msg_type)) {
                    case 0: {
                        // Bolds one child by logger type: ordinal 0 bolds child 0, ordinal 1 bolds
                        // child 1, and ordinals 3 and 7 bold child 2; for example, ordinal 2 bolds
                        // none.
                        int ordinal = AnalyticsLogger.getType(monitorMode).ordinal();
                        if (ordinal == 0) {
                            flag1 = i1 == 0;
                        } else if (ordinal == 1) {
                            flag1 = i1 == 1;
                        } else {
                            flag1 = (ordinal == 3 || ordinal == 7) && i1 == 2;
                        }
                        break;
                    }
                    case 5:
                        try {
                            // The child whose position equals the logger's selected index is
                            // bolded; a failing lookup leaves every child normal.
                            if (AnalyticsLogger.getSelectedIndex(monitorMode, -1, null, false) == i1) {
                                flag1 = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                if (flag1) {
                    // Style 1 is bold and 0 is normal; the style is set on both branches because a
                    // recycled view keeps the previous row's style.
                    childHolder.childText.setTypeface(null, 1);
                } else {
                    childHolder.childText.setTypeface(null, 0);
                }
            } else {
                try {
                    // For example, text "Rate" with value "9600" becomes "Rate   9600"; if
                    // formatting throws, the row reads only "Error".
                    currentText += "   " + AnalyticsLogger.formatValue(context, int_msg_type, i1, monitorMode);
                } catch (Exception e) {
                    currentText = "Error";
                    e.printStackTrace();
                }
                childHolder.childText.setTypeface(null, 0);
            }  // if

            // -16777216 is 0xFF000000, opaque black.
            childHolder.childText.setTextColor(-16777216);
            childHolder.childText.setText(currentText);
            // Unit 2 is scaled pixels, so the 14 follows the user's font-size setting.
            childHolder.childText.setTextSize(2, 14F);
            if (AnalyticsLogger.isVisible(com.google.common.base.EnumTables.values(8)[i], monitorMode)) {
                childHolder.childText.setVisibility(0);
            } else {
                // 8 removes the row from layout; 0 shows it.
                childHolder.childText.setVisibility(8);
            }
        } catch (Exception e) {
            // Any binding failure is only logged, and the view is returned as it stands, which is
            // null if inflation failed.
            e.printStackTrace();
        }
        return view;
    }  // getChildView

    @Override
    public final int getChildrenCount(int i) {
        try {
            // A missing map entry or a bad group index yields 0 instead of throwing.
            return ((List) children.get(groups.get(i))).size();

        } catch (Exception e) {
            return 0;
        }
    }  // getChildrenCount

    @Override
    public final Object getGroup(int i) {
        return groups.get(i);
    }  // getGroup

    @Override
    public final int getGroupCount() {
        return groups.size();
    }  // getGroupCount

    @Override
    public final long getGroupId(int i) {
        return i;
    }  // getGroupId


    @Override
    public final View getGroupView(int i, boolean flag, View view, ViewGroup viewgroup) {
        String s = (String) getGroup(i);
        try {
            if (view == null) {
                LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService("layout_inflater");
                view = layoutinflater.inflate(com.Syrotor.Hubble.R.layout.list_group, null);
                groupHolder = new GroupViewHolder();
                groupHolder.groupTitle = (TextView) view.findViewById(com.Syrotor.Hubble.R.id.listTitle);
                view.setTag(groupHolder);
            } else {
                groupHolder = (GroupViewHolder) view.getTag();
            }  // else
            groupHolder.groupTitle.setTypeface(null, 1);
            groupHolder.groupTitle.setTextSize(2, 16F);
            groupHolder.groupTitle.setText(s);
            // Uses the same visibility test as the children, so hiding a group also hides its
            // rows.
            if (AnalyticsLogger.isVisible(com.google.common.base.EnumTables.values(8)[i], monitorMode)) {
                groupHolder.groupTitle.setVisibility(0);
            } else {
                groupHolder.groupTitle.setVisibility(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }  // getGroupView

    @Override
    public final boolean hasStableIds() {
        // Ids are positions, so they are not stable.
        return false;
    }  // hasStableIds

    @Override
    public final boolean isChildSelectable(int i, int i1) {
        return true;
    }  // isChildSelectable
}
