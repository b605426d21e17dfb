/*
 * Jamod's illegal-address exception under this package's name, with no message.
 */
package registers;

public class IllegalAddressException extends net.wimpi.modbus.procimg.IllegalAddressException {

    public IllegalAddressException() {
        super();
    }
}
