package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served by any registry here): finds
 * the driver for a USB device, by its ids in the prober's table, and for the default prober also
 * by a CDC-ACM interface.
 */
public final class UsbSerialProber {
    public final ProbeTable probeTable;
    public final boolean matchCdcAcm;

    public UsbSerialProber(ProbeTable probeTable) {
        this(probeTable, false);
    }

    UsbSerialProber(ProbeTable probeTable, boolean matchCdcAcm) {
        this.probeTable = probeTable;
        this.matchCdcAcm = matchCdcAcm;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable(), true);
    }

    // null when no driver serves the device
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null && matchCdcAcm && CdcAcmSerialDriver.probe(device)) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
