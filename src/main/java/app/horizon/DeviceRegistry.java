/*
 * Builds the fixed set of register devices and appends them to the caller's vector, and holds two
 * synchronized maps keyed by PointCode for current and previous live values. Every candidate gets
 * the same enabled, locked serial settings and host; only the block it reads, meaning its name,
 * base address and length, differs by candidate.
 */
package app.horizon;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;

import codes.ErrorCodes;

/** Defines the Horizon devices and named live-data values. */
public final class DeviceRegistry {

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    public final String defaultHost="";
    /**
     * Collections.synchronizedMap locks each single call; iterating over either map still needs a
     * lock on that map.
     */
    public final Map currentValues = java.util.Collections.synchronizedMap(new EnumMap(PointCode.class));
    public final Map previousValues = java.util.Collections.synchronizedMap(new EnumMap(PointCode.class));

    /*--------------------------------------------------------------
     1) Device definition
    --------------------------------------------------------------*/
    public final void addDevices(Vector devices){
        // One candidate per value from com.google.common.base.EnumTables.values(5). Only values whose ordinal is 1, 2
        // or 3 produce a device; the rest are dropped.
        for (int port : com.google.common.base.EnumTables.values(5)) {
            // Every candidate starts from these constructor values, and the settings below apply
            // before the switch decides whether it is kept.
            RegisterDevice device = new RegisterDevice("NotSet", "", 7, 0, 1, 0, 7);
            try {
                device.setEnabled(true);
                device.applyConnectionType(SerialChipType.FTDI);
                // defaultHost is used only if isValidHost accepts it; otherwise a fixed fallback
                // host is set.
                device.setHost(AnalyticsLogger.isValidHost(this.defaultHost)? this.defaultHost: "192.168.2.217");
                device.port = 502;
                device.setBaudRate(19200);
                device.setDataBits((byte)8);
                device.setParity((byte)0);
                device.setStopBits((byte)1);
                device.setLocked(true);
                // Ordinal 1 reads length 26 from base address 100001 and also sets low word 1;
                // ordinal 2 reads length 17 from 300001; ordinal 3 reads length 23 from 400001.
                switch (ErrorCodes.ordinal(port)) {
                    case 1: {
                        device.deviceName = com.google.common.base.EnumTables.horizonBlockName(port);
                        device.baseAddress = 100001;
                        device.length = 26;
                        device.setLowWord(1);
                        break;
                    }
                    case 2:{
                        device.deviceName = com.google.common.base.EnumTables.horizonBlockName(port);
                        device.baseAddress = 300001;
                        device.length = 17;
                        break;
                    }
                    case 3:{
                            device.deviceName = com.google.common.base.EnumTables.horizonBlockName(port);
                            device.baseAddress = 400001;
                            device.length = 23;
                        break;
                    }
                    default: {
                        device = null;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failing setter drops the candidate, so no half-set device is added.
                device = null;
            }
            if (device != null) {
                devices.add(device);
            }
        }
    }

}
