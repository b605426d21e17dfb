package io;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.msg.ModbusMessage;

/**
 * A Modbus client over some channel: sends a request and reads the reply.
 */
public interface ModbusClient {
    void sendRequest(ModbusMessage message) throws ModbusException;

    ModbusMessage readResponse() throws ModbusException;
}
