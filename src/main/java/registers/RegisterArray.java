package registers;

/**
 * A read-only register, as an input-register range holds them: jamod's InputRegister.
 */
public interface RegisterArray extends net.wimpi.modbus.procimg.InputRegister {
}
