package sensors;

/**
 * Phone readings listed after the hardware sensors, by the type ids the Modbus UDP server reads
 * them with: -2 time, -3 GPS location, -4 signal strength, -5 cell id, -6 location area code.
 */
public enum SensorKind {
    TIME(-2, "Time", "Phone", "Unix time in seconds"),
    GPS(-3, "GPS", "Phone", "Latitude, longitude, altitude"),
    SIGNAL(-4, "Signal strength", "Phone", "dBm, ASU, level"),
    CELL_ID(-5, "Cell ID", "Phone", "Cell id, MCC, MNC"),
    LAC(-6, "LAC", "Phone", "Location area code");

    public final int typeId;
    public final String label;
    public final String vendor;
    public final String details;

    SensorKind(int typeId, String label, String vendor, String details) {
        this.typeId = typeId;
        this.label = label;
        this.vendor = vendor;
        this.details = details;
    }
}
