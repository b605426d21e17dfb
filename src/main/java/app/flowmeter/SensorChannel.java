/*
 * Holds one shown and editable device value: metric and current limits, raw value, scale and
 * offset. Reads arrive through updateValue, which posts raw × scale + offset to valueLive;
 * ValueConverter maps that into valueTransformed, and UnitLabelMapper maps unitSelection into
 * unitLabel. writeState is shared with the focus handler and the polling thread: reads are taken
 * only in state 1, and edits move it away from 1 until the write is queued or the hold expires.
 */
package app.flowmeter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.modbus2.AnalyticsLogger;
import codes.ErrorCodes;

public final class SensorChannel {
    public String label = "";
    public int ordinal = 14;
    public int unitType = 1;
    public double scale = 1;
    public double offset = 1;
    public final RegisterId channelType;

    public final MutableLiveData valueLive = new MutableLiveData();
    public int decimals = 1;
    public int precision = 1;
    public final LiveData valueTransformed =
            Transformations.map(
                    valueLive,
                    new ValueConverter(this, 1)
            );

    public double metricMax = 0;
    public double maximum = 0;
    public double metricMin = 0;
    public double minimum = 0;
    public double rawValue = -1.0;
    public int regAddress = -1;
    public int address = -1;
    public long lastEditTime = 0;
    public int writeState = 1;
    public String inputText = "";
    public UnitType unitSystem = UnitType.METRIC;
    public final MutableLiveData unitSelection = new MutableLiveData();

    public final LiveData unitLabel;
    public SensorChannel(String label, float scale, RegisterId chan, int regAddr,
                         double minValue, double maxValue, int decimals, int rawAddress,
                         int dataType, int unitClass, int precision) {
        this.label = label;
        this.scale = scale;
        // Offset is always 0 after construction, so the shown value is raw × scale; e.g. scale 0.1
        // and raw 253 show 25.3.
        this.offset = 0;
        this.channelType = chan;
        this.metricMin = minValue;
        this.metricMax = maxValue;
        this.regAddress = regAddr;
        this.decimals = decimals;
        this.address = rawAddress;
        this.ordinal = dataType;
        this.unitType = unitClass;
        this.precision = precision;
        this.unitLabel = Transformations.map(
                unitSelection,
                new UnitLabelMapper(this)
        );
        // The unitSystem field is METRIC at this point, so the current limits start as copies of
        // the metric ones.
        applyUnitSystem(unitSystem);
    }

    public final FocusChangeHandler createFocusListener() {
       return new FocusChangeHandler(this, 0);
    }

    /**
     * Always starts from the metric limits, so repeated calls do not compound. Classes 0 to 2 use
     * the conversion codes ValueConverter shows them with (7, 1 and 9), and other classes stay
     * metric. unitSystem itself is not changed here.
     */
    public final void applyUnitSystem(UnitType sys) {
        maximum = metricMax;
        minimum = metricMin;

        if (sys != UnitType.METRIC) {
            switch (ErrorCodes.ordinal(unitType)) {
                case 0:
                    maximum = AnalyticsLogger.convertUnits(metricMax, 7);
                    minimum = AnalyticsLogger.convertUnits(metricMin, 7);
                    break;
                case 1:
                    maximum = AnalyticsLogger.convertUnits(metricMax, 1);
                    minimum = AnalyticsLogger.convertUnits(metricMin, 1);
                    break;
                case 2:
                    maximum = AnalyticsLogger.convertUnits(metricMax, 9);
                    minimum = AnalyticsLogger.convertUnits(metricMin, 9);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In writeState 1 the new raw value is stored and posted. Otherwise the read is dropped, so an
     * edit in progress is not overwritten; states that ErrorCodes.ordinal maps to 2 or 3 return to
     * 1 once more than 7000 ms have passed since lastEditTime.
     */
    public final void updateValue(Double rawVal, boolean edited) {
        if ((writeState == 1)) {
            rawValue = rawVal.doubleValue();
            double displayVal = rawVal.doubleValue();

            if (offset != 0 || scale != 1)
                displayVal = rawVal.doubleValue() * scale + offset;
            valueLive.postValue(displayVal);

            if (edited)
                lastEditTime = System.currentTimeMillis();
        } else {
            switch (ErrorCodes.ordinal(writeState)) {
                case 2:
                case 3:
                    if (System.currentTimeMillis() - lastEditTime > 7000)
                        writeState = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The inverse of the display mapping: (value − offset) / scale, e.g. 25.3 with scale 0.1 gives
     * 253. With a zero scale the value is stored unconverted.
     */
    public final void toRawValue(double value) {
        Double inval = Double.valueOf(value);
        if (offset != 0 || scale != 1) {
            if (scale != 0 && scale != Double.NaN)
                inval = Double.valueOf(inval.doubleValue() - this.offset) / this.scale;
        }
        rawValue = inval;
    }
}
