/*
 * Picks a RegisterDevice from ModbusMonitor.monitorPoints by the deviceIdx argument and shows its
 * settings as an expandable list. Each category gets one group, filled from string resources, live
 * sensor names or the device's coded messages. A context menu offers seven entries; the chosen id
 * is turned into an action value and passed to onItemAction with the current groupIdx and
 * childIdx. Actions 2 and 3 open a ConfirmDialog prefilled through AnalyticsLogger.accessValue,
 * and actions 4 to 7 go straight to saveAndRefresh, which writes through accessValue and reloads
 * the coded message group. All monitor points are saved through AnalyticsLogger when the view is
 * destroyed or editActions runs.
 */
package com.Syrotor.ui.register;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;
import com.google.common.base.EnumTables;

import dialogs.ConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import app.register.listeners.ChildClickListener;
import app.register.listeners.FragmentAction;
import app.register.listeners.GroupCollapseListener;
import app.register.listeners.GroupExpandListener;
import app.register.listeners.ItemLongClickListener;
import app.register.listeners.TextChangeListener;

import codes.ErrorCodes;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

import app.ui.ExpandableItemAdapter;

import sensors.SensorMonitor;

/**
 * Edits register settings for one device, picked by the "deviceIdx" argument. There is one list
 * group per category from ErrorCodes.ordinal over EnumTables.values(8).
 */
public class RegeditFragment extends Fragment {

    public View rootView;
    /**
     * This is -1 until onCreate reads the argument, and it stays -1 if the fragment has no
     * arguments, while a bundle without the key yields 0. onCreateView reports an out-of-range
     * value with a toast.
     */
    public int deviceIdx = -1;
    public ExpandableListView expandableListView;
    public TextView itemNameView;
    /**
     * Insertion order gives group order. A group at position i is addressed as EnumTables.values(8)[i].
     * That holds only while every value maps to a distinct category from 0 to 7.
     */
    public final LinkedHashMap<String, List<String>> childItems = new LinkedHashMap();
    /**
     * A snapshot of childItems' keys, taken once in onCreateView; groupIdx indexes it to find a
     * group's child list.
     */
    public ArrayList<String> groupKeys;
    public ExpandableItemAdapter expandableAdapter;
    /**
     * This stays null when deviceIdx is out of range, and then no device name is shown.
     */
    public RegisterDevice selectedDevice = null;
    public int pendingGroup = -1;
    public int pendingChild = -1;

    /**
     * The group and child the menu acts on; both are -1 by default, and onItemAction does nothing
     * while either is negative.
     */
    public int groupIdx = -1;
    public int childIdx = -1;
    /**
     * Reset to 1 at the start of every onItemAction call, then set to the action value only when
     * both indices are valid.
     */
    public int actionType = 1;
    /**
     * Text handed to saveAndRefresh for actions that skip the dialog.
     */
    public String currentText = "";
    public TextView dialogNameView;
    public EditText valueEdit;
    public EditText valueEdit2;
    /**
     * Static, so every instance shares it and it outlives this fragment; onDestroyView clears it
     * and arrayAdapter so they do not hold views of a destroyed layout.
     */
    public static Spinner spinner;
    /**
     * The activity's base context, set in onCreate. If that step failed it stays null, and later
     * uses that need it throw into their catch blocks.
     */
    public Context context = null;

    public static ArrayAdapter arrayAdapter = null;
    public RegeditFragment() {
        try {
            // A no-argument Handler binds to the current thread's Looper and throws on a thread
            // without one; the catch keeps construction from failing.
            new Handler();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A null argument bundle throws here, which leaves deviceIdx at -1 and may leave
            // context unset.
            deviceIdx = this.getArguments().getInt("deviceIdx");
            context = getActivity().getBaseContext();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_scrolling_regedit, container, false);


        try {
            expandableListView = rootView.findViewById(R.id.expandableSettingsListView);
            itemNameView =  rootView.findViewById(R.id.xVItemName);
            // Registering makes the list show the menu from onCreateContextMenu; onDestroyView and
            // editActions undo it.
            this.registerForContextMenu(expandableListView );


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            try {

                // Bounds check against the shared monitorPoints list. For example, with 3 points
                // the indices 0 to 2 pass, while -1 or 3 shows the raw index as a toast.
                if (deviceIdx >= 0 && deviceIdx < ModbusMonitor.monitorPoints.size()) {
                    selectedDevice = (RegisterDevice) ModbusMonitor.monitorPoints.get(deviceIdx);
                    if (selectedDevice != null) {
                        // For example, device 2 named Pump shows "2-Pump".
                        itemNameView.setText(String.valueOf(deviceIdx) + "-" + selectedDevice.deviceName);
                    }
                } else
                    showMessage(String.valueOf(deviceIdx),false);
            }
            catch (Exception e)
            {
                Log.e("ErrSettingModbusIdx", e.getMessage());
                e.printStackTrace();
            }

            // Groups are inserted in the order EnumTables.values(8) yields, not in the order of
            // the case labels below; a value whose category falls outside 0 to 7 adds no group.
            for (final int RegisterType : EnumTables.values(8)) {
                List<String> child;
                String groupKey;
                switch (ErrorCodes.ordinal(RegisterType)) {
                    case 0:

                        child = Arrays.asList(getResources().getStringArray(R.array.CommChannelsNew));
                        groupKey = getString(R.string.channel);
                        this.childItems.put(groupKey, child);
                        break;
                    case 2:

                        child = Arrays.asList(getResources().getStringArray(R.array.SerialDevice));
                        groupKey = getString(R.string.serial_device);
                        this.childItems.put(groupKey, child);
                        break;
                    case 1:

                        child = Arrays.asList(getResources().getStringArray(R.array.RemoteIPDevice));
                        groupKey = getString(R.string.tcpip_device);
                        this.childItems.put(groupKey, child);
                        break;
                    case 4:

                        child = Arrays.asList(getResources().getStringArray(R.array.ModbusRegister));
                        groupKey = getString(R.string.modbus_configuration);
                        this.childItems.put(groupKey, child);
                        break;
                    case 3:

                        child = Arrays.asList(getString(R.string.device));
                        groupKey = getString(R.string.bluetooth);
                        this.childItems.put(groupKey, child);
                        break;
                    case 5:

                        child = Arrays.asList(getResources().getStringArray(R.array.Sensors));

                        // A SensorMonitor is constructed before the static sensorNames list is
                        // read, and the default Sensors array is kept when that list is null or
                        // empty.
                        SensorMonitor mS = new SensorMonitor(context);
                        if (SensorMonitor.sensorNames != null && !SensorMonitor.sensorNames.isEmpty())
                            child = SensorMonitor.sensorNames;

                        groupKey = getString(R.string.sensors);
                        this.childItems.put(groupKey, child);
                        break;
                    case 6:

                        child = Arrays.asList(getResources().getStringArray(R.array.Math));
                        groupKey = getString(R.string.math);
                        this.childItems.put(groupKey, child);
                        break;
                    case 7:

                        // The device's coded messages replace the CodeTranslator default whenever
                        // at least one exists.
                        child = AnalyticsLogger.getCodedMessages(deviceIdx);
                        if (child.isEmpty())
                            child = Arrays.asList(getResources().getStringArray(R.array.CodeTranslator));
                        groupKey = getString(R.string.coded_message);
                        this.childItems.put(groupKey, child);
                        break;

                }
            }
            // Copying the keys fixes group positions for the adapter and for the groupIdx lookups
            // in onItemAction.
            this.groupKeys = new ArrayList<>(childItems.keySet());
            expandableAdapter =
                    new ExpandableItemAdapter(context, groupKeys, childItems);
            expandableListView.setAdapter(expandableAdapter);

            // This method is called when the group is expanded
            expandableListView.setOnGroupExpandListener(new GroupExpandListener(this));
            // This method is called when the group is collapsed
            expandableListView.setOnGroupCollapseListener(new GroupCollapseListener());
            // This method is called when the child in any group is clicked
            expandableListView.setOnChildClickListener(new ChildClickListener(this));
            //item view for modification
            expandableListView.setOnItemLongClickListener(new ItemLongClickListener(this));
            expandableListView.invalidate();
        }
        catch (Exception e)
        {
            Log.e("Error D2332", e.getMessage());
            e.printStackTrace();
        }
        return rootView;
    }


    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        try {
            // Ids 0 to 6 come from onCreateContextMenu, including 0 for cancel. They are mapped by
            // index through EnumTables.values(7). Other ids go to the superclass.
            if (item.getItemId() < 7) {
                // The menu id is used as an index. For example, id 2 passes
                // EnumTables.values(7)[2] as the action, along with the current groupIdx and
                // childIdx fields.
                onItemAction(EnumTables.values(7)[item.getItemId()],groupIdx,childIdx);
                return true;
            }
            return super.onContextItemSelected(item);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the item is reported as not handled.
            return false;
        }
    }

    /**
     * Does the same unregister-and-save as onDestroyView, but does not clear the static spinner
     * and arrayAdapter.
     */
    public void editActions(View view) {
        try {
            this.unregisterForContextMenu(expandableListView);
            AnalyticsLogger.saveMonitorPoints(context.getApplicationContext(), ModbusMonitor.monitorPoints);
            return;
        }
        catch (Exception e)
        {
            try {
                e.printStackTrace();
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }

    }
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        spinner = null;
        arrayAdapter = null;
        try {
            this.unregisterForContextMenu(expandableListView);
            // Saves the whole monitorPoints list, not just the edited device, each time the view
            // goes away.
            AnalyticsLogger.saveMonitorPoints(context.getApplicationContext(), ModbusMonitor.monitorPoints);
            return;
        }
        catch (Exception e)
        {
            try {
                e.printStackTrace();
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
    }
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            menu.setHeaderTitle(R.string.context_menu);
            // Ids 0 to 6 index EnumTables.values(7) in onContextItemSelected, and any id of 7 or
            // more is passed to the superclass there.
            menu.add(0, 0, 0, this.getString(R.string.cancel));
            menu.add(0, 1, 0, this.getString(R.string.add));
            menu.add(0, 2, 0, this.getString(R.string.Change));
            menu.add(0, 3, 0, this.getString(R.string.move_up));
            menu.add(0, 4, 0, this.getString(R.string.move_down));
            menu.add(0, 5, 0, this.getString(R.string.Remove));
            menu.add(0, 6, 0, this.getString(R.string.RemoveAll));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public final void onItemAction(int action, int groupIdx,
                              int childIdx) {
        // Resetting first means an early return leaves actionType at 1 rather than a stale earlier
        // action.
        this.actionType = 1;

        try {
            if ((groupIdx < 0) || (childIdx < 0))
                return ;

            actionType =  action;

            // 1 and 2 open the edit dialog, 3 to 6 are applied directly
            switch(action - 1) {
                // Cases compare action minus one. For example, action 3 hits case 2 and opens the
                // dialog, action 5 hits case 4 and saves directly, and action 1 reaches the
                // default and does nothing.
                case 1:
                case 2:

                    final  LayoutInflater inflater =  getLayoutInflater();
                    // With attachToRoot false, dlgChildItems only supplies layout parameters, and
                    // the dialog owns the inflated layout.
                    final  View vlayout = inflater.inflate(R.layout.common_dlg, rootView.findViewById(R.id.dlgChildItems), false);

                    dialogNameView = (TextView) vlayout.findViewById(R.id.txtItemName);
                    dialogNameView.setText(getString(R.string.add));
                    dialogNameView.setVisibility(View.VISIBLE);

                    String value="";
                    valueEdit = (EditText) vlayout.findViewById(R.id.txtEditItem);
                    try {

                        // Reads the current value for this group, child and device. It is called
                        // with false, -1 and an empty string, whereas saveAndRefresh calls it with
                        // true and the text; group position i maps to EnumTables.values(8)[i].
                        final Object cValue = AnalyticsLogger.accessValue(context, EnumTables.values(8)[groupIdx]
                                , childIdx,deviceIdx,false,-1,"",action);

                        // An Integer becomes its decimal text, so 42 gives "42"; a String is used
                        // as is, and null, any other type or a failed read leaves the field empty.
                        if (cValue!= null) {
                            if (cValue.getClass() == Integer.class)
                                value = ((Integer) cValue).toString();
                            else if (cValue.getClass() == String.class)
                                value = cValue.toString();
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    valueEdit.setText(value);
                    valueEdit.setHint("1=Pump Started");
                    // The input type is chosen per group and child, so the soft keyboard matches
                    // the setting being edited.
                    valueEdit.setInputType(AnalyticsLogger.getInputType(groupIdx, childIdx));
                    valueEdit.setVisibility(View.VISIBLE);
                    valueEdit.addTextChangedListener(new TextChangeListener(this, 1));


                    TextView dialogNameView2 = (TextView) vlayout.findViewById(R.id.txtItemName2);

                    // Only the first label and field are used here; the second field and the
                    // spinner stay hidden.
                    dialogNameView2.setVisibility(View.GONE);
                    valueEdit2 = (EditText) vlayout.findViewById(R.id.txtEditItem2);
                    valueEdit2.setVisibility(View.GONE);

                    spinner = (Spinner) vlayout.findViewById(R.id.spItems);
                    spinner.setVisibility(View.GONE);
                    // The dialog title is the child's text, found through groupKeys and then
                    // childItems. For example, groupIdx 0 and childIdx 1 give the second entry of
                    // the first group.
                    ConfirmDialog yesnoClearStepsDlg = new ConfirmDialog((String) ((List) childItems.get(groupKeys.get(groupIdx))).get(childIdx), vlayout , null,null);
                    yesnoClearStepsDlg.callback = new FragmentAction(   this, 0);
                    yesnoClearStepsDlg.show(getParentFragmentManager(), "decoderyesnodlg");
                    break;
                case 3:
                case 4:
                    // This uses the groupIdx and childIdx fields, not the parameters; the two
                    // agree when the call comes from onContextItemSelected.
                    saveAndRefresh(context, this.groupIdx, this.childIdx, deviceIdx, currentText,action);
                    break;
                case 5:
                case 6:
                    saveAndRefresh(context, this.groupIdx, this.childIdx, deviceIdx, currentText,action);
                    break;
                default:
                    break;

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return;
    }



    /**
     * Writes thisString for the given group, child and device through accessValue. Only the coded
     * message group is then reloaded, and the other groups keep the lists built in onCreateView.
     */
    public final void saveAndRefresh(Context context, int groupIdx, int childIdx, int deviceIdx,String thisString, int action) {
        try {
             AnalyticsLogger.accessValue(context, EnumTables.values(8)[groupIdx]
                    , childIdx, deviceIdx, true, -1, thisString, action);


            List recordList  = AnalyticsLogger.getCodedMessages(deviceIdx);
            if(recordList.isEmpty())
                recordList= Arrays.asList(getResources().getStringArray(R.array.CodeTranslator));
            // Putting an existing key into a LinkedHashMap replaces its value without moving it,
            // so group order and groupKeys stay aligned. An empty list falls back to the
            // CodeTranslator array, as in onCreateView.
            this.childItems.put(getString(R.string.coded_message), recordList);
            // Invalidating and then signalling a change makes the list rebuild its rows, and
            // invalidateViews redraws the rows already on screen.
            expandableAdapter.notifyDataSetInvalidated();
            expandableAdapter.notifyDataSetChanged();
            expandableListView.invalidateViews();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * messageId is shown as literal text, not looked up as a resource. If dialog is true, an
     * AlertDialog opens whose OK button only dismisses it; otherwise a long toast is shown using
     * context.
     */
    public final void showMessage(
            String messageId, boolean dialog) {
        try {

            String DialogString = messageId;
            if (dialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(DialogString);
                builder.setNeutralButton(getString(R.string.OK), null);
                builder.create().show();
            } else {
                Toast.makeText(this.context, DialogString, Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
