package registers;

/**
 * A readable and writable register: jamod's Register.
 */
public interface RegisterValue extends net.wimpi.modbus.procimg.Register {
}
