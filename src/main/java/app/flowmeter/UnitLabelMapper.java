package app.flowmeter;

import codes.ErrorCodes;
import functions.ValueMapper;

// Maps the selected unit system to the unit label shown for a channel.
public final class UnitLabelMapper implements ValueMapper {
    public final SensorChannel sensor;
    public UnitLabelMapper(SensorChannel sensor) {
        this.sensor = sensor;
    }

    /**
     * Unit class 1 gives a speed label and class 2 a temperature label, in imperial or metric
     * form. Other classes keep the unit system's own symbol.
     */
    @Override
    public final Object apply(Object o) {
        UnitType sys = (UnitType) o;
        String suffix = sys.symbol;

        switch (ErrorCodes.ordinal(sensor.unitType)) {
            case 1:
                suffix = (sys == UnitType.IMPERIAL) ? "f/s" : "m/s";
                break;
            case 2:
                suffix = (sys == UnitType.IMPERIAL) ? "\u00b0f" : "\u00b0c";
                break;
            default:
                break;
        }
        return suffix;
    }
}
