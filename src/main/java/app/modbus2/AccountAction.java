/*
 * Enumerates account and sheet actions, ending with a MAX entry.
 */
package app.modbus2;

public  enum AccountAction {
    LOGOFF,
    LOGIN,
    CHANGE_ACCOUNT,
    READ_SHEET,
    WRITE_SHEET,
    CREATE_SHEET,
    MAX,
}
