/*
 * Runs one of two background loops over the owner's USB bulk connection until owner.stopping
 * becomes true. Type 0 reads endpoint 2 for 8-byte status records and, for each port, updates its
 * modem and error records or raises its writeSignal, which wakes SerialPort.write. Any other type
 * reads endpoint 1 for data frames, each a 4-byte big-endian header of port number and length
 * followed by the payload. It copies each payload into that port's PortState ring under its lock,
 * raises readSignal for SerialPort.read, and sends a pause request when the ring nears full.
 */
package app.data;

import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class UsbIoThread extends Thread {
    /**
     * 0 selects the status loop; every other value selects the data loop.
     */
    public final int threadType;
    public final UsbSerialPort4 owner;

    public UsbIoThread(UsbSerialPort4 owner, int threadType) {
        this.threadType = threadType;
        this.owner = owner;
    }

    @Override
    public final void run() {
        UsbEndpoint ep;
        byte[] buf;
        switch (this.threadType) {
            case 0: {
                UsbSerialPort4 usbSerialPort = this.owner;
                ep = usbSerialPort.usbInterface.getEndpoint(2);
                int mps = ep.getMaxPacketSize();
                buf = new byte[mps];
                while (!usbSerialPort.stopping) {
                    // Waits up to 1000 ms; results under 8 bytes, including failures, are ignored
                    // and the loop polls again.
                    int tr = usbSerialPort.connection.bulkTransfer(ep, buf, mps, 1000);
                    if (tr >= 8) {
                        int off = 0;
                        // Status records of 8 bytes: port number, selector, then payload.
                        do {
                            int portNum = ((buf[off] & 0xff) * 256) + (buf[off + 1] & 0xff);
                            int selector = ((buf[off + 2] & 0xff) * 256) + (buf[off + 3] & 0xff);
                            // Both header fields are big-endian 16-bit values; a port number of
                            // portCount or more stops parsing the rest of this transfer.
                            if (portNum >= usbSerialPort.portCount) {
                                break;
                            }
                            PortState ps = usbSerialPort.ports[portNum];
                            if (selector == 2) {
                                ps.writeSignal.signal();
                            } else if (selector == 3) {
                                if ((buf[off + 6] & 128) != 0) {
                                    ps.modemStatus.stopBits = 1;
                                } else {
                                    ps.modemStatus.stopBits = 0;
                                }
                                if ((buf[off + 6] & 16) != 0) {
                                    ps.modemStatus.dataBits = 1;
                                } else {
                                    ps.modemStatus.dataBits = 0;
                                }
                                if ((buf[off + 6] & 64) != 0) {
                                    ps.modemStatus.parity = 1;
                                } else {
                                    ps.modemStatus.parity = 0;
                                }
                                if ((buf[off + 6] & 32) != 0) {
                                    ps.modemStatus.baudRate = 1;
                                } else {
                                    ps.modemStatus.baudRate = 0;
                                }
                            } else if (selector == 4) {
                                if ((buf[off + 6] & 16) != 0) {
                                    ps.errorStatus.stopBits = 1;
                                }
                                if ((buf[off + 6] & 8) != 0) {
                                    ps.errorStatus.parity = 1;
                                }
                                if ((buf[off + 6] & 4) != 0) {
                                    ps.errorStatus.dataBits = 1;
                                }
                                if ((buf[off + 6] & 2) != 0) {
                                    ps.errorStatus.baudRate = 1;
                                }
                            }
                            // Example: a 20-byte transfer holds records at offsets 0 and 8; the
                            // last 4 bytes are skipped.
                            off += 8;
                        } while ((tr - off) >= 8);
                    }
                }
                return;
            }
            default: {
                ep = this.owner.usbInterface.getEndpoint(1);
                int mps = ep.getMaxPacketSize();
                buf = new byte[mps];
                ByteBuffer wrap = ByteBuffer.wrap(buf);
                wrap.order(ByteOrder.BIG_ENDIAN);
                while (!this.owner.stopping) {
                    Arrays.fill(buf, (byte) -50);
                    ((Buffer) wrap).position(0);
                    long ts = SystemClock.elapsedRealtime();
                    // Waits up to 2000 ms; results of 0 to 3 bytes are too short for a header and
                    // are dropped.
                    int tr = this.owner.connection.bulkTransfer(ep, buf, mps, 2000);
                    if (tr >= 0) {
                        if (tr < 4) {
                            continue;
                        }
                        int off = 0;
                        while (true) {
                            if (tr <= 0 || off + 4 > mps) {
                                break;
                            }
                            // Absolute reads, so the buffer's position does not affect the header
                            // fields.
                            int portNum = wrap.getShort(off) & 0xffff;
                            int len = wrap.getShort(off + 2) & 0xffff;
                            off += 4;
                            // tr counts the bytes left in the transfer; a 68-byte transfer with
                            // one 64-byte payload leaves tr at 0, which ends parsing at the next
                            // check.
                            tr -= len + 4;
                            // A frame longer than one packet stops parsing the rest of this
                            // transfer.
                            if (len + 4 > mps) {
                                break;
                            }
                            ((Buffer) wrap).position(len + 4);
                            // Frames for unknown ports are skipped by moving past their payload.
                            if (portNum >= this.owner.portCount) {
                                off += len;
                                continue;
                            } else if (len > mps - 4) {
                                continue;
                            } else {
                                // Repeats until the payload is fully copied; a port that is not
                                // open drops the rest of the frame.
                                while (portNum < this.owner.portCount && len <= mps - 4 && len > 0) {
                                    PortState ps = this.owner.ports[portNum];
                                    if (!ps.open) {
                                        off += len;
                                        break;
                                    }
                                    ByteBuffer ring = ByteBuffer.wrap(ps.buffer);
                                    int copied;
                                    synchronized (ps.lock) {
                                        // Copies only what fits: with 4000 bytes held and a
                                        // 200-byte payload, count is 96.
                                        int count = Math.min(len, 4096 - ps.getAvailable());
                                        if (count == 0) {
                                            // With the ring full nothing is copied, and the
                                            // enclosing loop retries the same payload until a
                                            // reader frees space.
                                            copied = 0;
                                        } else {
                                            if (ps.writeIndex + count > 4096) {
                                                // Split the copy across the end of the ring buffer.
                                                int firstPart = 4096 - ps.writeIndex;
                                                int splitEnd = off + firstPart;
                                                byte[] head = Arrays.copyOfRange(buf, off, splitEnd);
                                                ((Buffer) ring).position(ps.writeIndex);
                                                ring.put(head);
                                                ps.writeIndex = 0;
                                                copied = 0 + firstPart;
                                                int remainder = count - firstPart;
                                                if (remainder > 0) {
                                                    byte[] tail = Arrays.copyOfRange(buf, splitEnd, remainder + splitEnd);
                                                    ((Buffer) ring).position(0);
                                                    ring.put(tail);
                                                    ps.writeIndex = tail.length;
                                                    copied += tail.length;
                                                }
                                            } else {
                                                byte[] chunk = Arrays.copyOfRange(buf, off, count + off);
                                                ((Buffer) ring).position(ps.writeIndex);
                                                ring.put(chunk);
                                                ps.writeIndex += chunk.length;
                                                copied = chunk.length + 0;
                                            }
                                            // Wraps a copy that exactly fills the last slot, e.g.
                                            // 96 bytes written from index 4000.
                                            if (ps.writeIndex == 4096) {
                                                ps.writeIndex = 0;
                                            }
                                            // Buffer is getting full: ask the device to pause sending.
                                            if (ps.flowOpen && ps.getAvailable() >= 2730 && this.owner.isConnected()) {
                                                // Clearing flowOpen sends this request only once,
                                                // until something sets flowOpen again, as
                                                // SerialPort.purge() does.
                                                this.owner.vendorCommand(64, 7, 0, portNum, null);
                                                ps.flowOpen = false;
                                            }
                                            if (copied > 0) {
                                                // Wakes a SerialPort.read that is waiting after an
                                                // empty read.
                                                ps.readSignal.signal();
                                            }
                                        }
                                    }
                                    // Moves past what was copied; when nothing was copied, off and
                                    // len stay the same and the payload is tried again.
                                    if (copied == len || copied != 0) {
                                        off += copied;
                                        len -= copied;
                                    }
                                }
                            }
                        }
                    } else if (SystemClock.elapsedRealtime() - ts < 1200) {
                        // A transfer that fails before its timeout ends the thread.
                        break;
                    }
                }
                return;
            }
        }
    }
}
