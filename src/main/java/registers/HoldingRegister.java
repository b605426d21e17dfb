/*
 * A jamod register that starts at a given value and can be used through both of this package's
 * register interfaces.
 */
package registers;

import net.wimpi.modbus.procimg.SimpleRegister;

public class HoldingRegister extends SimpleRegister implements RegisterValue, RegisterArray {

    public HoldingRegister() {
        super();
    }

    public HoldingRegister(int value) {
        super(value);
    }
}
