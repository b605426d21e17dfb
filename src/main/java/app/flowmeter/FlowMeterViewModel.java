/*
 * Holds the state behind a flow meter: a static list of sensor channels, a list of configured
 * register devices and observable values. The constructor sets the observable flags, builds the
 * device list from the serial settings, loads the channel table and then starts a background
 * integrator thread, which onCleared interrupts. Channels are looked up by register id or by list
 * position, and both lookups read one static LiveData, so every instance shares the same table and
 * each new instance replaces it. Device-info text is split into fixed-width fields, and one digit
 * of its serial number narrows the pipe outer diameter limits on the shared channel.
 */
package app.flowmeter;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import codes.ErrorCodes;

/**
 * The constructor runs setValue on several LiveData fields, and LiveData.setValue must be called
 * on the main thread, so instances must be created there.
 */
public final class FlowMeterViewModel extends ViewModel {
    public final MutableLiveData statusData = new MutableLiveData();
    /**
     * A Vector, so each single add or clear is synchronized, but openConnections clears and
     * refills it in separate steps, so a reader on another thread can see it empty or partly
     * filled.
     */
    public Vector<RegisterDevice> connections = new Vector<>();
    public final byte[] buffer = new byte[500];
    /**
     * openConnections reads the host and the TCP flag from here once per call. Changing these
     * settings has no effect until openConnections runs again.
     */
    public final SerialSettings settings = new SerialSettings();
    public int index = 0;
    /**
     * Static and shared by every instance. It is null until loadParameters first runs, and both
     * lookup methods check for that before reading it.
     */
    public static MutableLiveData<List<SensorChannel>> parameters;
    public final MutableLiveData<Double> zeroOffset;
    public final MutableLiveData<Boolean> connected = new MutableLiveData<>();
    /**
     * Derived from zeroOffset by the mapping set up in the constructor, so it changes whenever
     * zeroOffset is set.
     */
    public final MediatorLiveData<Double> displayValue;
    public MutableLiveData<Boolean> busy = new MutableLiveData<>();
    public Thread integrator;

    /**
     * Retrieves a parameter based on the provided ChannelType.
     *
     * @param ChannelType The register ID to search for
     * @return The SensorChannel object if found, otherwise null
     */
    public static SensorChannel findParameter(RegisterId ChannelType) {
        // Returns null before loadParameters has ever run. Once the LiveData exists, getValue is
        // read without a null check, so the list must also have been set.
        if (FlowMeterViewModel.parameters == null)
            return null;

        if (FlowMeterViewModel.parameters.getValue().size() > 0) {
            if (FlowMeterViewModel.parameters != null) {
                List<SensorChannel> channels = FlowMeterViewModel.parameters.getValue();

                // This is a linear scan that returns the first channel whose id is the same
                // reference. The lookup goes by id rather than by address because addresses repeat
                // in the table: 400001 belongs to Fixedtestpattern12340, TransducerTypeList and
                // TransducerWedgeAngledeg.
                for (SensorChannel channel : channels) {
                    if (channel.channelType == ChannelType) {
                        return channel;
                    }
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Indexes straight into the list that loadParameters built, so positions follow its insertion
     * order. A position equal to or past the size gives null, and so does an empty list.
     */
    public static SensorChannel getParameter(final int position) {
        return FlowMeterViewModel.parameters == null
                ? null
                : (
                FlowMeterViewModel.parameters.getValue().size() > 0 && position < FlowMeterViewModel.parameters.getValue().size()
                        ? (SensorChannel) FlowMeterViewModel.parameters.getValue().get(position)
                        : null
        );
    }

    /**
     * Rebuilds the device list from scratch. One candidate is built for each value from
     * EnumTables.values(6), and only values whose ErrorCodes.ordinal is 1 to 4 produce a device.
     */
    public final void openConnections() {
        if (this.connections == null) {
            this.connections = new Vector<>();
        }

        // The list is cleared before it is refilled, so a repeated call replaces the devices
        // instead of adding duplicates.
        this.connections.clear();
        final String address = settings.ipAddress;
        // The transport choice is read once, before the loop, so every device in one call uses the
        // same connection type.
        final boolean useTcp = settings.tcpEnabled;

        for (int i : com.google.common.base.EnumTables.values(6)) {
            RegisterDevice device = null;
            new DefaultPort(1);
            // Each candidate gets the same host, port 502 and serial framing (115200 baud, 8 data
            // bits, parity 0, 1 stop bit). Only the name, base address, length and type settings
            // differ between slots.
            RegisterDevice candidate = new DefaultPort(7);

            try {
                candidate.setEnabled(true);
                // TCP sets connection type TCPIP and connectionState 2. Otherwise the type is FTDI
                // and connectionState is 7.
                if (useTcp) {
                    candidate.applyConnectionType(SerialChipType.TCPIP);
                    candidate.connectionState = 2;
                } else {
                    candidate.applyConnectionType(SerialChipType.FTDI);
                    candidate.connectionState = 7;
                }

                candidate.setHost(address);
                candidate.port = 502;
                candidate.setBaudRate(115200);
                candidate.setDataBits((byte) 8);
                candidate.setParity((byte) 0);
                candidate.setStopBits((byte) 1);
                candidate.setLocked(true);
                // The slot picks the register block. For example, slot 2 gives base 400301, length
                // 33 and dataType 8. Any slot outside 1 to 4 leaves device null, so that value
                // adds nothing.
                int slot = ErrorCodes.ordinal(i);
                if (slot != 1) {
                    if (slot != 2) {
                        if (slot != 3) {
                            if (slot == 4) {
                                candidate.deviceName = com.google.common.base.EnumTables.sonicBlockName(i);
                                candidate.baseAddress = 400526;
                                candidate.length = 125;
                                device = candidate;
                            }
                        } else {
                            candidate.deviceName = com.google.common.base.EnumTables.sonicBlockName(i);
                            candidate.baseAddress = 400401;
                            candidate.length = 125;
                            device = candidate;
                        }
                    } else {
                        // This is the same base address as the DeviceInfo channel in
                        // loadParameters, which parseDeviceInfo reads.
                        candidate.deviceName = com.google.common.base.EnumTables.sonicBlockName(i);
                        candidate.baseAddress = 400301;
                        candidate.length = 33;
                        candidate.dataType = 8;
                        device = candidate;
                    }
                } else {
                    // Slot 1 is the only block that also sets byteOrder. It has length 124, while
                    // slots 3 and 4 have 125.
                    candidate.deviceName = com.google.common.base.EnumTables.sonicBlockName(i);
                    candidate.baseAddress = 400001;
                    candidate.length = 124;
                    candidate.dataType = 6;
                    candidate.byteOrder = 4;
                    device = candidate;
                }
            } catch (Exception e) {
                // device is assigned only at the end of each branch. A setter that throws
                // therefore leaves it null, so the failed candidate is skipped and the loop goes
                // on to the next value.
                e.printStackTrace();
            }

            // Values that match no slot, and candidates that failed, both reach here with device
            // null and are left out.
            if (device != null) {
                this.connections.add(device);
            }
        }
    }


    /**
     * Fills the shared static table. An existing LiveData is reused rather than replaced, so
     * observers that are already attached receive the new list.
     */
    public static void loadParameters() {
        try {
            float defaultMultiplier = 1.0F;
            if (FlowMeterViewModel.parameters == null) {
                FlowMeterViewModel.parameters = new MutableLiveData<>();
            }

            // Insertion order is part of the contract, because getParameter returns channels by
            // their position in this list.
            List<SensorChannel> allParameters = new ArrayList<>();

            // The first sixteen entries use consecutive odd addresses from 400001 to 400031,
            // stepping by two.
            allParameters.add(new SensorChannel("Fixedtestpattern12340", 1.0F, RegisterId.Fixedtestpattern12340, 400001, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FlowVelocityms", 1.0F, RegisterId.FlowVelocityms, 400003, -1.0D, -1.0D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FlowRateVolumetricm3s", 1.0F, RegisterId.FlowRateVolumetricm3s, 400005, -1.0D, -1.0D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FlowRateMasskgs", 1.0F, RegisterId.FlowRateMasskgs, 400007, -1.0D, -1.0D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FlowRateHeatJs", 1.0F, RegisterId.FlowRateHeatJs, 400009, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("AmplifiergaindB", 1.0F, RegisterId.AmplifiergaindB, 400011, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("SignalAmplitudedB", 1.0F, RegisterId.SignalAmplitudedB, 400013, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("SignalNoisedB", 1.0F, RegisterId.SignalNoisedB, 400015, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("SNRdB", 1.0F, RegisterId.SNRdB, 400017, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("DeltaTimeDifferencens", 1.0F, RegisterId.DeltaTimeDifferencens, 400019, -1.0D, -1.0D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("UpstreamTransitTimeus", 1.0F, RegisterId.UpstreamTransitTimeus, 400021, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("DownstreamTransitTimeus", 1.0F, RegisterId.DownstreamTransitTimeus, 400023, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ArrivalBin", 1.0F, RegisterId.ArrivalBin, 400025, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("SignalDiagnostic1us", 1.0F, RegisterId.SignalDiagnostic1us, 400027, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("SignalDiagnostic2ADU", 1.0F, RegisterId.SignalDiagnostic2ADU, 400029, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ErrorCode", 1.0F, RegisterId.ErrorCode, 400031, -1.0D, -1.0D, 1, -1, 14, 4, 1));

            // From here on, addresses start again at 400001 and the odd and even series
            // interleave. The table therefore cannot be keyed by address, only by RegisterId.
            allParameters.add(new SensorChannel("TransducerTypeList", defaultMultiplier, RegisterId.TransducerTypeList, 400001, 0.0D, 2.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("TransducerWedgeAngledeg", defaultMultiplier, RegisterId.TransducerWedgeAngledeg, 400001, 1.0D, 90.0D, 1, 16, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerSOS20ms", defaultMultiplier, RegisterId.TransducerSOS20ms, 400003, 500.0D, 7000.0D, 1, 16, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerSOS60ms", defaultMultiplier, RegisterId.TransducerSOS60ms, 400005, 500.0D, 7000.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerCrystalOffsetm", 1000.0F, RegisterId.TransducerCrystalOffsetm, 400007, 0.001D, 0.1D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerSpacingOffsetm", 1000.0F, RegisterId.TransducerSpacingOffsetm, 400009, 0.001D, 0.1D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerFrequencyCode", defaultMultiplier, RegisterId.TransducerFrequencyCode, 400002, 0.0D, 1.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("TransducerDeltaTimeOffsetns", defaultMultiplier, RegisterId.TransducerDeltaTimeOffsetns, 400011, -2.0E-8D, 2.0E-8D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("TransducerKFactor", defaultMultiplier, RegisterId.TransducerKFactor, 400013, 0.001D, 1000.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("PipeTypeList", defaultMultiplier, RegisterId.PipeTypeList, 400003, 0.0D, 3.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("PipeSOSms", defaultMultiplier, RegisterId.PipeSOSms, 400015, 500.0D, 7000.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("PipeOuterDiameterm", 1000.0F, RegisterId.PipeOuterDiameterm, 400017, 10.0D, 6500.0D, 1, -1, 14, 1, 4));
            allParameters.add(new SensorChannel("PipeWallThicknessm", 1000.0F, RegisterId.PipeWallThicknessm, 400019, 0.5D, 100.0D, 1, -1, 14, 1, 4));
            allParameters.add(new SensorChannel("PipeInnerWallRoughnessm", 1000.0F, RegisterId.PipeInnerWallRoughnessm, 400021, 0.01D, 2.0D, 3, -1, 14, 1, 4));
            allParameters.add(new SensorChannel("FluidTypeList", defaultMultiplier, RegisterId.FluidTypeList, 400004, 0.0D, 3.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("FluidTemperaturedegC", defaultMultiplier, RegisterId.FluidTemperaturedegC, 400023, 0.0D, 150.0D, 1, -1, 14, 3, 1));
            allParameters.add(new SensorChannel("FluidSOSms", defaultMultiplier, RegisterId.FluidSOSms, 400025, 50.0D, 3000.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FluidDensitykgm3", defaultMultiplier, RegisterId.FluidDensitykgm3, 400027, 50.0D, 3000.0D, 2, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FluidKinematiccSt", defaultMultiplier, RegisterId.FluidKinematiccSt, 400029, 0.001D, 40000.0D, 3, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FluidSHCJgK", defaultMultiplier, RegisterId.FluidSHCJgK, 400031, 10.0D, 10000.0D, 0, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("FlowMinimumCutoffms", defaultMultiplier, RegisterId.FlowMinimumCutoffms, 400033, 0.0D, 1.0D, 3, -1, 14, 2, 1));
            allParameters.add(new SensorChannel("FlowDampings", defaultMultiplier, RegisterId.FlowDampings, 400005, 0.0D, 255.0D, 0, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("ModbusAddress", defaultMultiplier, RegisterId.ModbusAddress, 400006, 1.0D, 255.0D, 0, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("CorrectedSOSms", defaultMultiplier, RegisterId.CorrectedSOSms, 400035, 500.0D, 7000.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("WindowDelayus", defaultMultiplier, RegisterId.WindowDelayus, 400007, 11.0D, 65535.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ZeroTrackingOnOff", defaultMultiplier, RegisterId.ZeroTrackingOnOff, 400008, 0.0D, 1.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("ZeroCalibrationOnOff", defaultMultiplier, RegisterId.ZeroCalibrationOnOff, 400009, 0.0D, 1.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("DynamicTemperatureOnOff", defaultMultiplier, RegisterId.DynamicTemperatureOnOff, 400010, 0.0D, 1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("InletTemperaturedegC", defaultMultiplier, RegisterId.InletTemperaturedegC, 400089, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("OutletTemperaturedegC", defaultMultiplier, RegisterId.OutletTemperaturedegC, 400091, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ProfileKFactor", defaultMultiplier, RegisterId.ProfileKFactor, 400093, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ReynoldsNumber", defaultMultiplier, RegisterId.ReynoldsNumber, 400095, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("NumberofPasses", defaultMultiplier, RegisterId.NumberofPasses, 400011, 1.0D, 16.0D, 0, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("TupMethod", defaultMultiplier, RegisterId.TupMethod, 400013, 0.0D, 4.0D, 1, 6, 2, 4, 1));
            allParameters.add(new SensorChannel("TransducerSpacingm", 1000.0F, RegisterId.TransducerSpacingm, 400009, -1.0D, -1.0D, 1, -1, 14, 1, 4));
            allParameters.add(new SensorChannel("ATAETA", defaultMultiplier, RegisterId.ATAETA, 400103, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            // Several entries share the name "Dummy" but each has its own RegisterId, so
            // findParameter still tells them apart.
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400105, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400107, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400109, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Interval OnOff", defaultMultiplier, RegisterId.IntervalOnOff, 400014, -1.0D, -1.0D, 1, -1, 2, 4, 1));
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400113, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400115, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Dummy", defaultMultiplier, RegisterId.Unused400117, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Positive Volumetric Total", defaultMultiplier, RegisterId.PositiveVolumetricTotal, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Negative Volumetric Total", defaultMultiplier, RegisterId.NegativeVolumetricTotal, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("Total Volumetric Total", defaultMultiplier, RegisterId.NetVolumetricTotal, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            // Its address 400301 is the base of the slot-2 block that openConnections configures.
            allParameters.add(new SensorChannel("DevideInfo", defaultMultiplier, RegisterId.DeviceInfo, 400301, -1.0D, -1.0D, 0, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ChartData", defaultMultiplier, RegisterId.ChartData1, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));
            allParameters.add(new SensorChannel("ChartData2", defaultMultiplier, RegisterId.ChartData2, -1, -1.0D, -1.0D, 1, -1, 14, 4, 1));

            // setValue replaces the list for every instance at once and must run on the main
            // thread.
            FlowMeterViewModel.parameters.setValue(allParameters);
        } catch (Exception e) {
            // Any failure while building the list is only printed. In that case parameters may
            // stay without a value, and both lookup methods then read a null list.
            e.printStackTrace();
        }
    }

    /** True when the text has no characters other than whitespace. */
    private static boolean isBlank(String text) {
        // Steps through the text by code point so that surrogate pairs are tested as one
        // character. The text must not be null, because text.length() is read first.
        int position = 0;
        while (position < text.length()) {
            int codePoint = text.codePointAt(position);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            position += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Input that is blank or shorter than 66 characters is returned unchanged. msg must not be
     * null, since isBlank reads it first.
     */
    public static String parseDeviceInfo(String msg) {
        if (!isBlank(msg) && !msg.isEmpty() && msg.length() >= 66) {
            // Characters 0 to 25 form the first line and characters 26 to 51 the model, each
            // trimmed of padding.
            String header = android.support.v4.media.b_2.newBuilderTwoStrings(msg.substring(0, 26).trim() + System.lineSeparator(), "Model ")
                    .append(msg.substring(26, 52).trim()).append(System.lineSeparator()).toString();
            // Characters 52 to 59 hold the serial number, trimmed. It is used both in the output
            // and for the size lookup below.
            String serialNumber = msg.substring(52, 60).trim();
            // Characters 60 to 65 become a dotted version. For example, "123456" gives 1.23.4.56.
            msg = android.support.v4.media.b_2.newBuilderTwoStrings(header + "S/N " + serialNumber + System.lineSeparator(), "v")
                    .append(msg.substring(60, 61)).append(".").append(msg.substring(61, 63)).append(".")
                    .append(msg.substring(63, 64)).append(".").append(msg.substring(64, 66)).toString();

            if (!isBlank(serialNumber) && !serialNumber.isEmpty() && serialNumber.length() >= 2) {
                // The second character of the trimmed serial number selects the size range. A
                // serial number shorter than two characters after trimming skips this whole
                // adjustment.
                String sizeCode = serialNumber.substring(1, 2);
                // This step requires loadParameters to have run, because channel is read without a
                // null check.
                SensorChannel channel = findParameter(RegisterId.PipeOuterDiameterm);
                UnitType mode = channel.unitSystem;
                // A non-numeric size character leaves the existing limits untouched. For example,
                // serial "A2…" gives sizeCode "2", which sets min 225 and max 6500. A digit such
                // as 3 falls to the default range of 10 to 6500.
                if (AnalyticsLogger.isNumeric(sizeCode)) {
                    double max;
                    double min;

                    // The second character of the serial number selects the pipe diameter limits
                    switch (Integer.parseInt(sizeCode)) {
                        case 0:
                            max = 115.0;
                            min = 10.0;
                            break;
                        case 1:
                            max = 225.0;
                            min = 115.0;
                            break;
                        case 2:
                            max = 6500.0;
                            min = 225.0;
                            break;
                        case 5:
                            max = 500.0;
                            min = 15.0;
                            break;
                        default:
                            max = 6500.0;
                            min = 10.0;
                    }

                    // Each limit is compared before it is written, so that applyUnitSystem only
                    // runs when a limit actually changes.
                    boolean changed = false;

                    if (channel.metricMax != max) {
                        channel.metricMax = max;
                        changed = true;
                    }

                    if (channel.metricMin != min) {
                        channel.metricMin = min;
                        changed = true;
                    }

                    if (changed) {
                        // Re-applies the channel's current unitSystem after its metric limits have
                        // changed.
                        channel.applyUnitSystem(mode);
                    }
                }
            }
        }
        // The reformatted text is returned only when the input was long enough. Otherwise the
        // original msg comes back.
        return msg;
    }


    /**
     * The order of construction matters. zeroOffset must exist before displayValue maps it, the
     * flags get their initial values, and the devices and channel table are built before the
     * integrator thread is created and started on the following line.
     */
    public FlowMeterViewModel() {
        new MutableLiveData<>();
        this.zeroOffset = new MutableLiveData<>();
        // Transformations.map ties displayValue to zeroOffset, so setting zeroOffset below already
        // feeds the mapping.
        this.displayValue = (MediatorLiveData) Transformations.map(this.zeroOffset, new ValueConverter(this, 0));
        this.busy.setValue(false);
        this.zeroOffset.setValue(0.0D);
        this.connected.setValue(false);
        this.openConnections();
        // Each new instance reloads the static table and replaces the list that other instances
        // see.
        loadParameters();
        (integrator = new Thread(new FlowIntegrator(this))).start();
    }

    /** The integrator ends with its owner (it stops on an interrupt). */
    @Override
    protected void onCleared() {
        // Only sends an interrupt. The integrator thread ends when its own loop reacts to it, not
        // when this method returns.
        integrator.interrupt();
    }

}
