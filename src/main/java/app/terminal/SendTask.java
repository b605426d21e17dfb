package app.terminal;

import android.os.AsyncTask;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.TerminalFragment;

import app.modbus2.SerialChipType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one request string over the active transport in the background and appends the reply to
 * the terminal.
 */
public final class SendTask extends AsyncTask {

    public final TerminalFragment fragment;
    public SendTask(TerminalFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onPreExecute() {
    }
    @Override
    public final Object doInBackground(Object[] Params) {
        String[] values = (String[]) Params;
        TerminalFragment fragment = this.fragment;
        try {
            String data = values[0];
            // A disconnected USB session only triggers connect(). The request then falls through
            // to the other transports and may get no reply.
            if (TerminalFragment.usbSession != null) {
                if(TerminalFragment.usbSession.isConnected(fragment.connectionType))
                    return TerminalFragment.usbSession.sendRequest(data, fragment.slaveId, fragment.connectionType, fragment.devicePath);
                else
                    fragment.connect();
            }
            if (fragment.bluetoothConnection != null && fragment.connectionType == SerialChipType.BLUETOOTH) {
                // While the Bluetooth link is busy, a retry hint is returned instead of probing.
                return ((AtomicBoolean) fragment.bluetoothConnection.guard).get() ? fragment.getString(R.string.refresh_and_try_again) : fragment.bluetoothConnection.probe(fragment.bleDeviceName, data, fragment.slaveId);
            } else if (fragment.bleConnection != null && fragment.connectionType == SerialChipType.BLUETOOTH_BLE)
                return fragment.bleConnection.exchangeString(data, fragment.slaveId);
            else if (fragment.tcpConnection != null && fragment.connectionType == SerialChipType.TCPIP) {
                if(fragment.tcpConnection.ready.get())
                    return fragment.tcpConnection.query(data, fragment.slaveId);
                return "Server Not Ready, try Reconnecting";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result covers both exceptions and unmatched connection types. onPostExecute
        // shows it as "Error".
        return "";
    }
    @Override
    public final void onProgressUpdate(Object[] values) {
        String[] lines = (String[]) values;
        try {
            fragment.receiveText.append(lines[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public final void onPostExecute(Object result) {
        // Every reply, or the error marker, ends with a newline so it appears on its own line.
        result = (!((String) result).isEmpty()) ? ((String) result).concat("\n") : "Error\n";
        TerminalFragment.appendLine(fragment, (String) result);
    }
}
