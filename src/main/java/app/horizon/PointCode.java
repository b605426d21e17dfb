/*
 * Ties each named point to a fixed numeric code held in code. The 1000xx codes fall in the block
 * at base 100001 that DeviceRegistry gives its ordinal-1 device, and the 4000xx codes in the block
 * at base 400001 of its ordinal-3 device.
 */
package app.horizon;

/** Numeric point codes used by Horizon devices and live-data names. */
public enum PointCode {
    // Alarm Status codes
    Unknown_100001(100001),

    Filter_Change_Setpoint_in_Months(100002),

    High_Stage_Compressor_Alarm(100004),

    Cabinet_Air_Sensor_Failure(100006),

    Cabinet_High_Air_Temperature(100007),

    Cabinet_Low_Air_Temperature(100008),

    Heat_Exchanger_Sensor_Failure(100009),

    Heat_Exchanger_High_Temperature(100012),

    Heat_Exchanger_Low_Temperature(100013),

    Ambient_Air_Sensor_Failure(100014),

    High_Ambient_Air_Temperature(100015),

    Low_Ambient_Air_Temperature(100016),

    Power_Reset(100017),

    High_Stage_System_Failure(100018),

    Low_Battery_Alarm(100019),

    Door_Ajar(100020),

    Filter_Alarm(100021),

    Low_Voltage_Alarm(100022),

    High_Stage_Comp_Fail_Alarm(100023),

    Low_Stage_Comp_Fail_Alarm(100024),

    Low_Stage_Compressor_Alarm(100025),

    Input_Voltage_Alarm(100026),

    Output_Voltage_Alarm(100027),

    Unknown_400001(400001),

    AirTempInsideCabinet(400002),

    AirTempSetpoint(400003),

    AmbientAirTemp(400016);

    /**
     * Codes are not contiguous (100003 and 100005 have no constant), so a code cannot be mapped to
     * a constant by offset; compare against code instead.
     */
    public final int code;

    private PointCode(int code) {
        this.code = code;
    }
}
