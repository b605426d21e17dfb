/*
 * Keeps an in-memory Modbus process image in sync with the shared point list in
 * ModbusMonitor.monitorPoints, and serves it over UDP through a UdpListener. The constructor fills
 * bank 0 from every map and publishes that bank to ImageHolder.instance. startServer then starts
 * the listener on a helper thread, using the local address and ModbusMonitor.serverPort, and
 * starts this thread. run repeats while running is set: it reports port, receive count and
 * listening state to uiHandler when they change, and on each pass either refreshes each map
 * through syncMapEntry or rewrites it through writeMapEntry, depending on
 * ModbusMonitor.commStarted. stopServer clears running, closes and joins the listener, and drops
 * it, so a later startServer builds a new one.
 */
package app.modbus.slave;

import android.os.Handler;
import android.util.Log;

import androidx.emoji2.text.ModbusProcessImage;

import com.Syrotor.Hubble.ModbusMonitor;

import udp.UdpListener;
import sensors.SensorMonitor;
import registers.CoilValue;
import registers.DiscreteInput;
import registers.HoldingRegister;
import registers.IllegalAddressException;
import registers.InputRegister;
import registers.RegisterArray;
import registers.RegisterValue;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import image.ImageHolder;
import app.message.MessageType;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Background thread that serves the Modbus process image over UDP. It keeps registers in
 * memoryBanks[0], refreshes them from ModbusMonitor.monitorPoints in run, and owns the UdpListener
 * that startServer and stopServer start and tear down.
 */
public final class UdpSlaveServer extends Thread {

    /**
     * Fixed per instance at 5; the methods shown here never read it.
     */
    public final int unitCount = 5;
    // clients that have sent the listener a request
    public static int clientCount = 0;

    /**
     * Target for every status and UI message sent from run, startServer and stopServer, and it is
     * also handed to each UdpListener.
     */
    public final Handler uiHandler;

    /**
     * Coil flags of the map that syncMapEntry is processing, copied from that RegisterDevice's
     * coils. For function codes 1, 2 and 15 they are the bit source when the map is not enabled.
     * Null when the point list is empty.
     */
    public boolean[] coilStates;
    /**
     * One-slot array created by the constructor; nearly every access goes straight to slot 0,
     * whatever image index the caller passes.
     */
    public ModbusProcessImage[] memoryBanks;
    /**
     * startServer and stopServer act on it only when it is non-null; the constructor sets it to
     * null twice.
     */
    public SensorMonitor locationHelper = null;

    /**
     * Static, so the address chosen by the last startServer call is shared by all instances; it
     * goes to UdpListener and is logged by run.
     */
    public static InetAddress localAddress;
    /**
     * Volatile because startServer and stopServer write it from the caller's thread while run
     * reads it on this thread to decide whether to loop again.
     */
    public volatile boolean running;
    /**
     * Port handed to UdpListener, copied from ModbusMonitor.serverPort; startServer compares it
     * with the listener socket's local port to decide on a restart.
     */
    public static int remotePort;
    public UdpListener udpListener = null;

    /**
     * The current port, plus the port, receive count and listening flag seen on the previous pass;
     * run posts a UI message only when a current value differs from its last* copy.
     */
    public int listenPort;
    public int lastListenPort;
    public int lastRxCount;
    public boolean lastListening;

    /**
     * Scratch values used while syncMapEntry walks bits; its finally block sets both back to null.
     */
    public CoilValue currentCoil = null;
    public DiscreteInput currentRegister = null;
    /**
     * Time in milliseconds of the last MSG_UPDATE_UI; run sends one at most once per second.
     */
    public long lastUiUpdate;
    /**
     * Vector given to the constructor; startServer scans it for a map whose slotE parses to -3.
     */
    public Vector mapList;

    /**
     * Settings of the current map, loaded by syncMapEntry for each index; on a read failure they
     * fall back to zero, false or empty so that the read-back branches run.
     */
    public Float floatValue;
    public boolean rangeValid;
    public boolean mapEnabled;
    public boolean pollAllowed;
    public float scaleFactor;
    public float offsetValue;
    public String resultText;
    public int startAddress;
    public int dataType;
    public int unitId;

    /**
     * Greater than zero when the current map is fed by a sensor. That selects the sensor branch in
     * syncMapEntry and the buffer size given to the SensorMonitor setters.
     */
    public int mapLength;
    /**
     * Sensor source type looked up by syncMapEntry: -1 or above reads generic sensor values, and
     * the values below -1 select the phone-sensor cases.
     */
    public int mapStatus;
    /**
     * Values fetched from SensorMonitor for the current map, then formatted and handed to
     * buildRegisterValues; syncMapEntry resets it to null on each call.
     */
    public ArrayList cellList;


    /**
     * Puts every field to its start value, names the thread and gives it minimum priority, creates
     * bank 0 and fills it through buildImage. A failed build is only logged, so the object is
     * created even if the image is empty or partial. The thread is not started here; startServer
     * does that.
     */
    public UdpSlaveServer(Handler UpdateUIhandle, Vector list) {
        this.locationHelper = null;
        this.running = false;
        this.udpListener = null;
        this.listenPort = 0;
        this.lastListenPort = 0;
        this.lastRxCount = 0;
        this.lastListening = false;
        this.currentCoil = null;
        this.currentRegister = null;
        this.floatValue = 0.0f;
        this.rangeValid = false;
        this.mapEnabled = false;
        this.pollAllowed = false;
        this.scaleFactor = 0;
        this.offsetValue = Float.NaN;
        this.resultText = "";
        this.dataType = 0;
        this.startAddress = 0;
        this.unitId = 0;
        this.mapLength = 0;
        this.mapStatus = 0;
        this.cellList = null;
        this.mapList = null;
        this.lastUiUpdate = 0;

        this.uiHandler = UpdateUIhandle;
        this.mapList = list;

        // Minimum priority keeps the polling loop in run behind other threads of the app.
        setName("Modbus Server");
        setPriority(Thread.MIN_PRIORITY);

        // memoryBanks has no initializer and nothing has set it yet, so on a new object this
        // always creates the one-slot array.
        if (this.memoryBanks == null) {
            this.memoryBanks = new ModbusProcessImage[1];
        }

        if (this.memoryBanks.length > 0 && this.memoryBanks[0] == null) {
            this.memoryBanks[0] = new ModbusProcessImage();
        }

        try {
            // Holds this object's lock, the same monitor the listener-start runnable in
            // startServer takes, so building the image and creating a listener never overlap.
            synchronized (this) {
                // buildImage returns 1 on failure and 0 on success; a failure here is logged and
                // construction carries on.
                if (buildImage(0) > 0) {
                    Log.e("CreateImage Error", "1");
                }
            }
        } catch (Exception e) {
            Log.e("MBSlavUdPIErr", e.getMessage());
        } finally {
            // Runs whether or not the build threw, so the object always leaves the constructor
            // with no location helper.
            this.locationHelper = null;
        }
    }

    /**
     * Walks every network interface and keeps the last non-loopback IPv4 and the last non-loopback
     * IPv6 address it meets. It returns the IPv4 one when there is one, otherwise the IPv6 one,
     * and an empty string when neither was found. A SocketException from the interface lookup goes
     * to the caller.
     */
    public static String getLocalAddress() throws SocketException {
        String ipv4Address = "";
        String ipv6Address = "";
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (!address.isLoopbackAddress()) {
                    if (address instanceof Inet4Address) {
                        // Each later match overwrites the earlier one, so when several interfaces
                        // carry IPv4 addresses, the one enumerated last wins.
                        ipv4Address = address.getHostAddress().toString();
                    } else if (address instanceof Inet6Address) {
                        ipv6Address = address.getHostAddress().toString();
                    }
                }
            }
        }
        String address = "";
        // IPv4 is preferred; the IPv6 address is used only when no IPv4 address was recorded.
        if (ipv4Address.length() > 0) {
            address = ipv4Address;
        } else {
            address = ipv6Address;
        }

        return address;
    }

    /**
     * Copies one map's values into a bank, choosing the vector by function code: 1, 5 and 15 use
     * coils, 2 uses discreteInputs, 3, 6 and 16 use holdingRegisters, and 4 uses inputRegisters.
     * Other codes change nothing. The first pass checks whether the whole range [address, address
     * + count) already exists. If it does, the entries are overwritten in place. Otherwise the
     * vector is padded with default entries up to the start address, the entries that exist are
     * overwritten and the rest appended. Example: size 3, address 5 and two values pads indices 3
     * and 4 and appends at 5 and 6, giving size 7. Size 4, address 2 and three values overwrites
     * indices 2 and 3 and appends at 4. Size 10, address 2 and three values overwrites indices 2
     * to 4. Every exception is caught inside, so callers never see one.
     */
    public final void writeMapEntry(int imageId, RegisterDevice map) {

        // A missing bank array means there is nothing to write into, so the map is ignored.
        if (this.memoryBanks == null)
            return;

        // Start index, function code and values all come from the map itself. registerAddress is
        // advanced as each value is written further down.
        int registerAddress = AnalyticsLogger.getMapAddress(map);
        int functionCode = AnalyticsLogger.getFunctionCode(map);
        RegisterValue[] registerValue = AnalyticsLogger.getRegisterValues(map);

        // Rejects an image index outside the bank array before any element access can throw.
        if (this.memoryBanks.length <= imageId)
            return;

        CoilValue[] coils = null;
        DiscreteInput[] inputStatus = null;
        RegisterArray[] inputRegisters = null;
        RegisterValue[] holdingRegisters = null;

        // Look up the entries that already exist in the process image
        try {
            switch (functionCode) {
                case 1:
                case 5:
                case 15:
                    // The range counts as existing only when the vector is non-empty and address
                    // plus count does not pass its size. For example, address 2 with 3 values
                    // needs a size of at least 5.
                    if (this.memoryBanks[0].coils.size() > 0 && (registerAddress + registerValue.length) <= this.memoryBanks[0].coils.size())
                        coils = this.memoryBanks[0].coilRange(registerAddress, registerValue.length);
                    break;
                case 2:
                    if (this.memoryBanks[0].discreteInputs.size() > 0 && (registerAddress + registerValue.length) <= this.memoryBanks[0].discreteInputs.size())
                        inputStatus = this.memoryBanks[0].discreteInputRange(registerAddress, registerValue.length);
                    break;
                case 3:
                case 6:
                case 16: {
                    // endRegister is exclusive. Address 4 with 2 values gives 6, which fits an
                    // image of size 6 because the last index used is 5.
                    int endRegister = registerAddress + registerValue.length;
                    int imageSize = this.memoryBanks[imageId].holdingRegisters.size();

                    if (imageSize > 0 && endRegister <= imageSize) {
                        holdingRegisters = this.memoryBanks[imageId].holdingRegisterRange(registerAddress, registerValue.length);
                    }
                    break;
                }
                case 4:
                    if (this.memoryBanks[imageId].inputRegisters.size() > 0 && (registerAddress + registerValue.length) <= this.memoryBanks[0].inputRegisters.size())
                        inputRegisters = this.memoryBanks[imageId].inputRegisterRange(registerAddress, registerValue.length);
                    break;
            }
        } catch (IllegalAddressException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        // Append missing entries or overwrite the existing ones
        try {
            switch (functionCode) {
                case 1:
                case 5:
                case 15:
                    // Padding happens only when the range was not found, and it stops once the
                    // size equals the start address, so the first value goes in exactly at
                    // registerAddress.
                    if (coils == null) {
                        while (this.memoryBanks[0].coils.size() < registerAddress) {
                            this.memoryBanks[0].coils.addElement(new CoilValue(false));
                        }
                    }

                    for (RegisterValue element : registerValue) {
                        if (coils == null) {
                            // Any non-zero register value becomes a set coil; zero becomes a
                            // cleared coil.
                            boolean value = element.getValue() != 0;
                            CoilValue coil = new CoilValue(value);
                            // Within the current size the entry is overwritten; at or past the end
                            // it is appended. After the padding above, that append lands at
                            // registerAddress.
                            if (registerAddress < this.memoryBanks[imageId].coils.size())
                                this.memoryBanks[imageId].coils.setElementAt(coil, registerAddress);
                            else
                                this.memoryBanks[imageId].coils.addElement(coil);
                        } else {
                            CoilValue currentCoil = new CoilValue(element.getValue() != 0);
                            try {
                                // This is the existing-range path, so the index should fit. If the
                                // vector shrank in the meantime, the IndexOutOfBoundsException
                                // turns into IllegalAddressException, which the outer catch only
                                // prints.
                                this.memoryBanks[imageId].coils.setElementAt(currentCoil, registerAddress);
                            } catch (IndexOutOfBoundsException e) {
                                throw new IllegalAddressException();
                            }
                        }
                        // Moves to the next Modbus address. For both overwrites and appends, value
                        // i ends up at start + i.
                        registerAddress++;
                    }
                    break;
                case 2:
                    if (inputStatus == null) {
                        while (this.memoryBanks[0].discreteInputs.size() < registerAddress) {
                            this.memoryBanks[0].discreteInputs.addElement(new DiscreteInput(false));
                        }
                    }

                    for (RegisterValue element : registerValue) {
                        // Non-zero becomes a set discrete input, as it does for coils.
                        DiscreteInput discreteInput = new DiscreteInput(element.getValue() != 0);
                        if (inputStatus == null) {
                            if (registerAddress < this.memoryBanks[imageId].discreteInputs.size())
                                this.memoryBanks[imageId].discreteInputs.setElementAt(discreteInput, registerAddress);
                            else
                                this.memoryBanks[imageId].discreteInputs.addElement(discreteInput);
                        } else {
                            // An existing range is written through the image's own setter rather
                            // than through the vector directly.
                            this.memoryBanks[imageId].setDiscreteInput(registerAddress, discreteInput);
                        }
                        registerAddress++;
                    }
                    break;
                case 3:
                case 6:
                case 16:
                    if (holdingRegisters == null) {
                        try {
                            // The holding-register vector is padded with zero-valued InputRegister
                            // entries; any exception while padding is printed, and the value loop
                            // below still runs.
                            while (this.memoryBanks[0].holdingRegisters.size() < registerAddress) {
                                ModbusProcessImage imageHolder = this.memoryBanks[imageId];
                                InputRegister holdingRegister = new InputRegister(0);
                                imageHolder.holdingRegisters.addElement(holdingRegister);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for (RegisterValue element : registerValue) {
                        if (holdingRegisters == null) {
                            // A null value is replaced by a zero entry, so later values keep their
                            // index positions.
                            if (element == null) {
                                ModbusProcessImage imageHolder = this.memoryBanks[imageId];
                                InputRegister holdingRegister = new InputRegister(0);
                                if (registerAddress < imageHolder.holdingRegisters.size())
                                    imageHolder.holdingRegisters.setElementAt(holdingRegister, registerAddress);
                                else
                                    imageHolder.holdingRegisters.addElement(holdingRegister);
                            } else {
                                ModbusProcessImage imageHolder = this.memoryBanks[imageId];
                                if (registerAddress < imageHolder.holdingRegisters.size())
                                    imageHolder.holdingRegisters.setElementAt(element, registerAddress);
                                else
                                    imageHolder.holdingRegisters.addElement(element);
                            }
                        } else {
                            ModbusProcessImage imageHolder = this.memoryBanks[imageId];
                            try {
                                // In an existing range the value is stored as it is, null
                                // included.
                                imageHolder.holdingRegisters.setElementAt(element, registerAddress);
                            } catch (IndexOutOfBoundsException e) {
                                throw new IllegalAddressException();
                            }
                        }
                        registerAddress++;
                    }
                    break;
                case 4:
                    if (inputRegisters == null) {
                        while (this.memoryBanks[0].inputRegisters.size() < registerAddress) {
                            // The input-register vector is padded with default HoldingRegister
                            // entries, the opposite of the holding-register case above.
                            this.memoryBanks[imageId].inputRegisters.addElement(new HoldingRegister());
                        }
                    }

                    for (RegisterValue element : registerValue) {
                        if (inputRegisters == null) {
                            // Null values become default HoldingRegister entries so index
                            // alignment is kept.
                            Object value = element == null ? new HoldingRegister() : element;
                            if (registerAddress < this.memoryBanks[imageId].inputRegisters.size())
                                this.memoryBanks[imageId].inputRegisters.setElementAt(value, registerAddress);
                            else
                                this.memoryBanks[imageId].inputRegisters.addElement(value);
                        } else {
                            try {
                                this.memoryBanks[imageId].inputRegisters.setElementAt(element, registerAddress);
                            } catch (IndexOutOfBoundsException e) {
                                throw new IllegalAddressException();
                            }
                        }
                        registerAddress++;
                    }
                    break;
            }
        } catch (Exception e) {
            // Every exception from the writing pass, IllegalAddressException included, stops here;
            // entries written before the failure stay in the image.
            e.printStackTrace();
        }
    }

    /**
     * Writes every map in ModbusMonitor.monitorPoints into the given bank, then publishes that bank
     * to ImageHolder.instance under the holder's lock. Returns 0 on success, and 1 when the bank
     * slot is null or anything throws. Only index 0 exists, so any other bankId ends in the catch
     * and returns 1.
     */
    public final int buildImage(int bankId) {
        Log.d("UpdateImgeMMPStart", String.valueOf(bankId));
        try {
            // Reads the shared static point list; each map is written into the bank in iteration
            // order, so a later map overwrites any addresses it shares with an earlier one.
            Vector registerDeviceVector = ModbusMonitor.monitorPoints;
            Iterator iterator = registerDeviceVector.iterator();
            if (this.memoryBanks[bankId] != null) {
                while (iterator.hasNext()) {
                    RegisterDevice registerDevice = (RegisterDevice) iterator.next();
                    writeMapEntry(bankId, registerDevice);
                }

                ImageHolder imageHolderInstance = ImageHolder.instance;
                ModbusProcessImage memoryBankObject = this.memoryBanks[bankId];

                // The swap happens under the holder's lock, so code that locks the same object
                // sees either the old bank reference or the new one.
                synchronized (imageHolderInstance) {
                    // Publishes the bank object itself, not a copy, so later writes into
                    // memoryBanks[bankId] by writeMapEntry or storeValues show through the holder
                    // too.
                    imageHolderInstance.image = memoryBankObject;
                }

            } else {
                Log.d("UpdImgMM NULL", "20902-");
                return 1;
            }
        } catch (Exception e) {
            try {
                Log.d("UpdImgFromMMapErr", e.getMessage());
            } catch (IllegalAddressException e2) {
                Log.d("CreateImageFuncErr", e2.getMessage());
            }
            return 1;
        }
        return 0;
    }

    /**
     * Sets running and asks for a location permission check when a map is fed by GPS. It then
     * makes sure a listener is running: a new one is started on a helper thread when there is
     * none, and an existing one is restarted when it is not listening. Last it starts this thread
     * if it is not alive. Once run has returned, Thread.start throws IllegalThreadStateException,
     * and the outer catch only logs it, so a stopped instance cannot resume its loop.
     */
    public final void startServer() {

        this.running = true;
        // Local copy, so later checks see one value even if the field is reassigned meanwhile.
        SensorMonitor locationHelper = this.locationHelper;

        try {
            ByteBuffer slaveBuffer = AnalyticsLogger.buffer;
            boolean bindsComm = false;

            if (this.mapList != null) {
                try {
                    Iterator mapIterator = this.mapList.iterator();
                    while (mapIterator.hasNext()) {
                        RegisterDevice map = (RegisterDevice) mapIterator.next();

                        // A slotE that is not numeric leaves localPort at 0, so that map does not
                        // count as GPS-fed.
                        int localPort = 0;
                        String localport = map.slotE;
                        try {
                            localPort = Integer.valueOf(localport);
                        } catch (NumberFormatException numberformatexception) {
                        }

                        // -3 marks a map entry fed by GPS
                        if (localPort == -3) {
                            bindsComm = true;
                            // One GPS-fed map is enough, so the scan stops at the first match.
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The permission check goes out only when a location helper exists and some map is
            // GPS-fed.
            if (locationHelper != null && bindsComm) {
                MessageType LocationMessage = MessageType.MSG_PERMISSION_LOCATION_CHECK;
                AnalyticsLogger.sendMessage(3, LocationMessage, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.udpListener == null) {
                try {
                    // udpListener is null on this branch and isListening reports false for a null
                    // listener, so this block always runs here.
                    if (!isListening()) {
                        try {
                            if (locationHelper != null && this.running)
                                locationHelper.registerModbusSensors();
                        } catch (Exception e) {
                        }

                        // A SocketException from the interface scan lands in the catch below and
                        // is logged; in that case no listener is started.
                        String i2ConnectionStr = getLocalAddress();
                        if (i2ConnectionStr != "") {
                            try {
                                // If either assignment throws, the previous static values stay,
                                // and the listener is built with whatever address and port were
                                // set before.
                                remotePort = ModbusMonitor.serverPort;
                                localAddress = InetAddress.getByName(i2ConnectionStr);
                            } catch (Exception e) {
                            }

                            // The listener is created on a separate short-lived thread, so
                            // startServer returns without waiting for the socket to open.
                            Thread slaveEventThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checks again under this object's lock, so a listener already
                                    // created and marked listening by an earlier helper is kept
                                    // and no second one is made.
                                    synchronized (UdpSlaveServer.this) {
                                        if (udpListener != null && udpListener.listening)
                                            return;

                                        try {
                                            // Builds the listener, gives it its own thread, starts
                                            // it, and only then marks it listening. A failed
                                            // construction leaves udpListener at its earlier value
                                            // and is logged.
                                            udpListener = new UdpListener(uiHandler, UdpSlaveServer.localAddress, UdpSlaveServer.remotePort);
                                            udpListener.thread = new Thread(udpListener);
                                            udpListener.thread.start();
                                            udpListener.listening = true;
                                        } catch (Exception e) {
                                            Log.d("StartListener Error:", e.getMessage());
                                        }
                                    }

                                }
                            });
                            slaveEventThread.start();
                        }
                    }
                } catch (Exception e) {
                    Log.e("StartMBSerError", e.getMessage());
                }
            } else if (!isListening()) {
                try {
                    // remotePort is refreshed from ModbusMonitor.serverPort and the same value is
                    // kept for the comparison below.
                    int configuredPort = remotePort = ModbusMonitor.serverPort;
                    int boundPort = 0;
                    try {
                        // If the socket cannot be read, boundPort stays 0, which normally differs
                        // from the configured port and so forces the restart.
                        boundPort = this.udpListener.socket.getLocalPort();
                    } catch (Exception e) {
                    }
                    if (configuredPort != boundPort) {
                        UdpListener restartedListener = this.udpListener;
                        restartedListener.port = remotePort;
                        restartedListener.thread = new Thread(restartedListener);
                        restartedListener.thread.start();
                        restartedListener.listening = true;
                    }
                } catch (Exception e) {
                }
                UdpListener listener = this.udpListener;
                // Covers the case where the ports matched. For example, serverPort 502 with a
                // socket bound to 502 skips the restart above, and the thread is started here
                // instead.
                if (!listener.listening) {
                    listener.thread = new Thread(listener);
                    listener.thread.start();
                    listener.listening = true;
                }
            }

            // Starting is skipped while the thread is already alive, so repeated startServer calls
            // only rework the listener.
            if (!isAlive()) {
                start();
            }

            boolean serverMode = ModbusMonitor.serverRunning;
        } catch (Exception e) {
            Log.d("StartServer Error", e.getMessage());
        }
    }

    /**
     * Clears running first, so run leaves its loop once the current pass ends. It then stops
     * location updates, shuts the listener down and forgets it. udpListener becomes null only when
     * a listener that was listening gets stopped; one that was not listening stays in place for
     * startServer to restart.
     */
    public final void stopServer() {
        this.running = false;
        if (this.locationHelper != null) {
            try {
                // The ready flag is cleared before updates are removed, so the same helper is not
                // unregistered twice by the second block below.
                if (this.locationHelper.ready) {
                    this.locationHelper.ready = false;
                    this.locationHelper.locationManager.removeUpdates(this.locationHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            UdpListener listener = this.udpListener;
            if (listener != null && listener.listening) {
                // Marked not listening before the socket closes, so isListening turns false right
                // away and run reports the change.
                listener.listening = false;
                try {
                    // The socket closes before the join, giving the listener thread a way out of a
                    // blocking read; joining first could wait on it without end. Errors from
                    // either step are ignored.
                    listener.socket.close();
                    listener.thread.join();
                } catch (Exception e) {
                }
                // The status goes to the UI handler only when a listening listener was actually
                // stopped.
                AnalyticsLogger.sendStatus(0, 0, 25, this.uiHandler);
                // With the field cleared, the next startServer takes the new-listener branch.
                this.udpListener = null;
            }

            try {
                // Repeats the location shutdown in case the helper became ready while the listener
                // was stopping.
                if (this.locationHelper != null && this.locationHelper.ready) {
                    this.locationHelper.ready = false;
                    this.locationHelper.locationManager.removeUpdates(this.locationHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.d("StopServer", " Error 2 " + e.getMessage());
        }

        if (isInterrupted()) {
        }
    }

    /**
     * Refreshes the map at this index in ModbusMonitor.monitorPoints against bank 0. It reads the
     * map's settings, then, depending on function code and flags, stores sensor readings into the
     * image or copies values to or from it, and finally sets the map's result text. An
     * IllegalAddressException makes writeMapEntry rewrite the map into bank 0, so its range exists
     * on the next pass.
     */
    public final void syncMapEntry(int imageId) {

        String localString = "";
        RegisterDevice map = null;
        int functionCode = 0;
        int registerCount = 0;

        try {
            Vector registerDeviceList = ModbusMonitor.monitorPoints;
            // Fetches the map at this index; an index outside the list throws here and the catch
            // below puts the settings to their defaults.
            map = (RegisterDevice) registerDeviceList.elementAt(imageId);

            // Loads this map's settings into the shared fields through AnalyticsLogger. Several
            // reads are repeated further down this block, and the values from the later reads are
            // the ones kept. Some calls' results are not used here.
            AnalyticsLogger.readMapAddress(imageId, -1, false);
            registerCount = AnalyticsLogger.readRegisterCount(imageId, -1, false);

            this.floatValue = AnalyticsLogger.readFloatResult(imageId);
            this.rangeValid = AnalyticsLogger.readRangeValid(imageId);
            this.mapEnabled = AnalyticsLogger.readMapEnabled(imageId, false, false);
            AnalyticsLogger.readMapName(imageId);
            this.scaleFactor = AnalyticsLogger.readScaleFactor(imageId);
            this.offsetValue = AnalyticsLogger.readOffset(imageId);
            this.pollAllowed = AnalyticsLogger.readPollAllowed(imageId);
            this.resultText = AnalyticsLogger.readResultText(imageId);
            AnalyticsLogger.readAddressLabel(imageId);
            this.dataType = AnalyticsLogger.readDataType(imageId);
            AnalyticsLogger.readFunctionLabel(imageId);
            this.startAddress = AnalyticsLogger.readStartAddress(imageId, -1);
            this.unitId = AnalyticsLogger.readUnitId(imageId, -1, false);
            AnalyticsLogger.resetFunctionValue(imageId, 0, false);
            AnalyticsLogger.resetDataTypeValue(imageId, 0, false);

            AnalyticsLogger.readLength(imageId);
            this.floatValue = AnalyticsLogger.readFloatResult(imageId);
            this.rangeValid = AnalyticsLogger.readRangeValid(imageId);
            this.mapEnabled = AnalyticsLogger.readMapEnabled(imageId, false, false);
            AnalyticsLogger.readMapName(imageId);
            AnalyticsLogger.readStartIndex(imageId, -1);
            this.scaleFactor = AnalyticsLogger.readScaleFactor(imageId);
            this.offsetValue = AnalyticsLogger.readOffset(imageId);
            AnalyticsLogger.resetScaling(imageId, 0, false);
            AnalyticsLogger.resetOffset(imageId, 0, false);
            AnalyticsLogger.resetDataFormat(imageId, 0, false);
            AnalyticsLogger.resetWordOrder(imageId, 0, false);

            // coilStates points at the map's own coils array, not a copy, so changes to the map's
            // coils show up in later reads.
            if (registerDeviceList.isEmpty() || imageId < 0)
                this.coilStates = null;
            else
                this.coilStates = ((RegisterDevice) registerDeviceList.elementAt(imageId)).coils;

            // Read last in this block, so mapLength decides the sensor path further down.
            this.mapLength = AnalyticsLogger.readMapLength(imageId, -1, null, false);

        } catch (Exception e) {
            // These fallback values send the code down the read-back branches: rangeValid and
            // pollAllowed are false and registerCount is 0, so none of the bit or register loops
            // run.
            this.floatValue = 0.0f;
            this.rangeValid = false;
            this.mapEnabled = false;
            this.scaleFactor = 0.0f;
            this.offsetValue = 0.0f;
            this.pollAllowed = false;
            this.resultText = "";
            Log.e("ProMMapError - ", String.valueOf(imageId));
            registerCount = 0;
        }

        // Start index in the image, taken from the map's base address.
        int registerAddress = AnalyticsLogger.computeRegisterAddress(map.getBaseAddress(), 0, 1);
        functionCode = AnalyticsLogger.getFunctionCode(map);

        try {
            // Without bank 0 there is nothing to sync, so the call returns before any result text
            // is set.
            if (memoryBanks[0] == null) {
                Log.e("SyncImage Error", "203df");
                return;
            }

            // While processing is suspended the map is skipped entirely, and its result text stays
            // as it was.
            if (AnalyticsLogger.isProcessingSuspended()) {
                return;
            }

            // Cleared so a list from the previous map never reaches buildRegisterValues for this
            // one.
            this.cellList = null;
            if (this.mapLength > 0 && SensorMonitor.instance != null) {
                // slotE holds the register editor's row; sensorTypes gives that row's sensor type.
                this.mapStatus = (Integer) SensorMonitor.sensorTypes.get(AnalyticsLogger.readSensorSource(imageId));
                // Generic sensors: the values are read and formatted directly, and a null list
                // gives an empty result text.
                if (this.mapStatus >= -1) {
                    this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                    if (this.cellList == null)
                        resultText = "";
                    else
                        this.resultText = AnalyticsLogger.formatSensorValues(this.cellList, true);

                } else {
                    // Negative sources below -1 are phone sensors
                    switch (this.mapStatus) {
                        // Stores the cell ID, MCC and MNC triple into the sensor buffer for
                        // mapLength, reads it back, and replaces the formatted text with a
                        // labelled readout whenever formatting produced text.
                        case -5: // Cell ID
                            try {
                                SensorMonitor.setSensorTripleValues(this.mapLength, SensorMonitor.getCellId(), SensorMonitor.getMcc2(), SensorMonitor.getMnc2());
                                this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                                if (this.cellList == null)
                                    resultText = "";
                                else {
                                    resultText = AnalyticsLogger.formatSensorValues(this.cellList, false);
                                    if (resultText != "")
                                        resultText = "[0]CID:" + String.valueOf(SensorMonitor.getCellId()) + " [1]MCC: "
                                                + String.valueOf(SensorMonitor.getMcc2()) + " [2]MNC: "
                                                + String.valueOf(SensorMonitor.getMnc2());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            break;
                        // Signal readings: the dBm, ASU and level triple is stored and read back,
                        // and a non-null list always gets the labelled readout.
                        case -4:
                            try {
                                SensorMonitor.setSensorTripleValues(this.mapLength, SensorMonitor.getDbm2(), SensorMonitor.getAsuLevel2(),
                                        SensorMonitor.getSignalLevel());
                                this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                                if (this.cellList == null)
                                    resultText = "";
                                else {
                                    this.resultText = AnalyticsLogger.formatSensorValues(this.cellList, false);
                                    this.resultText = "[0]DBm:" + String.valueOf(SensorMonitor.getDbm2()) + " [1]ASU: "
                                            + String.valueOf(SensorMonitor.getAsuLevel2()) + " [2]Lvl: "
                                            + String.valueOf(SensorMonitor.getSignalLevel());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            break;

                        // GPS: the last known location is stored. The labelled latitude, longitude
                        // and altitude text is used only when a location is available; otherwise
                        // the formatted text stays.
                        case -3:
                            try {
                                SensorMonitor.setLocationValues(this.mapLength, SensorMonitor.getLastLocation());
                                this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                                if (this.cellList == null)
                                    resultText = "";
                                else {
                                    resultText = AnalyticsLogger.formatSensorValues(this.cellList, false);
                                    if (SensorMonitor.getLastLocation() != null)
                                        resultText = "[0]GPSLat:"
                                                + String.valueOf(SensorMonitor.getLastLocation().getLatitude())
                                                + " [1]GPSLong:"
                                                + String.valueOf(SensorMonitor.getLastLocation().getLongitude())
                                                + " [2]GPSAlt:"
                                                + String.valueOf(SensorMonitor.getLastLocation().getAltitude());
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                resultText = "Error Reading GPS. Check GPS Settings.";
                            }
                            break;

                        // Stores the current time in milliseconds and formats the read-back values
                        // as time.
                        case -2:
                            try {
                                SensorMonitor.setSensorLongValues(this.mapLength, System.currentTimeMillis());
                                this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                                if (this.cellList == null)
                                    resultText = "";
                                else
                                    resultText = AnalyticsLogger.formatTimeValues(this.cellList);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                resultText = "Error Reading GPS. Check GPS Settings.";
                            }
                            break;

                        // Stores the cell area code as a pair and labels it next to the fixed
                        // networkType value.
                        case -6:
                            try {
                                SensorMonitor.setSensorPairValues(this.mapLength, SensorMonitor.getCellArea());
                                this.cellList = SensorMonitor.getSensorValues(this.mapStatus);
                                if (this.cellList == null)
                                    resultText = "";
                                else {
                                    int networkType = -1;
                                    resultText = AnalyticsLogger.formatSensorValues(this.cellList, false);
                                    if (resultText != "") {
                                        resultText = "[0]NetType:" + String.valueOf(networkType) + " [1]LAC: "
                                                + String.valueOf(SensorMonitor.getCellArea());
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            break;
                        // Any other source below -1, for example -7, has no reader and is reported
                        // as Unknown.
                        default:
                            resultText = "Unknown";
                            break;
                    }
                }

            }

            // Register function codes choose between three paths. A sensor-fed map writes sensor
            // values into the image. A polled map copies its values in through writeMapEntry. Any
            // other map reads the image back into its result text.
            switch (functionCode) {
                case 3:
                case 4:
                case 6:
                case 16:
                    if (this.mapLength > 0) {
                        localString = this.resultText;
                        // Turns the sensor values into registerCount register values according to
                        // the data type, start address and unit ID. A null result skips storing,
                        // and the result text is still set to resultText after the switch.
                        RegisterValue[] hRegisters = AnalyticsLogger.buildRegisterValues(registerCount, this.startAddress,
                                this.unitId, this.dataType, this.cellList, map);
                        if (hRegisters == null) {
                            break;
                        }

                        // The loop expects hRegisters to hold at least registerCount entries; a
                        // shorter array throws, and that ends in the general catch.
                        for (int x = 0; x < registerCount; x++) {
                            if (functionCode == 16 || functionCode == 3 || functionCode == 6) {
                                // storeValues writes its fourth argument into holdingRegisters and
                                // its third into inputRegisters. So codes 3, 6 and 16 fill holding
                                // registers and code 4 fills input registers: with address 10 and
                                // a count of 2, code 4 sets inputRegisters[10] and [11].
                                storeValues(x + registerAddress, null, null, hRegisters[x]);
                            }
                            if (functionCode == 4) {
                                storeValues(x + registerAddress, null, hRegisters[x], null);
                            }
                        }
                    } else if (this.rangeValid && this.pollAllowed) {
                        localString = this.resultText;
                        Log.d("ProcessModbusMap Write", "Modbus.READ_MULTIPLE_REGISTERS");
                        // The map's values are written into bank 0, so the image matches what was
                        // last polled.
                        writeMapEntry(0, map);

                        if (this.mapEnabled) {
                            AnalyticsLogger.applyScaling(imageId, this.floatValue, this.offsetValue, this.scaleFactor);
                            // pollAllowed is true inside this branch, so the state passed here is
                            // always false.
                            AnalyticsLogger.setMapState(imageId, !this.pollAllowed);
                        } else {
                            AnalyticsLogger.clearMapState(imageId);
                        }
                    } else {
                        RegisterValue[] registerValues = null;
                        if (functionCode == 3 || functionCode == 16 || functionCode == 6) {
                            // The count is capped at the vector size. For example, a count of 10
                            // against 4 holding registers asks for 4 values starting at
                            // registerAddress.
                            registerCount = Math.min(registerCount, memoryBanks[0].holdingRegisters.size());
                            registerValues = memoryBanks[0].holdingRegisterRange(registerAddress, registerCount);
                        }

                        if (functionCode == 4) {
                            registerCount = Math.min(registerCount, memoryBanks[0].inputRegisters.size());
                            registerValues = AnalyticsLogger.toRegisterValues(memoryBanks[0].inputRegisterRange(registerAddress, registerCount));
                        }

                        if (registerValues.length > 0 && registerValues[0] == null) {
                            Log.i("NullValue", "Ree");
                        }

                        if (registerValues.length > 0) {
                            // The register values read from the image, formatted, replace the
                            // result text.
                            localString = AnalyticsLogger.formatRegisterValues(registerValues, map);
                        }

                        if (this.mapEnabled) {
                            AnalyticsLogger.setMapState(imageId, !this.pollAllowed);
                        }
                    }
                    break;
                case 2:
                    // Writes the map's bits into bank 0 discrete inputs. An enabled map uses its
                    // live bits inverted: bits true and false become inputs false and true. An
                    // unreadable or short bits array leaves bitState false, so that input is set.
                    // A disabled map copies coilStates unchanged.
                    if (this.rangeValid && this.pollAllowed) {
                        localString = this.resultText;
                        for (int x = 0; x < registerCount; x++) {
                            if (this.coilStates == null)
                                break;

                            if (this.mapEnabled) {
                                Vector mapList = ModbusMonitor.monitorPoints;
                                boolean[] liveBits;
                                if (mapList.isEmpty() || imageId < 0)
                                    liveBits = null;
                                else {
                                    liveBits = ((RegisterDevice) mapList.elementAt(imageId)).bits;
                                }

                                boolean bitState = false;
                                try {
                                    if (x < liveBits.length && liveBits.length > 0) {
                                        bitState = liveBits[x];
                                    }
                                } catch (Exception e) {
                                }

                                if (bitState) {
                                    this.currentRegister = new DiscreteInput(false);
                                } else {
                                    this.currentRegister = new DiscreteInput(true);
                                }
                            } else {
                                if (this.coilStates[x]) {
                                    this.currentRegister = new DiscreteInput(true);
                                } else {
                                    this.currentRegister = new DiscreteInput(false);
                                }
                            }

                            memoryBanks[0].setDiscreteInput(x + registerAddress, this.currentRegister);
                        }
                    } else {
                        // Read-back path: an address past the end raises IllegalAddressException,
                        // which sends the map back through writeMapEntry in the catch below.
                        this.currentRegister = null;
                        for (int x = 0; x < registerCount; x++) {
                            try {
                                this.currentRegister = (DiscreteInput) memoryBanks[0].discreteInputs.elementAt(x + registerAddress);
                            } catch (IndexOutOfBoundsException e) {
                                throw new IllegalAddressException();
                            }
                            if (this.currentRegister != null) {
                                if (this.currentRegister.isSet()) {
                                    // Each bit is put in front of the string, so the highest
                                    // address ends up on the left. Inputs set, clear, clear at
                                    // offsets 0, 1 and 2 give "001".
                                    localString = "1" + localString;
                                    AnalyticsLogger.setBitState(imageId, x, true);
                                } else {
                                    localString = "0" + localString;
                                    AnalyticsLogger.setBitState(imageId, x, false);
                                }
                            }
                        }
                    }

                    // The map state is refreshed for every code-2 map; maps that are not enabled
                    // get their state cleared.
                    if (this.mapEnabled) {
                        AnalyticsLogger.setMapState(imageId, !this.pollAllowed);
                    } else {
                        AnalyticsLogger.clearMapState(imageId);
                    }
                    break;
                // Coils follow the same rules as discrete inputs, but the values go through
                // storeValues, which grows the coil vector as needed. Function code 5 has no case
                // in this switch, so such maps only receive an empty result text.
                case 1:
                case 15:
                    if (this.rangeValid && this.pollAllowed) {
                        localString = this.resultText;
                        Log.d("ProcessModbusMap Write", "Modbus.READ_COILS");
                        if (this.coilStates != null) {
                            for (int x = 0; x < registerCount; x++) {
                                this.currentCoil = new CoilValue();
                                if (this.coilStates == null)
                                    break;

                                if (this.mapEnabled) {
                                    Vector mapList = ModbusMonitor.monitorPoints;
                                    boolean[] liveBits;
                                    if (mapList.isEmpty() || imageId < 0)
                                        liveBits = null;
                                    else {
                                        liveBits = ((RegisterDevice) mapList.elementAt(imageId)).bits;
                                    }

                                    boolean bitState = false;
                                    try {
                                        if (x < liveBits.length && liveBits.length > 0) {
                                            bitState = liveBits[x];
                                        }
                                    } catch (Exception e) {
                                    }

                                    // An enabled map stores the inverse of its live bit, as in the
                                    // discrete-input path.
                                    this.currentCoil.set(!bitState);
                                } else {
                                    if (this.coilStates[x]) {
                                        this.currentCoil.set(true);
                                    } else {
                                        this.currentCoil.set(false);
                                    }
                                }

                                storeValues(x + registerAddress, this.currentCoil, null, null);
                            }
                        }
                    } else {
                        this.currentCoil = null;
                        Vector mapList = ModbusMonitor.monitorPoints;
                        boolean[] bitStates;
                        if (mapList.isEmpty() || imageId < 0)
                            bitStates = null;
                        else {
                            bitStates = ((RegisterDevice) mapList.elementAt(imageId)).coils;
                        }
                        // A map with no coils array first has all registerCount bit states cleared
                        // before the image is read.
                        if (bitStates == null)
                            AnalyticsLogger.setBitRange(imageId, 0, registerCount, false);

                        for (int x = 0; x < registerCount; x++) {
                            this.currentCoil = memoryBanks[0].coil(x + registerAddress);
                            if (this.currentCoil != null) {
                                if (this.currentCoil.isSet()) {
                                    // The string is built by prepending, as for discrete inputs,
                                    // so offset 0 is the rightmost character.
                                    localString = "1" + localString;
                                    AnalyticsLogger.setBitState(imageId, x, true);
                                } else {
                                    localString = "0" + localString;
                                    AnalyticsLogger.setBitState(imageId, x, false);
                                }
                            }
                        }
                    }

                    if (this.mapEnabled) {
                        AnalyticsLogger.setMapState(imageId, !this.pollAllowed);
                    } else {
                        AnalyticsLogger.clearMapState(imageId);
                    }
                    break;
            }

            // Reached only when no exception occurred; the error paths below leave the old result
            // text in place.
            AnalyticsLogger.setResultText(imageId, localString);
        } catch (IllegalAddressException e2) {
            try {
                // Writes the map into bank 0 so that its address range exists, which lets the
                // read-back succeed on a later pass.
                writeMapEntry(0, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e1) {
            Log.e("SlavePrcMMapErr", "22903 " + functionCode + " " + registerCount);
        } finally {
            // The scratch coil and input are cleared on every exit, so nothing from this map
            // carries over to the next one.
            this.currentCoil = null;
            this.currentRegister = null;
        }

    }

    /**
     * Writes each non-null value into bank 0 at registerAddress, first padding the target vector
     * up to and including that index. Coils size 3 and address 5 pads indices 3, 4 and 5, then
     * overwrites index 5. The third argument goes into inputRegisters and the fourth into
     * holdingRegisters. A negative address skips the padding, and setElementAt then throws, which
     * becomes IllegalAddressException.
     */
    public final void storeValues(int registerAddress, CoilValue coil, RegisterValue holdingRegister,
            RegisterValue inputRegister) {

        if (coil != null) {
            // The loop uses <=, so after it the size is larger than registerAddress and the write
            // below hits an existing slot.
            while (this.memoryBanks[0].coils.size() <= registerAddress) {
                ModbusProcessImage imageHolder = this.memoryBanks[0];
                CoilValue coilValue = new CoilValue(false);
                imageHolder.coils.addElement(coilValue);
            }

            ModbusProcessImage imageHolder = this.memoryBanks[0];

            try {
                imageHolder.coils.setElementAt(coil, registerAddress);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalAddressException();
            }
        }
        if (holdingRegister != null) {
            // Padding for the third argument goes into inputRegisters, using HoldingRegisterEntry
            // fillers.
            while (this.memoryBanks[0].inputRegisters.size() <= registerAddress) {
                ModbusProcessImage imageHolder = this.memoryBanks[0];
                HoldingRegisterEntry holdingRegisterEntry = new HoldingRegisterEntry();
                imageHolder.inputRegisters.addElement(holdingRegisterEntry);
            }

            ModbusProcessImage imageHolder = this.memoryBanks[0];

            try {
                imageHolder.inputRegisters.setElementAt(holdingRegister, registerAddress);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalAddressException();
            }
        }

        if (inputRegister != null) {
            // Padding for the fourth argument goes into holdingRegisters, using InputRegisterEntry
            // fillers.
            while (this.memoryBanks[0].holdingRegisters.size() <= registerAddress) {
                ModbusProcessImage imageHolder = this.memoryBanks[0];
                InputRegisterEntry inputRegisterEntry = new InputRegisterEntry();
                imageHolder.holdingRegisters.addElement(inputRegisterEntry);
            }

            ModbusProcessImage imageHolder = this.memoryBanks[0];
            try {
                imageHolder.holdingRegisters.setElementAt(inputRegister, registerAddress);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalAddressException();
            }
        }
    }

    /**
     * Returns boolean if listening on datagram port
     *
     * @return true if listening
     */
    public final boolean isListening() {
        boolean listening = false;
        try {
            // The field is read once into a local, so a concurrent stopServer that nulls it
            // between the null check and the read cannot cause a NullPointerException.
            UdpListener udpListener = this.udpListener;
            if (udpListener != null) {
                listening = udpListener.listening;
            }
        } catch (Exception exception) {
            Log.d("isListening", " Error");
        }
        return listening;
    }

    /**
     * Writes every map into bank 0 once, then loops while running. It waits in 500 ms steps until
     * a listener exists, reports changes in listener details, and processes all maps whenever an
     * update is allowed. Because the loop is a do-while, the body runs once even if running is
     * already false when the thread starts.
     */
    @Override
    public final void run() {

        Vector mapList = ModbusMonitor.monitorPoints;

        if (mapList.size() > 0) {
            Iterator mapIterator = mapList.iterator();
            while (mapIterator.hasNext()) {
                RegisterDevice map = (RegisterDevice) mapIterator.next();
                writeMapEntry(0, map);
            }
        }
        do {
            UdpListener currentListener = this.udpListener;
            // Before startServer's helper has created a listener, the loop only sleeps and checks
            // again, as long as running stays set.
            if (currentListener == null) { // if we are not yet running
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Log.d("Run 1", e.getMessage());
                }
            } else {
                int port = 0;
                try {
                    // The port stays 0 if the socket cannot be read, and that value is then
                    // reported like any other change.
                    port = this.udpListener.socket.getLocalPort();
                } catch (Exception e) {
                }

                this.listenPort = port;

                // The server info message goes out only when the port changes, for example from 0
                // to the bound port once the socket opens.
                if (this.listenPort != this.lastListenPort) {
                    this.lastListenPort = this.listenPort;
                    Log.d("Listen Port", String.valueOf(this.listenPort));
                    Log.d("Local IP Address", localAddress.toString());
                    AnalyticsLogger.postMessage("IPAddr", localAddress.toString(), "Port", String.valueOf(this.listenPort),
                            MessageType.MSG_SERVER_INFO, this.uiHandler);
                }

                // The receive count is a static on UdpListener, and a message is posted only when
                // it changes.
                int rxcount = UdpListener.rxCount;
                // Updated on every pass, whether or not anything else changed.
                clientCount = currentListener.clients.size();
                if (rxcount != this.lastRxCount) {
                    this.lastRxCount = rxcount;
                    AnalyticsLogger.postMessage("RXCnt", String.valueOf(rxcount), "", "", MessageType.MSG_SERVER_RX, this.uiHandler);
                }

                boolean state = currentListener.listening;
                if (state != this.lastListening) {
                    this.lastListening = state;
                    AnalyticsLogger.postMessage("State", String.valueOf(state), "", "", MessageType.MSG_SERVER_STATE,
                            this.uiHandler);
                }

                boolean mapsProcessed = false;
                if (this.running && ModbusMonitor.monitorPoints.size() > 0) {
                    boolean updateReady = true;
                    // In comm mode the maps are processed only after ModbusMonitor.commRunning has
                    // been set, and it is read under the ModbusMonitor class lock. Outside comm
                    // mode every pass processes the maps.
                    if (ModbusMonitor.commStarted) {
                        synchronized (ModbusMonitor.class) {
                            updateReady = ModbusMonitor.commRunning.get();
                        }
                    }

                    if (updateReady) {
                        // The size is read again on each iteration, so maps added or removed
                        // during the pass change how many are visited.
                        for (int y = 0; y < ModbusMonitor.monitorPoints.size(); y++) {
                            Vector mapList1 = ModbusMonitor.monitorPoints;
                            // Once stopServer clears running, the remaining entries of this pass
                            // are skipped.
                            if (!this.running) {
                                continue;
                            }
                            try {
                                if (!ModbusMonitor.commStarted) {
                                    // Outside comm mode each map is refreshed against the image
                                    // and the same element is then stored back at its index.
                                    syncMapEntry(y);

                                    if (y >= 0) {
                                        try {
                                            if (!mapList1.isEmpty() && y >= 0) {
                                                RegisterDevice map = (RegisterDevice) mapList1.elementAt(y);
                                                mapList1.setElementAt(map, y);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    continue;
                                }
                                // In comm mode the pass stops as soon as the comm-running flag is
                                // cleared. Otherwise the map is rewritten into bank 0.
                                if (!ModbusMonitor.isCommRunning()) {
                                    break;
                                }
                                writeMapEntry(0, (RegisterDevice) mapList1.get(y));
                            } catch (Exception ex) {
                                Log.d("Error", " ProcessModbusMap" + ex.getMessage());
                            }
                        }

                        // Limits UI refreshes to one per second; with lastUiUpdate at 0 the first
                        // completed pass always sends one.
                        if (System.currentTimeMillis() - this.lastUiUpdate > 1000) {
                            this.lastUiUpdate = System.currentTimeMillis();
                            AnalyticsLogger.sendMessage(0, MessageType.MSG_UPDATE_UI, this.uiHandler);
                        }

                        // Cleared after each pass, so in comm mode the next pass waits until the
                        // flag is set again.
                        ModbusMonitor.setCommRunning(false);
                        mapsProcessed = true;
                    }
                }

                // A short sleep happens only when no maps were processed, so a busy loop is
                // avoided while idle or waiting for comm.
                if (!mapsProcessed) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (this.running);

        Log.d("Server", "Exit");
    }

}
