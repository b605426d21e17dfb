package csv;

/**
 * The settings a monitor point CSV file may carry in "//KEY=value" lines (ModbusMonitor.importCsv
 * acts on each by its position). HEADER is the column heading that marks the header line; the rows
 * after it are read in the V2 layout.
 */
public enum ImportKey {
    VERSION,
    STATIONID,
    TIMEOUT,
    UDP,
    RETRIES,
    IPADDRESS,
    PORT,
    TCPIP,
    SERIAL,
    WRITE,
    READWRITE,
    SERVER,
    INTERVAL,
    SHOWTXRX;

    public static final String HEADER = "RegisterName";
}
