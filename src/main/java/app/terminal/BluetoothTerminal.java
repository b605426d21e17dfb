/*
 * Sends a request frame built from a RegisterDevice over a Bluetooth serial socket, waits for a
 * checksummed reply and decodes it into text. connect opens the single socket held in the static
 * serialSocket, which every instance shares, and polls connectionState until it reaches 3;
 * sendCommand and exchangeString refuse to run in any other state. Both exchange methods call
 * readResponseBytes, which clears readLength, writes the frame through writeBytes and then watches
 * readBuffer and readLength until a valid frame arrives or the timeout passes. That loop only
 * reads those two fields, and timestamp carries the measured round-trip time out of it.
 */
package app.terminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.b0_2;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.message.MessageType;
import net.wimpi.modbus.msg.ModbusMessage;
import app.codec.FrameCodec;
import io.modbus.CrcUtils;
import app.modbus2.SerialChipType;
import app.serial.SerialSocket;

import java.io.IOException;
import java.util.Arrays;

/// Exchanges request/response frames with a device over a Bluetooth serial socket.
public final class BluetoothTerminal {
    public String deviceAddress;
    public BluetoothDevice device;
    /**
     * Static, so every instance shares one socket; connect closes and replaces it, and disconnect
     * clears it.
     */
    public static SerialSocket serialSocket = null;
    /**
     * 1 means disconnected and 2 is set while connect waits; 3 is the only state in which
     * sendCommand and exchangeString proceed.
     */
    public int connectionState = 1; // Disconnected

    public int pendingState = 1;
    public Handler uiHandler;

    public Context appContext;
    /**
     * readResponseBytes treats the first readLength bytes of this buffer as the reply, so at most
     * 512 bytes of a reply are seen.
     */
    public final byte[] readBuffer = new byte[512];
    public int readLength = 0;
    /**
     * Holds -1 until the first exchange, the start time while readResponseBytes runs, and the
     * elapsed milliseconds afterwards.
     */
    public long timestamp = -1;

    /**
     * Handed to serialSocket.connect when connecting.
     */
    public final b0_2 callback = new b0_2(this);

    public BluetoothTerminal(Context onAttach, Handler handler) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            this.appContext = onAttach;
            this.uiHandler = handler;
            adapter.getBluetoothLeScanner();
            // The exception thrown off the main thread is caught just below, so this check only
            // prints a stack trace and construction still completes.
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
                throw new java.lang.IllegalArgumentException("not in main thread");
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Returns null when not connected, when no frame can be built, or on a NumberFormatException.
     * Returns an empty string when no reply arrives within timeoutMs or when updateRetryCount
     * reports a positive count. Otherwise returns the text FrameCodec.decodeResponse makes from
     * the reply.
     */
    public final String sendCommand(int timeoutMs, RegisterDevice dataModel) {
        byte[] frame;
        
        if (this.connectionState != 3) {
            return null;
        }
        try {
            frame = FrameCodec.buildRequest(dataModel);
            if (frame == null || frame.length <= 0) {
                return null;
            }
            this.timestamp = 0L;
            AnalyticsLogger.toHexString(frame);
            System.currentTimeMillis();

            byte[] responseBytes = this.readResponseBytes(frame, timeoutMs);
            if (responseBytes == null) {
                // Marks the device paused when nothing was received; a later reply clears the flag
                // again below.
                dataModel.setPaused(true);
                System.currentTimeMillis();
                
                return "";
            }

            System.currentTimeMillis();
            AnalyticsLogger.toHexString(responseBytes);
            dataModel.touchTimestamps();
            dataModel.setPaused(false);

            ModbusMessage responseMessage = null;
            try {
                // A parse failure is only printed, so responseMessage stays null and that null is
                // passed on to updateRetryCount and decodeResponse.
                responseMessage = AnalyticsLogger.parseResponse(dataModel.connectionState, responseBytes.length, responseBytes);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (final Throwable throwable) {
                throw throwable;
            }

            if (dataModel.updateRetryCount(responseMessage) > 0) {
                return "";
            }

            return FrameCodec.decodeResponse(responseBytes, dataModel, responseMessage);
        } catch (final NumberFormatException numberFormatException) {
            numberFormatException.printStackTrace();
            return null;
        }
    }

    /**
     * Busy-polls without sleeping until the elapsed time plus waitedMs reaches timeoutMs. Setting
     * waitedMs to timeoutMs after a valid frame makes the very next check true, so a complete
     * reply ends the wait early; otherwise the full timeout is spent. Returns a copy of whatever
     * bytes were buffered, even if they never formed a valid frame. Returns null when no bytes
     * arrived or when the write or the loop threw.
     */
    public final byte[] readResponseBytes(byte[] requestPayload, long timeoutMs) {
        long waitedMs;
        byte[] payloadCopy;
        int payloadLength;

        waitedMs = 0L;
        try {
            // Cleared before writing so that bytes from an earlier exchange are not counted as
            // this reply.
            this.readLength = 0;
            this.timestamp = System.currentTimeMillis();
            this.writeBytes(requestPayload);
            while (true) {
                long startMs = this.timestamp;
                if (System.currentTimeMillis() - startMs + waitedMs >= timeoutMs) {
                    break;
                }

                payloadCopy = this.readBuffer;
                int payloadEnd = this.readLength;
                if (payloadEnd > 3) {
                    boolean checksumValid;
                    
                    checksumValid = false;
                    // A frame counts as complete only with more than 5 bytes and at least as many
                    // as the byte at index 2 plus 5. For example, a value of 4 there needs 9
                    // buffered bytes before the CRC is checked.
                    if (payloadEnd > 0 && payloadCopy != null && payloadEnd > 5 && payloadCopy.length > 0 && payloadEnd >= (payloadCopy[2] & 0xFF) + 5) {
                        int[] checksumResult = CrcUtils.calculateCrc(payloadEnd, payloadCopy);
                        // Passes only when both values returned for the whole buffered length are
                        // zero.
                        checksumValid = checksumResult[0] == 0 && checksumResult[1] == 0;
                    }
                    
                    if (checksumValid) {
                        // A complete frame arrived; the next check ends the wait
                        waitedMs = timeoutMs;
                    } else {
                        // With more than 3 bytes buffered but no valid frame, the wait
                        // continues until the full timeout has elapsed.
                        waitedMs = 0L;
                    }
                }
            }
            // timestamp now becomes the elapsed round-trip time in milliseconds, including the
            // write.
            this.timestamp = System.currentTimeMillis() - this.timestamp;

            payloadCopy = this.readBuffer;
            payloadLength = this.readLength;

            // A timeout with nothing received gives null; partial bytes are still returned as they
            // are.
            if (payloadLength <= 0) {
                return null;
            }
            return Arrays.copyOf(payloadCopy, payloadLength);
        } catch (final IOException iOException) {
            iOException.printStackTrace();
            this.timestamp = System.currentTimeMillis() - this.timestamp;
            return null;
        } catch (final Exception exception) {
            exception.printStackTrace();
            this.timestamp = System.currentTimeMillis() - this.timestamp;
            return null;
        }
    }

    // exchange string data with device via bluetooth
    public final String exchangeString(String hexString, int slaveId) {
        // Returns an empty string when not connected, where sendCommand returns null.
        if (this.connectionState != 3) {
            return "";
        }

        try {
            // The model is built from the hex string, the slave id, the value 7 and the BLE chip
            // type, and unitId is then set to the same slave id.
            final RegisterDevice dataModel = AnalyticsLogger.createRegisterDevice(hexString, slaveId, 7, SerialChipType.BLUETOOTH_BLE);
            dataModel.unitId = slaveId;

            byte[] frame = FrameCodec.buildRequest(dataModel);
            if (frame == null || frame.length <= 0) {
                return "";
            }
            this.timestamp = 0L;

            String requestTitle = AnalyticsLogger.toHexString(frame) + '\n';
            String responseTitle = "";
            String decodedResponse = "";
            // Uses a fixed 3000 ms timeout regardless of the caller.
            byte[] response = this.readResponseBytes(frame, 3000);
            if (response != null) {
                responseTitle = AnalyticsLogger.toHexString(response) + '\n';
                decodedResponse = FrameCodec.decodeResponse(response, dataModel, null);
            }
            // The result is the request hex and a newline, then the response hex and a newline if
            // a reply came, then the elapsed time with "ms " and the decoded text. With no reply
            // only the request line and the time remain, as in "<request hex>\n25ms ".
            return requestTitle + responseTitle + this.timestamp + "ms " + decodedResponse;
        } catch (final NumberFormatException numberFormatException) {
            numberFormatException.printStackTrace();
            return "";
        }
    }

    // connect to bluetooth device
    public final void connect(String deviceAddress) {
        try {
            this.deviceAddress = deviceAddress;
            this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.deviceAddress);

            postMessage("connecting...");
            // The state stays 2 while waiting; if 3 is not reached within 5000 ms the method
            // returns with the state still 2 and no message posted.
            this.connectionState = 2;

            // Any earlier socket is disconnected first, since only one static socket exists.
            if (serialSocket != null) {
                serialSocket.disconnect();
            }
            serialSocket = new SerialSocket(this.appContext.getApplicationContext(), this.device);

            try {
                serialSocket.connect(this.callback);
                long startTimeMs = System.currentTimeMillis();
                long elapsedTimeMs = 0;
                // Polls every 100 ms for up to 5000 ms, blocking the calling thread, and logs the
                // elapsed time once connected.
                while (true) {
                    if (elapsedTimeMs >= 5000) {
                        break;
                    } else {
                        if (this.connectionState == 3) {
                            String tag = "Connection Time";
                            String message = String.valueOf(elapsedTimeMs);
                            Log.i(tag, message);
                            return;
                        }
                        Thread.sleep(100);
                        elapsedTimeMs = System.currentTimeMillis() - startTimeMs;
                    }
                }
            } catch (IOException e) {
                // On an IOException from connect the new socket is disconnected but stays
                // assigned, and the state remains 2.
                e.printStackTrace();
                serialSocket.disconnect();
            }
        } catch (final Exception ignored) {
                // Any other exception, such as an invalid address rejected by getRemoteDevice,
                // only posts this message.
                postMessage("Error Connecting");
        }
    }

    // disconnect from bluetooth device
    public final void disconnect() {
        // The state is reset even when no socket exists, but a message is posted only when one was
        // closed.
        this.connectionState = 1; // Disconnected
        if (serialSocket != null) {
            serialSocket.disconnect();
            serialSocket = null;
            postMessage("Disconnected");
        }
    }

    /**
     * Does nothing when no handler was given.
     */
    public final void postMessage(String msg) {
        if (this.uiHandler != null) {
            AnalyticsLogger.postMessage(msg, MessageType.MSG_ADD_TO_BOARD, this.uiHandler);
        }
    }

    /**
     * Splits the bytes into chunks of payloadSize. Under the lock on writeBuffer, the first chunk
     * is written at once only when no write is pending, the queue is empty and the delegate can
     * write; otherwise it joins the queue. Every later chunk is queued behind it in order. For
     * example, with payloadSize 20 and 45 bytes the chunks are 0 to 20, 20 to 40 and 40 to 45.
     */
    public final void writeBytes(byte[] bytesToWrite) throws IOException {
        // Only state 1 is refused here; state 2 passes and relies on the socket checks below.
        if (connectionState == 1) {
            throw new IOException("not connected");
        }

        SerialSocket serialSocket = BluetoothTerminal.serialSocket;
        if (serialSocket.canceled || !serialSocket.connected || serialSocket.writeCharacteristic == null) {
            throw new IOException("not connected");
        }
        byte[] firstWriteChunk = null;
        synchronized (serialSocket.writeBuffer) {
            if (bytesToWrite.length > serialSocket.payloadSize) {
                firstWriteChunk = Arrays.copyOfRange(bytesToWrite, 0, serialSocket.payloadSize);
            } else {
                firstWriteChunk = bytesToWrite;
            }

            // writePending is set inside the lock, so another caller synchronizing on writeBuffer
            // queues its chunks instead of also writing directly.
            if (!serialSocket.writePending && serialSocket.writeBuffer.isEmpty() && serialSocket.delegate.canWrite()) {
                serialSocket.writePending = true;
            } else {
                serialSocket.writeBuffer.add(firstWriteChunk);
                Log.d("SerialSocket", "write queued, len=" + firstWriteChunk.length);
                firstWriteChunk = null;
            }
            if (bytesToWrite.length > serialSocket.payloadSize) {
                for (int szChunk = serialSocket.payloadSize, offset = szChunk; offset < bytesToWrite.length; offset += szChunk) {
                    szChunk = Math.min(szChunk, bytesToWrite.length - offset);
                    serialSocket.writeBuffer.add(Arrays.copyOfRange(bytesToWrite, offset, offset + szChunk));
                    Log.d("SerialSocket", "write queued, len=" + szChunk);
                }
            }
        }

        // The direct write happens outside the lock, and a rejected write is reported through
        // onSerialIoError rather than thrown.
        if (firstWriteChunk != null) {
            serialSocket.writeCharacteristic.setValue(firstWriteChunk);
            if (!serialSocket.gatt.writeCharacteristic(serialSocket.writeCharacteristic)) {
                serialSocket.onSerialIoError(new IOException("write failed"));
            } else {
                Log.d("SerialSocket", "write started, len=" + firstWriteChunk.length);
            }
        }
    }

}
