package app.modbus.slave;

import registers.InputRegister;

// A default (zero) entry that pads the image's holding-register vector.
public final class InputRegisterEntry extends InputRegister {

    public InputRegisterEntry() {
        super(0);
    }
}
