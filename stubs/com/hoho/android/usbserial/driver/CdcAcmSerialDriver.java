/*
 * The driver builds its one CdcAcmSerialPort when constructed. The port's open picks the
 * interfaces by class, claims them, and keeps the connection, interfaces and bulk endpoints in
 * public fields until close clears them. Reads, writes and control requests throw IOException
 * while no connection is kept.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's CdcAcmSerialDriver (not served by any registry here): a
 * USB CDC-ACM device with one serial port. Line coding and control lines go out as class requests
 * to the communication interface; data moves by bulk transfers on the data interface.
 */
public final class CdcAcmSerialDriver implements UsbSerialDriver {
    public static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;

    public final UsbDevice device;
    public final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort(device));
    }

    // true when the device has a communication interface of the ACM subclass
    public static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbInterface.getInterfaceSubclass() == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public static final class CdcAcmSerialPort implements UsbSerialPort {
        public final UsbDevice device;
        public UsbDeviceConnection connection;
        public UsbInterface controlInterface;
        public UsbInterface dataInterface;
        public UsbEndpoint readEndpoint;
        public UsbEndpoint writeEndpoint;
        public boolean rts = false;
        public boolean dtr = false;

        public CdcAcmSerialPort(UsbDevice device) {
            this.device = device;
        }

        /**
         * Claims the communication and data interfaces (one interface serves as both on devices
         * that have only one) and finds the bulk endpoints.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                    dataInterface = usbInterface;
                }
            }
            if (device.getInterfaceCount() == 1) {
                controlInterface = device.getInterface(0);
                dataInterface = controlInterface;
            }
            if (controlInterface == null || dataInterface == null) {
                throw new IOException("No CDC-ACM interfaces");
            }
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
            controlInterface = null;
            dataInterface = null;
            readEndpoint = null;
            writeEndpoint = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            return Math.max(count, 0);
        }

        // Sends in packets of the endpoint's size; a transfer that moves nothing throws.
        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int count = connection.bulkTransfer(writeEndpoint, src, offset, length, timeout);
                if (count <= 0) {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset);
                }
                offset += count;
            }
        }

        /**
         * Sends the 7-byte line coding: rate little-endian, stop bits (0 for 1, 1 for 1.5, 2 for
         * 2), parity and data bits.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte stopBitsByte;
            switch (stopBits) {
                case STOPBITS_1:
                    stopBitsByte = 0;
                    break;
                case STOPBITS_1_5:
                    stopBitsByte = 1;
                    break;
                case STOPBITS_2:
                    stopBitsByte = 2;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity < PARITY_NONE || parity > PARITY_SPACE) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            if (dataBits < DATABITS_5 || dataBits > DATABITS_8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            byte[] lineCoding = {
                    (byte) (baudRate & 0xff),
                    (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff),
                    (byte) ((baudRate >> 24) & 0xff),
                    stopBitsByte,
                    (byte) parity,
                    (byte) dataBits};
            controlRequest(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            controlRequest(SET_CONTROL_LINE_STATE, (rts ? 2 : 0) | (dtr ? 1 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            controlRequest(SET_CONTROL_LINE_STATE, (rts ? 2 : 0) | (dtr ? 1 : 0), null);
        }

        // the lines this port last set; CDC-ACM has no request that reads them back
        @Override
        public EnumSet<ControlLine> getControlLines() {
            EnumSet<ControlLine> lines = EnumSet.noneOf(ControlLine.class);
            if (rts) {
                lines.add(ControlLine.RTS);
            }
            if (dtr) {
                lines.add(ControlLine.DTR);
            }
            return lines;
        }

        @Override
        public EnumSet<ControlLine> getSupportedControlLines() {
            return EnumSet.of(ControlLine.RTS, ControlLine.DTR);
        }

        public void controlRequest(int request, int value, byte[] data) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            int length = data == null ? 0 : data.length;
            if (connection.controlTransfer(USB_RT_ACM, request, value, controlInterface.getId(), data, length, 5000) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }
    }
}
