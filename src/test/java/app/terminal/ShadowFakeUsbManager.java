/*
 * Replaces UsbManager.openDevice under Robolectric, so opening any device returns whatever
 * FakeUsbConnection a test last stored in the static field.
 */
package app.terminal;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Robolectric's UsbManager, except that openDevice hands out the test's FakeUsbConnection.
 */
@Implements(UsbManager.class)
public class ShadowFakeUsbManager extends ShadowUsbManager {
    /**
     * Shared by every shadow instance; until a test sets it, openDevice returns null.
     */
    public static FakeUsbConnection connection;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return connection;
    }
}
