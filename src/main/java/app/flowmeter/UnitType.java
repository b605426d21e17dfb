/*
 * Lists unit kinds, each paired with its short unit symbol string.
 */
package app.flowmeter;

public enum UnitType {
    METRIC("mm"),
    IMPERIAL("in"),
    METER_PER_SEC("m/s"),
    FEET_PER_SEC("f/s"),
    TEMPERATURE("c");

    public final String symbol;

    UnitType(String symbol) {
        this.symbol = symbol;
    }
}
