/*
 * Collects readings from the device's sensors, plus location and serving-cell radio data, into
 * static lists and fields that callers read by index or through static getters. The constructor
 * fills parallel description lists: slot 0 is a "none" placeholder, device sensors follow, then
 * SensorKind entries. It also appends one value list per slot to sensorValuesByType.
 * registerModbusSensors switches on the slots named by the Modbus monitor points and registers
 * them. onSensorChanged then writes each event's values into the list for its type, which
 * getSensorValues returns; static setters and updateCellInfo write the same shared state directly.
 */
package sensors;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.l0_2;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import java.util.ArrayList;
import java.util.List;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

/**
 * Extends Activity so that onPause, onResume and onDestroy can drop, restore and release the
 * sensor and phone listeners; most state is static, so every instance and every static caller
 * share the same lists and cell fields.
 */
public final class SensorMonitor extends Activity implements SensorEventListener, LocationListener {
    public Context context;
    public SensorManager sensorManager;
    /**
     * Every sensor the SensorManager reports, in its order; entry i lines up with slot i + 1 of
     * sensors, sensorEnabled, sensorTypes and the other parallel lists.
     */
    public static List sensorList = null;
    /**
     * Slot 0 is null for the "none" choice; slot i holds the default sensor for the type of
     * sensorList entry i - 1, so two listed sensors of one type share the same default object.
     */
    public Sensor[] sensors = null;
    /**
     * Same length as sensors; a true slot is registered by registerAllListeners and is the only
     * kind of slot onSensorChanged accepts events for.
     */
    public boolean[] sensorEnabled;
    /**
     * Parallel lists rebuilt by populateSensorLists, position 0 being the placeholder; sensorNames
     * and sensorTypes are static and shared by all instances, the others belong to this instance.
     */
    public static final ArrayList sensorNames = new ArrayList();
    public final ArrayList sensorDescriptions = new ArrayList();
    public final ArrayList sensorVendors = new ArrayList();
    public final ArrayList sensorVersions = new ArrayList();
    public static final ArrayList sensorTypes = new ArrayList();
    /**
     * One value list per position in sensorTypes; the inner lists are updated in place, so a list
     * handed out by getSensorValues reflects later writes.
     */
    public static final ArrayList sensorValuesByType = new ArrayList();
    /**
     * Last fix passed to onLocationChanged; null until then and again after onDestroy.
     */
    public static Location lastLocation = null;
    public LocationManager locationManager = null;
    public static CellLocation cellLocation = null;
    /**
     * Serving-cell fields start at -1 and stay so until updateCellInfo finds a registered cell; a
     * registered cell of an unrecognised technology sets them back to -1.
     */
    public static int cellId = -1;
    public static int cellArea = -1;
    public static int mcc = -1;
    public static int mnc = -1;
    public static int dbm = -1;
    public static int asuLevel = -1;
    public static int signalLevel = -1;
    public TelephonyManager telephonyManager;
    /**
     * True between registerAllListeners and unregisterAllListeners, so repeated calls neither
     * register twice nor unregister what was never registered.
     */
    public boolean registered = false;
    /**
     * Points at the inner list most recently written by a static setter, not at a copy.
     */
    public static ArrayList currentValues = new ArrayList();
    public static float[] lastConverted = null;
    public ArrayList eventValues = new ArrayList();
    /**
     * Set by onSensorChanged: -1 when no enabled slot matches the event's type, otherwise the
     * first sensorTypes position of that type.
     */
    public int activeSensorIndex = 0;
    public final l0_2 receiver = new l0_2(this, 5);
    public boolean ready = false;
    /** The last monitor built; the Modbus UDP server serves its values once it is set. */
    public static SensorMonitor instance = null;
    /**
     * Kept so onDestroy can hand the same listener back to listen with LISTEN_NONE.
     */
    private PhoneStateListener phoneListener = null;

    public SensorMonitor(Context context) {
        this.context = context;
        // Published before any setup, so instance points here even when a later step fails.
        instance = this;

        try {
            sensorManager = (SensorManager) this.context.getSystemService(SENSOR_SERVICE);
            // If this fails, sensorList stays null and the setup block below stops at its first
            // use of it, leaving the arrays unbuilt.
            sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            CellSignalListener myPhoneListener = new CellSignalListener(this);
            phoneListener = myPhoneListener;
            // Both event kinds are combined into one bit mask, so a single listener receives
            // signal-strength and cell-location updates.
            int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION;
            try {
                // A failure to start listening is only logged; the rest of the constructor still
                // runs.
                telephonyManager.listen(myPhoneListener, events);
            } catch (Exception e) {
                Log.d("Error 35455", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The description lists are filled first; the arrays below follow sensorList's order,
            // so slot i + 1 here lines up with position i + 1 there.
            populateSensorLists();
            if (sensorList.isEmpty()) return;
            int sensorCount = sensorList.size();
            if (sensorCount > 0) {
                // Starts from the sensor count and rises by one for each sensor whose type exceeds
                // the running value; e.g. types 1, 4, 2 with a count of 3: type 4 raises it to 4,
                // the others leave it.
                int maxSensorType = sensorCount;
                if (this.sensors == null) {
                    // One extra slot lets index 0 stand for "none"; arrays already set are reused.
                    this.sensors = new Sensor[sensorCount + 1];
                    this.sensors[0] = null;
                }
                if (sensorEnabled == null) {
                    sensorEnabled = new boolean[sensorCount + 1];
                    sensorEnabled[0] = false;
                }
                for (int i = 0; i < sensorList.size(); i++) {
                    int _st = ((Sensor) sensorList.get(i)).getType();
                    if (maxSensorType < _st && _st != -1) {
                        maxSensorType++;
                    }
                    this.sensors[i + 1] = this.sensorManager.getDefaultSensor(((Sensor) sensorList.get(i)).getType());
                    sensorEnabled[i + 1] = false;
                }
                // The value plus two is counted down inclusively, so value + 3 lists are appended;
                // continuing the example, 4 + 2 = 6 and the loop appends 7 empty lists.
                maxSensorType += 2;
                while (maxSensorType >= 0) {
                    // sensorValuesByType is static and never cleared here, so each construction
                    // appends its lists after any already present.
                    sensorValuesByType.add(new ArrayList());
                    maxSensorType--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logMessage(String message) {
        Log.d("Sensors", message);
    }

    // returns the stored values of the given sensor type (the first entry when the type is not listed)
    public static ArrayList getSensorValues(int sensorType) {
        ArrayList returnValues = null;
        try {
            returnValues = new ArrayList();
            if (sensorValuesByType == null) return returnValues;
            //get the index for the specified sensor of the users choice
            int sid = 0;
            // Takes the first position holding the type, which is where onSensorChanged writes; a
            // type not present leaves sid at 0, the placeholder's list.
            int sidSize = sensorTypes.size();
            if (sidSize > 0) {
                for (int i = 0; i < sidSize; i++) {
                    if (sensorType == (Integer) sensorTypes.get(i)) {
                        sid = i;
                        break;
                    }
                }
            }
            // Returns the stored list itself, so the caller sees later sensor writes and its own
            // changes alter the stored values.
            returnValues = (ArrayList) ((ArrayList) sensorValuesByType.get(sid));
        } catch (Exception e) {
            // An index past the end of the value lists lands here, and the caller gets the new
            // empty list.
            Log.d("GetSensorData Error-", e.getMessage());
            return returnValues;
        }
        return returnValues;
    }

    /**
     * Writes [-1, value] into the list at position id, which is an index into sensorValuesByType,
     * not a sensor type; e.g. value 42 gives [-1.0, 42.0]. A shorter list is refilled, a longer
     * one keeps its entries past the second.
     */
    public static void setSensorPairValues(int id, int value) {
        try {
            currentValues = new ArrayList();
            if (sensorValuesByType == null) return;
            currentValues = (ArrayList) ((ArrayList) sensorValuesByType.get(id));
            if (currentValues.size() < 2) {
                currentValues.clear();
                currentValues.add(new Float(-1));
                currentValues.add(new Float(value));
            } else {
                currentValues.set(0, (float) -1);
                currentValues.set(1, (float) value);
            }
        } catch (Exception e) {
            Log.d("SetSensorData2Err", e.getMessage());
        }
    }

    /**
     * Writes the three ints as floats at position id; e.g. (1, 2, 3) gives [1.0, 2.0, 3.0]. Ints
     * beyond 2^24 lose precision, so 16777217 is stored as 16777216.
     */
    public static void setSensorTripleValues(int id, int value1, int value2, int value3) {
        try {
            currentValues = new ArrayList();
            if (sensorValuesByType == null) return;
            currentValues = (ArrayList) ((ArrayList) sensorValuesByType.get(id));
            if (currentValues.size() < 3) {
                currentValues.clear();
                currentValues.add(new Float(value1));
                currentValues.add(new Float(value2));
                currentValues.add(new Float(value3));
            } else {
                currentValues.set(0, (float) value1);
                currentValues.set(1, (float) value2);
                currentValues.set(2, (float) value3);
            }
        } catch (Exception e) {
            Log.d("SetSensorData3", e.getMessage());
        }
    }

    /**
     * Stores at position id the floats that AnalyticsLogger.toFloatArray derives from value.
     */
    public static void setSensorLongValues(int id, long value) {
        try {
            currentValues = new ArrayList();
            if (sensorValuesByType == null) return;
            currentValues = (ArrayList) ((ArrayList) sensorValuesByType.get(id));
            lastConverted = AnalyticsLogger.toFloatArray(value);

            // A result of at most two floats replaces the list's contents with its first two
            // entries.
            if (lastConverted.length <= 2) {
                currentValues.clear();
                currentValues.add(new Float(lastConverted[0]));
                currentValues.add(new Float(lastConverted[1]));
            } else {
                lastConverted[0] = 0;
                lastConverted[1] = 0;
                currentValues.set(0, 0.0f);
                currentValues.set(1, lastConverted[1]);
            }
        } catch (Exception e) {
            Log.d("SetSensorDataEr12", e.getMessage());
        }
    }

    /**
     * Writes latitude, longitude and altitude at position id, or three zeros when location is
     * null; a list with more than three entries keeps the extra ones.
     */
    public static void setLocationValues(int id, Location location) {
        try {
            if (sensorValuesByType == null) return;
            currentValues = (ArrayList) ((ArrayList) sensorValuesByType.get(id));
            if (currentValues == null) {
                currentValues = new ArrayList();
            }
            if (location == null) {
                if (currentValues.size() < 3) {
                    currentValues.clear();
                    currentValues.add(new Float(0));
                    currentValues.add(new Float(0));
                    currentValues.add(new Float(0));
                } else {
                    currentValues.set(0, 0.0f);
                    currentValues.set(1, 0.0f);
                    currentValues.set(2, 0.0f);
                }
            } else {
                if (currentValues.size() < 3) {
                    currentValues.clear();
                    // Narrowing to float keeps about seven significant digits: near 52 degrees the
                    // gap between floats is about 0.0000038 degrees, roughly 0.4 m of latitude.
                    currentValues.add(new Float(location.getLatitude()));
                    currentValues.add(new Float(location.getLongitude()));
                    currentValues.add(new Float(location.getAltitude()));
                } else {
                    currentValues.set(0, (float) location.getLatitude());
                    currentValues.set(1, (float) location.getLongitude());
                    currentValues.set(2, (float) location.getAltitude());
                }
            }
        } catch (Exception e) {
            Log.d("GetSensorData Error-", e.getMessage());
        }
    } // end of set Location values

    // get various cell info from this device
    public static int getCellId() {
        return cellId;
    }

    public static int getCellArea() {
        return cellArea;
    }

    /**
     * For CDMA, updateCellInfo puts the system id in both mcc and mnc, so these two getters return
     * the same number there.
     */
    public static int getMcc2() {
        return mcc;
    }

    public static int getMnc2() {
        return mnc;
    }

    public static int getAsuLevel2() {
        return asuLevel;
    }

    public static int getDbm2() {
        return dbm;
    }

    public static int getSignalLevel() {
        return signalLevel;
    }

    /**
     * Returns the shared fix object itself; null before the first update and after onDestroy.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Maps an Android sensor type constant to a localized label through AnalyticsLogger.getString;
     * unmatched types, including the 0 used for the placeholder, fall to the default.
     */
    public String getSensorLabel(int tp) {
        switch (tp) {
            case Sensor.TYPE_ACCELEROMETER: {
                return AnalyticsLogger.getString(context, R.string.accelerometer);
            }
            case Sensor.TYPE_GYROSCOPE: {
                return AnalyticsLogger.getString(context, R.string.gyroscope);
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {
                return AnalyticsLogger.getString(context, R.string.magnetic_field);
            }
            case Sensor.TYPE_ORIENTATION: {
                return AnalyticsLogger.getString(context, R.string.orientation);
            }
            case Sensor.TYPE_LIGHT: {
                return AnalyticsLogger.getString(context, R.string.light);
            }
            case Sensor.TYPE_PRESSURE: {
                return AnalyticsLogger.getString(context, R.string.pressure);
            }
            case Sensor.TYPE_PROXIMITY: {
                return AnalyticsLogger.getString(context, R.string.proximity);
            }
            case Sensor.TYPE_TEMPERATURE: {
                return AnalyticsLogger.getString(context, R.string.temperature);
            }
            case 12: // Sensor.TYPE_RELATIVE_HUMIDITY
            {
                return AnalyticsLogger.getString(context, R.string.relative_humidity);
            }
            case 9: // Sensor.TYPE_GRAVITY
            {
                return AnalyticsLogger.getString(context, R.string.gravity);
            }
            case 10: // Sensor.TYPE_LINEAR_ACCELERATION
            {
                return AnalyticsLogger.getString(context, R.string.linear_acceleration);
            }
            case 11: // Sensor.TYPE_ROTATION_VECTOR
            {
                return AnalyticsLogger.getString(context, R.string.rotation_vector);
            }
            case 17: // Sensor.TYPE_SIGNIFICANT_MOTION
            {
                return AnalyticsLogger.getString(context, R.string.significant_motion);
            }
            case 13: // Sensor.TYPE_AMBIENT_TEMPERATURE
            {
                return AnalyticsLogger.getString(context, R.string.ambient_temperature);
            }
            case 20: // Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
            {
                return AnalyticsLogger.getString(context, R.string.geomagnetic_rotation_vector);
            }
            case 18: // Sensor.TYPE_STEP_DETECTOR
            {
                return AnalyticsLogger.getString(context, R.string.step_detector);
            }
            case 19: // Sensor.TYPE_STEP_COUNTER
            {
                return AnalyticsLogger.getString(context, R.string.step_counter);
            }
            case 14: // Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
            {
                return AnalyticsLogger.getString(context, R.string.magnetic_field_uncalibrated);
            }
            case 15: // Sensor.TYPE_GAME_ROTATION_VECTOR
            {
                return AnalyticsLogger.getString(context, R.string.game_rotation_vector);
            }
            case 16: // Sensor.TYPE_GYROSCOPE_UNCALIBRATED
            {
                return AnalyticsLogger.getString(context, R.string.gyroscope_uncalibrated);
            }
            default: {
                // Callers compare this result with == "", which matches because both sides are the
                // same interned literal.
                return "";
            }
        }
    }

    public void populateSensorLists() {
        try {
            // If clearing fails, the method returns with the old lists left as they were.
            sensorNames.clear();
            sensorDescriptions.clear();
        } catch (Exception e) {
            Log.e("Sensors:: Error", e.getMessage());
            return;
        }
        try {
            sensorTypes.clear();
            sensorVendors.clear();
            sensorVersions.clear();
            // Position 0 is the "none" placeholder with type 0, so device sensor i lands at
            // position i + 1, the same offset used by the sensors and sensorEnabled arrays.
            sensorNames.add(AnalyticsLogger.getString(context, R.string.none));
            sensorDescriptions.add(AnalyticsLogger.getString(context, R.string.none));
            sensorTypes.add(0);
            sensorVendors.add("");
            sensorVersions.add(0);

            for (int i = 0; i < sensorList.size(); i++) {
                int tp = ((Sensor) sensorList.get(i)).getType();
                sensorTypes.add(tp);
                String label = getSensorLabel(tp);
                if (label == "") {
                    label = ((Sensor) sensorList.get(i)).getName();
                }
                label = ((Sensor) sensorList.get(i)).getName();
                // Name and vendor are joined, e.g. name X and vendor V give "X(V)".
                label += "(" + ((Sensor) sensorList.get(i)).getVendor() + ")";
                sensorNames.add(label);
                sensorVendors.add(((Sensor) sensorList.get(i)).getVendor());
                sensorVersions.add(((Sensor) sensorList.get(i)).getVersion());
                // e.g. type 1, name X, power 0.5, resolution 0.0012, range 39.2, vendor V, version
                // 1 give "#1 X_X_0.5_0.0012_39.2_V_1".
                String details = "#" + String.valueOf(tp) + " " + ((Sensor) sensorList.get(i)).getName();
                details = details + "_" + ((Sensor) sensorList.get(i)).getName();
                details = details + "_" + String.valueOf(((Sensor) sensorList.get(i)).getPower());
                details = details + "_" + String.valueOf(((Sensor) sensorList.get(i)).getResolution());
                details = details + "_" + String.valueOf(((Sensor) sensorList.get(i)).getMaximumRange());
                details = details + "_" + String.valueOf(((Sensor) sensorList.get(i)).getVendor());
                details = details + "_" + String.valueOf(((Sensor) sensorList.get(i)).getVersion());
                Log.d("Sensor i" + String.valueOf(i), details);
                sensorDescriptions.add(details);
            }
            // SensorKind entries follow the device sensors, so their positions start at
            // sensorList.size() + 1; each gets version 0 and its own details text.
            SensorKind[] sensorKinds = SensorKind.values();
            for (int i = 0; i < sensorKinds.length; i++) {
                int tp = sensorKinds[i].typeId;
                sensorTypes.add(tp);
                String label = sensorKinds[i].label;
                label += "(" + sensorKinds[i].vendor + ")";
                sensorNames.add(label);
                sensorVendors.add(sensorKinds[i].vendor);
                sensorVersions.add(0);
                String details = sensorKinds[i].details;
                sensorDescriptions.add(details);
            }
        } catch (Exception e) {
            // A failure mid-loop leaves the lists partly filled, possibly with different lengths.
            Log.e("Sensors:: Error", e.getMessage());
        }
        return;
    }

    public void updateCellInfo(CellLocation location) {
        TelephonyManager telephonyManager = this.telephonyManager;
        try {
            int type = telephonyManager.getPhoneType();
            // Stores the location passed in for other readers; the cell numbers come from
            // getAllCellInfo below.
            cellLocation = location;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If getAllCellInfo throws or returns null, the catch leaves every cell field at its
            // previous value.
            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            // Only the registered cell writes the static fields; neighbouring cells are skipped.
            for (CellInfo cellInfo : cellInfoList) {
                if (!cellInfo.isRegistered()) continue;
                // With more than one registered cell, each overwrites the fields in turn, so the
                // last one in the list wins.
                if (cellInfo instanceof CellInfoGsm) {
                    try {
                        cellId = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                        cellArea = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                        mcc = ((CellInfoGsm) cellInfo).getCellIdentity().getMcc();
                        mnc = ((CellInfoGsm) cellInfo).getCellIdentity().getMnc();
                        signalLevel = ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
                        dbm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        asuLevel = ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    try {
                        cellId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                        cellArea = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                        mcc = (((CellInfoCdma) cellInfo).getCellIdentity().getSystemId());
                        mnc = (((CellInfoCdma) cellInfo).getCellIdentity().getSystemId());
                        signalLevel = ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
                        dbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                        asuLevel = ((CellInfoCdma) cellInfo).getCellSignalStrength().getAsuLevel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    // Unlike the two branches above, an exception here reaches the outer catch,
                    // and any cells after this one are skipped.
                    cellId = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                    // For LTE, cellArea holds the physical cell id rather than an area code.
                    cellArea = ((CellInfoLte) cellInfo).getCellIdentity().getPci();
                    mcc = ((CellInfoLte) cellInfo).getCellIdentity().getMcc();
                    mnc = ((CellInfoLte) cellInfo).getCellIdentity().getMnc();
                    signalLevel = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                    dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                    asuLevel = ((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel();
                } else if (cellInfo instanceof CellInfoWcdma) {
                    cellId = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                    cellArea = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                    mcc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMcc();
                    mnc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMnc();
                    signalLevel = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
                    dbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                    asuLevel = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
                } else {
                    cellId = -1;
                    cellArea = -1;
                    mcc = -1;
                    mnc = -1;
                    signalLevel = -1;
                    dbm = -1;
                    asuLevel = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // end of updateCellInfo

    /**
     * Registers this listener at SENSOR_DELAY_FASTEST for each enabled slot; slot i is labelled
     * from sensorTypes position i, which holds the same sensor's type because both start with the
     * placeholder.
     */
    public void registerAllListeners() {
        try {
            if (sensors == null) return;
            // Skipped entirely while already registered; registerModbusSensors clears the flag
            // first through unregisterAllListeners, so newly enabled slots are picked up.
            if (!registered) {
                for (int i = 0; i < sensors.length; i++) {
                    if (sensorEnabled[i]) {
                        sensorManager.registerListener(this, sensors[i], SensorManager.SENSOR_DELAY_FASTEST);
                        int typeId = (Integer) sensorTypes.get(i);
                        String sensorType = "";
                        try {
                            sensorType = getSensorLabel(typeId);
                            if (sensorType == "") {
                                // A type with no label is shown as the unknown text plus its
                                // number, e.g. type 65536 ends in "65536".
                                sensorType = AnalyticsLogger.getString(context, R.string.unknown) + String.valueOf(typeId);
                            }
                        } catch (Exception e) {
                            // keep the label found so far
                        }
                        logMessage("Register A- " + sensorType);
                    }
                } // end of for
            }
            // flag to avoid duplication
            registered = true;
        } catch (Exception e) {
            logMessage("RegisterListenerAll Error");
        }
    } // end of register all listeners

    /*
     * this registers the Modbus Sensors that are in Use by the application
     * -- the internal sensors on the device enable themselves if there is a program using them
     */
    public void registerModbusSensors() {
        try {
            // With no monitor points nothing changes, and listeners already registered stay
            // registered.
            if (ModbusMonitor.monitorPoints.isEmpty()) return;
            // Unregistering goes by the current flags, so it must run before the loop switches
            // more slots on; it also clears registered so the call at the end registers again.
            unregisterAllListeners();
            for (int j = 0; j < ModbusMonitor.monitorPoints.size(); j++) {
                RegisterDevice reg = (RegisterDevice) ModbusMonitor.monitorPoints.elementAt(j);
                int sidNo = 0;
                try {
                    // slotE is a 1-based slot number: "3" enables sensorEnabled[3], i.e.
                    // sensorList entry 2; text that is not a number counts as 0.
                    sidNo = Integer.valueOf(reg.slotE);
                } catch (NumberFormatException e) {
                    // not a number: treated as sensor 0 (none)
                }
                // Flags are only switched on here, slot 0 aside, so a slot no longer named by any
                // point stays enabled from earlier calls.
                if (sidNo > 0) {//sensors cannot be 0 (none)
                    if (sensorEnabled != null && sidNo > 0 && sidNo < sensorEnabled.length) {
                        sensorEnabled[sidNo] = true;
                    }
                } else {
                    if (sensorEnabled != null && sidNo < sensorEnabled.length) {
                        sensorEnabled[sidNo] = false;
                    }
                }
            }
            registerAllListeners();
        } catch (Exception e) {
            Log.d("SensorsRegister Error-", "1613302");
        }
        return;
    }// end of register sensors

    public void unregisterAllListeners() {
        try {
            if (sensors == null) return;
            if (registered) {
                for (int i = 0; i < sensors.length; i++) {
                    // Only slots enabled now are unregistered; onDestroy follows with a blanket
                    // unregisterListener(this) to release anything else.
                    if (sensorEnabled[i]) {
                        sensorManager.unregisterListener(this, sensors[i]);
                    }

                }
                registered = false;
            }
        } catch (Exception e) {
            logMessage("UnRegisterListenerAll Error");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterAllListeners();
            // Removes this listener from every sensor, including any registered slot whose flag
            // has since changed.
            sensorManager.unregisterListener(this);
            if (telephonyManager != null && phoneListener != null) {
                // LISTEN_NONE stops the signal and cell callbacks requested in the constructor.
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
            // If any other step throws, the remaining steps and the field clearing below are skipped.
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered, so it has its own catch and the clearing below still runs.
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.d("Sensor Destroy Error", String.valueOf(e.getMessage()));
            }
            // The static lastLocation and cellLocation are cleared for every reader; the cell
            // numbers and value lists stay as they are.
            context = null;
            sensorManager = null;
            sensors = null;
            lastLocation = null;
            cellLocation = null;
        } catch (Exception e) {
            Log.d("Sensor Destroy Error", e.getMessage());
        }
    }// end of on destroy

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Kept in the static field that getLastLocation returns.
            lastLocation = location;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the flags survive the pause, so the same slots come back on resume.
        unregisterAllListeners();
        logMessage("onPause");
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again the slots still enabled; nothing happens while the registered flag is
        // already set.
        registerAllListeners();
        logMessage("onResume");
    }// end of on resume

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        boolean[] se = sensorEnabled;
        String pType = sensor.getStringType();
        int tp = sensor.getType();
        String l1 = sensor.getVendor();
        String l2 = String.valueOf(sensor.getVersion());

        // Reset on every event so an index left by an earlier event is never reused.
        activeSensorIndex = -1;
        if (sensorValuesByType == null) return;
        try {
            if (sensorVendors == null || sensorVersions == null) return;
            // The flag array must have one slot per listed sensor plus the placeholder; otherwise
            // the event is ignored.
            if (se.length != sensorList.size() + 1) return;
            // enabled flag i belongs to the sensor at list position i - 1
            for (int i = se.length - 1; i >= 0; i--) {
                if (se[i] == true) {
                    int thisTp = ((Sensor) (sensorList.get(i - 1))).getType();

                    if (thisTp == tp) {
                        activeSensorIndex = i;
                        break;

                    }
                }
            }
            if (activeSensorIndex == -1) return;
            // e.g. an accelerometer event (type 1) with the accelerometer first in sensorList:
            // slot 1 is enabled and matches, indexOf(1) gives 1, and x, y, z go to
            // sensorValuesByType.get(1).
            activeSensorIndex = sensorTypes.indexOf(tp);
            // Position 0 belongs to the placeholder, so events never write its list.
            if (activeSensorIndex > 0) {
                // Values are stored under the first slot of this sensor type, which is the slot
                // getSensorValues reads, since sensorTypes position i holds the type of sensorList
                // entry i - 1.
                eventValues = (ArrayList) ((ArrayList) sensorValuesByType.get(activeSensorIndex));
                if (eventValues == null) {
                    eventValues = new ArrayList();
                }
                // The first event appends one entry per value; later events overwrite in place, so
                // the list keeps its length and readers holding it see the update. An event with
                // more values than are stored throws and is only logged.
                if (eventValues.size() == 0) {
                    for (int p = 0; p < event.values.length; p++) {
                        eventValues.add(event.values[p]);
                    }
                } else {
                    for (int p = 0; p < event.values.length; p++) {
                        eventValues.set(p, event.values[p]);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("SetSensorData -", e.getMessage());
        }
    }// end of on sensor changed

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
