/*
 * Builds a RegisterDevice from fixed constructor arguments, taking only the third from the caller.
 */
package app.flowmeter;

import app.modbus2.RegisterDevice;

public final class DefaultPort extends RegisterDevice {
    public DefaultPort(int i) {
        super("NotSet", "", i, 0, 1, 0, 7);
    }
}
