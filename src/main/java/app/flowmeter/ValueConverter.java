package app.flowmeter;

import android.util.Log;

import functions.Mapper;
import app.modbus2.AnalyticsLogger;
import codes.ErrorCodes;

public final class ValueConverter implements Mapper {
    public final int kind;
    public final Object source;

    public ValueConverter(Object obj, int i) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Object apply(Object obj) {
        // Both kinds cast the input to Double. Format then branches on kind.
        switch (this.kind) {
            case 0:
                return format((Double) obj);
            default:
                return format((Double) obj);
        }
    }

    public final String format(Double d) {
        int i = this.kind;
        Object obj = this.source;
        switch (i) {
            case 0:
                try {
                    if (((FlowMeterViewModel) obj).zeroOffset != null) {
                        // The running total is divided by 30 and formatted with 2 decimals, e.g. a
                        // total of 90.0 gives 3.
                        return AnalyticsLogger.formatNumber(2, ((Double) ((FlowMeterViewModel) obj).zeroOffset.d()).doubleValue() / 30.0d);
                    }
                    return "";
                } catch (Exception e) {
                    Log.e("Test34343", e.getMessage());
                    return "";
                }
            default:
                SensorChannel sensorChannel = (SensorChannel) obj;
                // b values 0, 1 and 2 select codes 7, 1 and 9. Any other b prints the bare number
                // with the channel's decimals.
                int b = ErrorCodes.ordinal(sensorChannel.unitType);
                int precision = sensorChannel.precision;
                int decimals = sensorChannel.decimals;
                if (b == 0) {
                    return AnalyticsLogger.formatWithUnit(sensorChannel.unitSystem, d.doubleValue(), 7, decimals, precision);
                }
                if (b == 1) {
                    return AnalyticsLogger.formatWithUnit(sensorChannel.unitSystem, d.doubleValue(), 1, decimals, precision);
                }
                if (b != 2) {
                    return AnalyticsLogger.formatNumber(decimals, d.doubleValue());
                }
                return AnalyticsLogger.formatWithUnit(sensorChannel.unitSystem, d.doubleValue(), 9, decimals, precision);
        }
    }
}
