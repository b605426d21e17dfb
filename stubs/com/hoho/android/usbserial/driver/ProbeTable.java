package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for usb-serial-for-android's ProbeTable (not served by any registry here): maps vendor
 * and product ids to the driver class that serves them.
 */
public final class ProbeTable {
    public final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        drivers.put((vendorId << 16) | productId, driverClass);
        return this;
    }

    // null when the ids are not listed
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get((vendorId << 16) | productId);
    }
}
