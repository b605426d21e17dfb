package app.modbus.slave;

import registers.HoldingRegister;

// A default (zero) entry that pads the image's input-register vector.
public final class HoldingRegisterEntry extends HoldingRegister {
}
