/*
 * Describes one pending write: capacity and position are set by the caller, and the data is either
 * coil bits or register values. setBooleans and setInts each clear both kinds first, so only the
 * latest call's data remains, and an empty array leaves both null.
 */
package app.modbus2;

import registers.InputRegister;
import registers.RegisterValue;
import io.modbus.BitArray;

public final class SelectionState {
    public RegisterValue[] items;
    public BitArray bits;
    public int position;
    public int capacity;

    public SelectionState(int capacity) {
        this.items = null;
        this.bits = null;
        // Stays -1 until the caller assigns it, as ModbusDialogClickListener case 15 does.
        this.position = -1;
        this.capacity = capacity;
    }

    public final void setBooleans(boolean[] mask) {
        this.items = null;
        this.bits = null;
        if (mask.length > 0) {
            BitArray bitArray = new BitArray(mask.length);
            this.bits = bitArray;
            for (int i = 0; i < mask.length; i++) {
                bitArray.set(i, mask[i]);
            }
        }
    }

    public final void setInts(int[] values) {
        this.items = null;
        this.bits = null;
        if (values.length > 0) {
            RegisterValue[] array = new RegisterValue[values.length];
            this.items = array;
            for (int i = 0; i < values.length; i++) {
                // Each int becomes its own InputRegister, in the same order as the array.
                array[i] = new InputRegister(values[i]);
            }
        }
    }
}
