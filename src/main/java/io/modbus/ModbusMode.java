/*
 * Lower-cases the given mode and keeps it only if it is ascii, rtu or bin, so RTU becomes rtu.
 */
package io.modbus;

public final class ModbusMode {

    public String mode;

    public final void setMode(String m) {
        String tmp = m.toLowerCase();
        if (tmp.equals("ascii") || tmp.equals("rtu") || tmp.equals("bin")) {
            this.mode = tmp;
        } else {
            // Any other name, such as tcp, falls back to ascii.
            this.mode = "ascii";
        }
    }
}
