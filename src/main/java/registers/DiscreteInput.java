/*
 * A jamod discrete input whose state is given when it is made.
 */
package registers;

import net.wimpi.modbus.procimg.SimpleDigitalIn;

public class DiscreteInput extends SimpleDigitalIn {

    public DiscreteInput(boolean set) {
        super(set);
    }
}
