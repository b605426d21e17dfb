/*
 * Pairs each named device parameter with a fixed integer code. The codes fall in groups starting
 * at 10000, 30000 and 40000, and None holds -1, which lies outside every group.
 */
package app.device;

/// Device parameters with their numeric codes.
public enum DeviceParameter {

    None(-1),
    PigDetectedIndication(10000),
    DeleteAllEvents(10001),
    EnableLowPowerMode(10002),
    InvertRelayPolarity(10003),
    EnableRemoteSensor(10004),
    EnableSDCardLogging(10005),
    EnableLEDFlash(10006),
    EnableBluetooth(10007),
    Unuaed_10008(10008),
    Unuaed_10009(10009),
    ApprochFlag(10010),
    SerialNumber(30000),
    DOMmm(30001),
    DOMyy(30002),
    FWRevMajor(30003),
    FWRevMinor(30004),
    NumberOfEvents(30005),
    EventDateDD(30006),
    EventDateMM(30007),
    EventDateYY(30008),
    EventTimeHH(30009),
    EventTimeMM(30010),
    EventPeakValue(30011),
    Difference(30012),
    MagnitudeXYZ(30013),
    xAxis(30014),
    yAxis(30015),
    zAxis(30016),
    BatteryVoltage(30017),
    Language(40000),
    APODays(40001),
    StabilisationHH(40002),
    StabilisationDelayMM(40003),
    StabilisationDelaySS(40004),
    DetectDelayHH(40005),
    DetectDelayMM(40006),
    DetectDelaySS(40007),
    SystemDateDD(40008),
    SystemDateMM(40009),
    SystemDateYY(40010),
    SystemTimeHH(40011),
    SystemTimeMM(40012),
    EventRequested(40013),
    MODBUSSlaveAddress(40014),
    RS485BaudRate(40015),
    RS485Parity(40016),
    Threshold(40017),
    SensorOutput(40018),
    Unknown_40019(40019),
    DetectionType(40020);

    /**
     * Set once per constant and never changed; the enum itself offers no lookup from a code back
     * to its constant.
     */
    public final int code;

    DeviceParameter(int code) {
        this.code = code;
    }

}
