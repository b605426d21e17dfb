/*
 * Handles a tap on a child row of the register editor's expandable list. The tapped positions are
 * saved on the fragment, and the group position is mapped through the table from
 * EnumTables.values(8). For some groups a step runs at once: a connection index is applied to the
 * selected device, or AnalyticsLogger.handleItemSelect is called. AnalyticsLogger.getItemType then
 * picks the editor: a text dialog, a coil checklist, a spinner dialog, a message, or a port or
 * Bluetooth device picker. Each ConfirmDialog gets a FragmentAction whose actionId tells
 * DialogClickListener what to do when a button is pressed. The list is redrawn before the method
 * returns false.
 */
package app.register.listeners;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.register.RegeditFragment;

import java.util.Vector;

import app.bluetooth.dialog.DeviceListDialog;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import callbacks.ContextKey;
import codes.ErrorCodes;
import dialogs.ConfirmDialog;
import selection.SpinnerSelectListener;

public final class ChildClickListener implements ExpandableListView.OnChildClickListener {

    public final RegeditFragment fragment;

    public ChildClickListener(RegeditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // These positions must be stored before any dialog opens, because DialogClickListener's
        // actionId 1 reads them back to choose which value to write; GroupExpandListener resets
        // both to -1.
        fragment.pendingGroup = groupPosition;
        fragment.pendingChild = childPosition;
        // From here on group holds the mapped value, not the raw position.
        // ErrorCodes.ordinal(group) indexes groupKeys and selects cases, while the mapped value
        // itself is compared with 6 further down.
        int group = com.google.common.base.EnumTables.values(8)[fragment.pendingGroup];
        int child = fragment.pendingChild;
        try {
            // Cleared so a confirm in the text dialog cannot write text left from an earlier edit;
            // TextChangeListener refills it as the user types.
            fragment.currentText = "";
            try {
                // A group-specific step that runs before the editor opens, independently of the
                // item-type switch below; its failures are only printed, so the editor still
                // opens.
                switch (ErrorCodes.ordinal(group)) {
                    case 0:
                        try {
                            if (!ModbusMonitor.monitorPoints.isEmpty()) {
                                // The device at deviceIdx takes the tapped child as its connection
                                // index and is written back to the same slot of the shared
                                // monitorPoints vector; an empty vector skips this.
                                RegisterDevice selectedDevice = (RegisterDevice) ModbusMonitor.monitorPoints.elementAt(fragment.deviceIdx);
                                selectedDevice.applyConnectionIndex(child);
                                ModbusMonitor.monitorPoints.setElementAt(selectedDevice, fragment.deviceIdx);
                            }
                            break;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            break;
                        }
                    case 5:
                        try {
                            AnalyticsLogger.handleItemSelect(fragment.deviceIdx, child, fragment.context, true);
                            break;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // The item type for this group and child chooses the editor: 1 is text entry, 2 is the
            // coil checklist, 3 is a spinner, 4 shows a message only and 5 is a port or device
            // picker. Any other value opens nothing, and only the redraw at the end runs.
            switch (ErrorCodes.ordinal(AnalyticsLogger.getItemType(group, child, fragment.deviceIdx))) {
                case 1: {
                    // The shared common_dlg layout is inflated unattached, with dlgChildItems used
                    // only as the parent for layout parameters; each case hides the widgets it
                    // does not need.
                    View view2 = fragment.getLayoutInflater().inflate(R.layout.common_dlg, (ViewGroup) view.findViewById(R.id.dlgChildItems), false);
                    fragment.dialogNameView = view2.findViewById(R.id.txtItemName);
                    fragment.dialogNameView.setText(fragment.childItems.get(fragment.groupKeys.get(ErrorCodes.ordinal(group))).get(child));
                    fragment.dialogNameView.setVisibility(View.GONE);
                    fragment.valueEdit = view2.findViewById(R.id.txtEditItem);

                    String valueText = "";
                    try {
                        // Reads the current value with the false flag (DialogClickListener passes
                        // true with the new text). An Integer is shown in decimal and a String as
                        // is; null, any other type or a failed read leaves the field empty.
                        Object value = AnalyticsLogger.accessValue(fragment.context, group, child, fragment.deviceIdx, false, -1, "", 1);

                        if (value != null) {
                            if (value.getClass() == Integer.class) {
                                valueText = ((Integer) value).toString();
                            } else if (value.getClass() == String.class) {
                                valueText = value.toString();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    fragment.valueEdit.setText(valueText);

                    fragment.valueEdit.setInputType(AnalyticsLogger.getInputType(ErrorCodes.ordinal(group), child));

                    ErrorCodes.ordinal(group);
                    fragment.valueEdit.setVisibility(View.VISIBLE);
                    // The listener is attached after setText, so the prefilled value never reaches
                    // currentText: confirming without an edit leaves currentText as the empty
                    // string set above.
                    fragment.valueEdit.addTextChangedListener(new TextChangeListener(fragment, 0));

                    // Only the single edit field stays visible in this dialog; the second name,
                    // the second edit field and the spinner are hidden, and the static
                    // RegeditFragment.spinner reference is replaced.
                    TextView textView = view2.findViewById(R.id.txtItemName2);
                    textView.setVisibility(View.GONE);
                    fragment.valueEdit2 = view2.findViewById(R.id.txtEditItem2);
                    fragment.valueEdit2.setVisibility(View.GONE);
                    RegeditFragment.spinner = view2.findViewById(R.id.spItems);
                    RegeditFragment.spinner.setVisibility(View.GONE);

                    String itemName = fragment.childItems.get(fragment.groupKeys.get(ErrorCodes.ordinal(group))).get(child);
                    ConfirmDialog confirmDialog = new ConfirmDialog(itemName, view2, null, null);
                    // actionId 1 makes DialogClickListener write currentText to the item at
                    // pendingGroup and pendingChild, then redraw the list.
                    confirmDialog.callback = new FragmentAction(fragment, 1);
                    confirmDialog.show(fragment.getParentFragmentManager(), "yesNoAlert");
                    break;
                }
                case 2: {
                    try {
                        // The coil dialog opens only while at least one device is monitored; a
                        // null or empty vector ends the case.
                        Vector<RegisterDevice> devs = ModbusMonitor.monitorPoints;
                        int i = 0;
                        if (devs != null)
                            i = devs.size();
                        if (i <= 0) {
                            break;
                        }
                        int j = AnalyticsLogger.getCoilStart(fragment.deviceIdx, -1, false);
                        int cKey = AnalyticsLogger.getCoilCount(fragment.deviceIdx, -1, false);
                        // The coil count is accepted only from 1 to 255; zero, a negative count or
                        // 256 and above opens nothing. For example, start 10 and count 3 give
                        // AutoToggle, Coil 10, Coil 11 and Coil 12, filled from the top down as
                        // cKey runs 2, 1, 0.
                        if (cKey < 256 && cKey > 0) {
                            // slot 0 holds the auto-toggle entry, the coils follow it
                            String[] itemArr = new String[cKey + 1];
                            boolean[] keyArr = new boolean[cKey + 1];
                            while (--cKey >= 0) {
                                itemArr[cKey + 1] = fragment.getString(R.string.Coil) + " " + ((cKey + j));
                                // The label adds the start address, but the value is read with the
                                // zero-based offset cKey.
                                keyArr[cKey + 1] = AnalyticsLogger.getCoilValue(fragment.deviceIdx, cKey, false, false);
                            }
                            itemArr[0] = fragment.getString(R.string.AutoToggle);
                            keyArr[0] = AnalyticsLogger.getAutoToggle(fragment.deviceIdx, false, false);
                            // Labels and checked states are parallel arrays, so index i of one
                            // always describes the same entry in the other.
                            ConfirmDialog cdl = new ConfirmDialog(fragment.getString(R.string.WriteCoils), null, itemArr, keyArr);
                            // actionId 2 gets no extra work from DialogClickListener for kind 0;
                            // for other kinds it is only redrawn.
                            cdl.callback = new FragmentAction(fragment, 2);
                            cdl.show(fragment.getParentFragmentManager(), "chkmarkvalue");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    View view2 = fragment.getLayoutInflater().inflate(R.layout.common_dlg, (ViewGroup) view.findViewById(R.id.dlgChildItems), false);
                    fragment.dialogNameView = view2.findViewById(R.id.txtItemName);
                    // The comparison uses the mapped group value, not its ordinal: for mapped
                    // value 6 the name is the group key itself, otherwise the tapped child's name.
                    fragment.dialogNameView.setText((group == 6) ? fragment.groupKeys.get(ErrorCodes.ordinal(group)).toString() : fragment.childItems.get(fragment.groupKeys.get(ErrorCodes.ordinal(group))).get(child));
                    fragment.dialogNameView.setVisibility(View.GONE);
                    fragment.valueEdit = view2.findViewById(R.id.txtEditItem);
                    fragment.valueEdit.setVisibility(View.GONE);
                    TextView textView = view2.findViewById(R.id.txtItemName2);
                    textView.setVisibility(View.GONE);
                    fragment.valueEdit2 = view2.findViewById(R.id.txtEditItem2);
                    fragment.valueEdit2.setVisibility(View.GONE);
                    // Both edit fields are looked up again and reset, and both stay hidden so only
                    // the spinner shows, although valueEdit still receives the item text.
                    fragment.valueEdit = view2.findViewById(R.id.txtEditItem);
                    fragment.valueEdit.setText(AnalyticsLogger.getItemText(fragment.context, group, child, fragment.deviceIdx));
                    fragment.valueEdit.setVisibility(View.GONE);
                    fragment.valueEdit2 = view2.findViewById(R.id.txtEditItem2);
                    fragment.valueEdit2.setText("");
                    fragment.valueEdit2.setVisibility(View.GONE);
                    RegeditFragment.spinner = view2.findViewById(R.id.spItems);
                    RegeditFragment.spinner.setVisibility(View.VISIBLE);
                    // Adapter entries come from AnalyticsLogger for this item; the adapter and
                    // spinner are kept in static fields of RegeditFragment.
                    RegeditFragment.arrayAdapter = AnalyticsLogger.getItemAdapter(view.getContext(), group, child, fragment.deviceIdx);
                    RegeditFragment.arrayAdapter.setDropDownViewResource(R.layout.spinner_textview);
                    RegeditFragment.spinner.setAdapter(RegeditFragment.arrayAdapter);

                    // The preselected index comes from the stored value: an Integer or Byte is
                    // used directly, a Boolean maps true to 1 and false to 0, and any other type
                    // or a failed read keeps 0.
                    int selecteItem = 0;
                    try {
                        Object obj = AnalyticsLogger.accessValue(fragment.context, group, child, fragment.deviceIdx, false, -1, "", 1);
                        if (obj != null && obj.getClass() == Integer.class) {
                            selecteItem = (Integer) AnalyticsLogger.accessValue(fragment.context, group, child, fragment.deviceIdx, false, -1, "", 1);
                        } else if (obj != null && obj.getClass() == Byte.class) {
                            selecteItem = (Byte) AnalyticsLogger.accessValue(fragment.context, group, child, fragment.deviceIdx, false, -1, "", 1);
                        } else if (obj != null && obj.getClass() == Boolean.class) {
                            Boolean toggle = (Boolean) obj;
                            selecteItem = toggle ? 1 : 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only indexes below the adapter count are applied; a value of 5 with three
                    // entries leaves the spinner at its default.
                    if (selecteItem < RegeditFragment.spinner.getAdapter().getCount()) {
                        RegeditFragment.spinner.setSelection(selecteItem);
                    }
                    RegeditFragment.spinner.setOnItemSelectedListener(new SpinnerSelectListener(fragment, 1));
                    String itemName = fragment.childItems.get(fragment.groupKeys.get(ErrorCodes.ordinal(group))).get(child);
                    ConfirmDialog confirmDialog = new ConfirmDialog(itemName, view2, null, null);
                    // actionId 3 makes DialogClickListener only redraw the list.
                    confirmDialog.callback = new FragmentAction(fragment, 3);
                    confirmDialog.show(fragment.getParentFragmentManager(), "yesNoAlert");
                    break;
                }
                case 4: {
                    // Type 4 items open nothing on a tap and show a message instead;
                    // ItemLongClickListener opens the context menu for raw group 7 on a long
                    // press.
                    fragment.showMessage(fragment.getString(R.string.LongClickToSeeMenu), true);
                    break;
                }
                case 5: {
                    // Type 5 picks a connection: ordinal 2 lists ports from
                    // ModbusMonitor.portList, ordinal 3 opens the Bluetooth device list, and other
                    // ordinals do nothing.
                    switch (ErrorCodes.ordinal(group)) {
                        case 2: {
                            if (ModbusMonitor.portList != null && ModbusMonitor.portList.size() != 0) {
                                ConfirmDialog portListDialog = new ConfirmDialog(ModbusMonitor.portList);
                                // A tap on a port row goes to DeviceClickListener, which applies
                                // that port to the fragment's selected device and closes this
                                // dialog.
                                portListDialog.itemClickListener = new DeviceClickListener(fragment, portListDialog);
                                portListDialog.show(fragment.getActivity().getSupportFragmentManager(), "DLRegEditFragment");
                                break;
                            } else {
                                fragment.showMessage(fragment.getString(R.string.no_device_avail), false);
                                break;
                            }
                        }
                        case 3: {
                            int bleStatus = ModbusMonitor.btState;
                            DeviceListDialog deviceListDialog = new DeviceListDialog();
                            Bundle extras = new Bundle();
                            // 0 stands for an unset state, which has no ordinal
                            if ( bleStatus == 0 )
                                throw new NullPointerException();
                            // The dialog receives the state shifted down by one, so btState 3
                            // arrives as 2.
                            extras.putInt("BTState", bleStatus - 1);
                            deviceListDialog.setArguments(extras);
                            deviceListDialog.callback = new ContextKey(fragment, deviceListDialog, 13);
                            deviceListDialog.show(fragment.getActivity().getSupportFragmentManager(), "DLRegEditFragment");
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // The redraw sits in its own try so a failure here is printed rather than escaping the
            // click callback; it runs after every branch above, including ones that failed.
            fragment.expandableListView.invalidateViews();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Returning false reports the click to ExpandableListView as not consumed.
        return false;
    }
}
