/*
 * Handles a tap on a row of the port picker opened by ChildClickListener. The row's position
 * selects a PortEntry from ModbusMonitor.portList. Its address becomes the FTDI connection of the
 * fragment's selected device, and its USB device id is packed into slotG. The list is then redrawn
 * and the dialog dismissed.
 */
package app.register.listeners;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.ui.register.RegeditFragment;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import dialogs.ConfirmDialog;
import serial.PortEntry;

public final class DeviceClickListener implements View.OnClickListener {

    public final RegeditFragment fragment;
    public final ConfirmDialog dialog;

    public DeviceClickListener(RegeditFragment fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Rows must carry their RecyclerView.ViewHolder as the view tag; its adapter position
        // indexes portList directly.
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
        int adapterPosition = holder.getAdapterPosition();
        String deviceName = ((PortEntry) ModbusMonitor.portList.get(adapterPosition)).address;
        int br = ((PortEntry) ModbusMonitor.portList.get(adapterPosition)).usbDevice.getDeviceId();

        // A null or empty address ignores the tap and keeps the dialog open.
        if (deviceName != null && !deviceName.isEmpty()) try {
            fragment.selectedDevice.setConnectionType(SerialChipType.FTDI, deviceName);
            RegisterDevice device = fragment.selectedDevice;
            if (br >= 0) {
                try {
                    // slotG is parsed as an int, and the id is packed at position 1 through
                    // setPackedField after a byte cast, so id 200 becomes -56; a non-numeric slotG
                    // is reset to "0".
                    device.slotG = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(device.slotG).intValue(), (byte) br, 1));
                } catch (Exception e) {
                    device.slotG = String.valueOf(0);
                }
            }
            ((PortEntry) ModbusMonitor.portList.get(adapterPosition)).usbDevice.getVendorId();
            ((PortEntry) ModbusMonitor.portList.get(adapterPosition)).usbDevice.getProductId();

            fragment.expandableListView.invalidateViews();
            // The dialog is dismissed only after a successful update; an exception leaves the
            // picker open.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
