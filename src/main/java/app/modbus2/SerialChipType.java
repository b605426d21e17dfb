/*
 * Transport and adapter kinds for a serial connection, with MAX listed last.
 */
package app.modbus2;

public enum SerialChipType {
    TCPIP,
    FTDI,
    PROLIFIC,
    BLUETOOTH,
    SILAB,
    MOXA,
    CH34X,
    BLUETOOTH_BLE,
    MAX
}
