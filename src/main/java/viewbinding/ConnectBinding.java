/*
 * Holds the views of the Sonic driver's connect screen so code can reach them by field. These are
 * the scrolling root, text inputs for device info, Modbus address, test pattern and USB port, and
 * drop-down fields for baud rate, data bits, flow control, parity and stop bits.
 */
package viewbinding;

import android.widget.AutoCompleteTextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputEditText;

/** View binding of sonic_fragment_connect (the Sonic driver's connect screen). */
public final class ConnectBinding {
    public final NestedScrollView rootView;
    public final TextInputEditText deviceInfo;
    public final TextInputEditText modbusAddress;
    public final TextInputEditText testPattern;
    public final TextInputEditText usbPort;
    public final AutoCompleteTextView baudRate;
    public final AutoCompleteTextView dataBits;
    public final AutoCompleteTextView flowControl;
    public final AutoCompleteTextView parity;
    public final AutoCompleteTextView stopBits;

    /**
     * Only stores the views it is given and finds or checks nothing, so each argument must already
     * be the matching view from the inflated layout.
     */
    public ConnectBinding(NestedScrollView rootView, TextInputEditText deviceInfo, TextInputEditText modbusAddress,
                          TextInputEditText testPattern, TextInputEditText usbPort, AutoCompleteTextView baudRate,
                          AutoCompleteTextView dataBits, AutoCompleteTextView flowControl, AutoCompleteTextView parity,
                          AutoCompleteTextView stopBits) {
        this.rootView = rootView;
        this.deviceInfo = deviceInfo;
        this.modbusAddress = modbusAddress;
        this.testPattern = testPattern;
        this.usbPort = usbPort;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.flowControl = flowControl;
        this.parity = parity;
        this.stopBits = stopBits;
    }
}
