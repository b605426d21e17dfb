/*
 * A coil for a jamod process image: a digital output that can be set.
 */
package registers;

import net.wimpi.modbus.procimg.SimpleDigitalOut;

public class CoilValue extends SimpleDigitalOut {

    public CoilValue() {
        super();
    }

    public CoilValue(boolean set) {
        super(set);
    }
}
