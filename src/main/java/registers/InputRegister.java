/*
 * A writable jamod SimpleRegister, starting at value, typed as both register interfaces.
 */
package registers;

import net.wimpi.modbus.procimg.SimpleRegister;

public class InputRegister extends SimpleRegister implements RegisterValue, RegisterArray {

    public InputRegister(int value) {
        super(value);
    }
}
