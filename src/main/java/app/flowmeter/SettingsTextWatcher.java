/*
 * Passes text typed into one settings field on to a shared SerialSettings as the user types. Each
 * watcher is bound to a single field by fieldIndex. Only onTextChanged does any work: it parses or
 * looks up the new text, stores the result and sets dirty on the settings.
 */
package app.flowmeter;

import android.text.Editable;
import android.text.TextWatcher;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.modbus2.AnalyticsLogger;

public final class SettingsTextWatcher implements TextWatcher {
    public final int fieldIndex;
    public final SerialSettings settings;

    public SettingsTextWatcher(SerialSettings serialSettings, int i) {
        this.fieldIndex = i;
        this.settings = serialSettings;
    }

    public final void afterTextChanged(Editable editable) {
    }

    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        byte b;
        int index = this.fieldIndex;
        SerialSettings serialSettings = this.settings;
        // fieldIndex picks which setting this watcher edits: 0 baud, 1 data bits, 2 parity (list
        // lookup), 3 stop bits, anything else flow control.
        switch (index) {
            case 0:
                String baudText = charSequence.toString();
                serialSettings.getClass();
                ByteBuffer baudBuffer = AnalyticsLogger.buffer;
                // The -1 sentinel means unparsable or non-positive text leaves baudRate alone. For
                // example, "9600" stores 9600, while "0" or "abc" changes nothing.
                int baudRate = -1;
                try {
                    baudRate = Integer.parseInt(baudText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (baudRate > 0) {
                    serialSettings.baudRate = baudRate;
                    serialSettings.dirty = true;
                    return;
                }
                return;
            case 1:
                String dataBitsText = charSequence.toString();
                ByteBuffer dataBitsBuffer = AnalyticsLogger.buffer;
                try {
                    // Unlike baud, bad input is not ignored here. Text such as "x" or "200", which
                    // is outside the byte range, stores 0 as the data bits.
                    b = Byte.parseByte(dataBitsText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    b = 0;
                }
                serialSettings.dataBits = b;
                serialSettings.dirty = true;
                return;
            case 2:
                // Parity is stored as the index of the exact text within parityOptions, so text
                // not in the list is ignored. parityOptions must be set first, because
                // Arrays.asList throws on a null array.
                int optionIndex = Arrays.asList(serialSettings.parityOptions).indexOf(charSequence.toString());
                if (optionIndex >= 0) {
                    serialSettings.parity = (byte) optionIndex;
                    serialSettings.dirty = true;
                    return;
                }
                return;
            case 3:
                String stopBitsText = charSequence.toString();
                ByteBuffer parityBuffer = AnalyticsLogger.buffer;
                try {
                    // As with data bits, unparsable or out-of-range text stores 0 stop bits.
                    b = Byte.parseByte(stopBitsText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    b = 0;
                }
                serialSettings.stopBits = b;
                serialSettings.dirty = true;
                return;
            default:
                // Any fieldIndex outside 0 to 3 lands here. Flow control is looked up in
                // flowOptions the same way parity is, and flowOptions must be non-null too.
                int flowIndex = Arrays.asList(serialSettings.flowOptions).indexOf(charSequence.toString());
                if (flowIndex >= 0) {
                    serialSettings.flowControl = (byte) flowIndex;
                    serialSettings.dirty = true;
                    return;
                }
                return;
        }
    }
}
