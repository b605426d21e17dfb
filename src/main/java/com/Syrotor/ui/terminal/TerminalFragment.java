/*
 * Runs a serial terminal screen that reads connection settings from its arguments and connects
 * over one of several transports: USB through a shared UsbSerialManager, TCP through a
 * ModbusClient, BLE through a BluetoothTerminal, or classic Bluetooth through a
 * BluetoothModbusClient. onCreate picks the transport from connectionType and copies the line
 * settings. onResume registers the USB broadcast receiver and posts connect, while onPause closes
 * every transport at once and onDestroy schedules a delayed close and unregisters the receiver.
 * The integer permissionState is shared between connect and the resume logic to track USB
 * permission requests. All output goes to one scrolling TextView: status lines get a background
 * colour and info lines a foreground colour.
 */
package com.Syrotor.ui.terminal;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.media.ControlLineToggles;

import androidx.activity.b_2;
import androidx.activity.f_2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.UiHandler;
import androidx.appcompat.app.l0_2;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.Syrotor.Hubble.R;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth.dialog.BluetoothModbusClient;
import app.bluetooth.dialog.BluetoothSession;

import app.modbus2.SerialChipType;

import app.terminal.BluetoothTerminal;
import app.terminal.ModbusClient;
import app.terminal.UsbSerialManager;
import app.terminal.ReceiveObserver;
import app.terminal.DisconnectRunnable;

import ui.mqtt.DispatchClickListener;

public class TerminalFragment extends Fragment {
    public TextView receiveText;
    public ControlLineToggles terminalControls;
    /**
     * Starts at 1. connect sets it to 2 when it asks the system for USB permission, and the MOXA
     * branch sets it to 3 once permission is seen. onResume only posts connect for 1 or 3, so a
     * pending request (2) stops automatic reconnects on resume.
     */
    public int permissionState = 1;
    /**
     * Stays MAX if the arguments can't be read. MAX matches no branch in onCreate or connect, so
     * connect then only reports "Unknown Device".
     */
    public SerialChipType connectionType = SerialChipType.MAX;
    public String deviceIdData = "";
    /**
     * Read from the arguments in onCreate. For FTDI and MOXA they are copied into usbSession, so
     * changing them later has no effect on an existing session.
     */
    public int deviceId, portNumber, baudRate, dataBits, parity, stopBits;
    public String ipAddress = "";
    /**
     * Stays -1 unless the channel is TCPIP. It is read from the same "port" key as portNumber.
     */
    public int TcpPort = -1;
    public String devicePath = "";
    public int slaveId = 1;
    public String bleDeviceName = "";
    public ModbusClient tcpConnection;
    @Nullable
    public BluetoothTerminal bleConnection = null;
    @Nullable
    public BluetoothModbusClient bluetoothConnection = null;
    public boolean btAllowInsecure = true;
    public IntentFilter usbIntentFilter;
    public boolean destroyed = false;
    /**
     * Static, so one session is shared by every instance. onCreate nulls it and creates a new one
     * only for the FTDI and MOXA channels.
     */
    public static UsbSerialManager usbSession;
    /**
     * Built on the main looper. It is handed to each connection object and also used to post
     * connect and the delayed follow-up tasks.
     */
    public final UiHandler uiHandler = new UiHandler(this, Looper.getMainLooper(), 3);
    /**
     * Registered with usbIntentFilter in onResume and unregistered in onDestroy.
     */
    public final l0_2 usbReceiver = new l0_2(this, 8);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The "channel" argument is an ordinal into SerialChipType.values(). A missing bundle
            // or an out-of-range index throws, and the outer catch then leaves connectionType at
            // MAX.
            connectionType = SerialChipType.values()[getArguments().getInt("channel")];
            usbSession = null;

            // A failure here leaves the remaining fields at their defaults, but the switch below
            // still runs.
            try {
                deviceId = getArguments().getInt("device");
                portNumber = getArguments().getInt("port");
                baudRate = getArguments().getInt("baud");
                dataBits = getArguments().getInt("databits");
                parity = getArguments().getInt("parity");
                stopBits = getArguments().getInt("stopbits");
                slaveId = getArguments().getInt("SlaveID");
                getArguments().getInt("pid");
                getArguments().getInt("vid");
                devicePath = getArguments().getString("devNamePath");
                btAllowInsecure = getArguments().getBoolean("BTAllowInsecure");
                deviceIdData = getArguments().getString("DeviceIDData");
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (connectionType) {
                case TCPIP:
                    ipAddress = getArguments().getString("iPAddress");
                    TcpPort = getArguments().getInt("port");
                    break;
                case MOXA:
                case FTDI:
                    // The USB session gets its own copy of the line settings read just above.
                    usbSession = new UsbSerialManager(getActivity(), uiHandler);
                    usbSession.deviceId = deviceId;
                    usbSession.portNumber = portNumber;
                    usbSession.baudRate = baudRate;
                    usbSession.dataBits = dataBits;
                    usbSession.parity = parity;
                    usbSession.stopBits = stopBits;
                    break;
                case BLUETOOTH_BLE:
                    bleDeviceName = getArguments().getString("BLEDevice");
                    break;
                case BLUETOOTH:
                    bleDeviceName = getArguments().getString("BLEDevice");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For the USB channels the LiveData is created if absent and observed with this fragment
        // as lifecycle owner, so the observation ends when the fragment is destroyed.
        final ReceiveObserver observer = new ReceiveObserver(this);
        if (connectionType == SerialChipType.FTDI || connectionType == SerialChipType.MOXA) {
            if (usbSession.receivedData == null) {
                usbSession.receivedData = new MutableLiveData<>();
            }
            usbSession.receivedData.observe(this, observer);
        }
        // Covers the two permission-result actions plus attach and detach. connect builds its
        // permission PendingIntent with the first action so that the grant result reaches
        // usbReceiver.
        usbIntentFilter = new IntentFilter();
        usbIntentFilter.addAction("com.example.usbterminal.GRANT_USBTerminalFragment");
        usbIntentFilter.addAction("com.moxa.mxuportapidemo.USB_PERMISSION");
        usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_terminal, container, false);
        receiveText = view.findViewById(R.id.receive_text); 
        // Lets the output view scroll. appendText, showStatus and appendInfo all append here.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        final EditText sendText = view.findViewById(R.id.send_text);
        View sendBtn = view.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new DispatchClickListener(2, this, sendText));

        view.findViewById(R.id.receive_btn);

        // connect calls updateControlLineVisibility on it after opening a USB port, and disconnect
        // calls resetControlLines before closing ports.
        terminalControls = new ControlLineToggles(this, view);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            appendInfo(deviceIdData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Set before anything else so that showStatus and appendInfo, called during the disconnect
        // below, stop touching resources.
        destroyed = true;
        super.onDestroy();
        // Passing false does not close anything now: it posts a DisconnectRunnable 100 ms later.
        disconnect(false);
        if(usbReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver was never registered, for example when
                // onResume failed. That exception is caught here.
                getActivity().unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing true closes every open transport immediately. onResume reconnects when
        // permissionState allows it.
        disconnect(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A SecurityException during registration is ignored without logging. From API 33 a
            // receiver of app-defined actions must say whether other apps may send to it.
            if (Build.VERSION.SDK_INT >= 33)
                requireActivity().registerReceiver(usbReceiver, usbIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                requireActivity().registerReceiver(usbReceiver, usbIntentFilter);
        } catch (SecurityException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppCompatActivity activity = ((AppCompatActivity) requireActivity());
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posting defers connect until after onResume has returned. States 2 (a permission request
        // is pending) and any other value skip the reconnect.
        if (permissionState == 1 || permissionState == 3)
            uiHandler.post(this::connect);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_terminal, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if( itemId == android.R.id.home) {
            try {
                // Any failure while going back is ignored, and the item still counts as handled.
                requireActivity().onBackPressed();
            } catch (Exception e) {
            }
            return true;
        } else if (itemId == R.id.clear) {
            receiveText.setText("");
            return true;
        } else if (itemId == R.id.refresh) {
            // disconnect(false) only schedules its close 100 ms ahead. The follow-up task is
            // posted at 1000 ms so it runs after that close.
            disconnect(false);
            uiHandler.postDelayed(new f_2(this, 27), 1000);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Serial
     */


    public final void connect() {
        // Guards against re-entry. The finally block clears the flag on every path, including the
        // early returns.
        if (connecting)
            return;
        try {
            connecting = true;
            // Never reset, so every attempt is numbered: the third call prints "Connecting...3".
            connectAttempts++;
            showStatus("Connecting..." + connectAttempts);
            try {
                if (connectionType == SerialChipType.FTDI) {
                    try {
                        // A null device means nothing at devicePath is attached, so connect stops
                        // before touching permissions.
                        if (usbSession.getUsbDevice(devicePath) == null) {
                            showStatus("connection failed: device not found");
                            return;
                        }
                        UsbSerialDriver driver = usbSession.driver;
                        // Compares the port count with portNumber: a two-port device passes for
                        // portNumber 2 and fails for 3.
                        if (driver != null && driver.getPorts().size() < usbSession.portNumber) {
                            showStatus("connection failed: not enough ports at device");
                            return;
                        }
                        // Permission is requested only once: when opening fails, the state is
                        // still 1 and permission is missing. Moving to 2 stops later calls from
                        // asking again. FLAG_IMMUTABLE is required for PendingIntents from Android
                        // 12 on.
                        if (usbSession.openConnection(devicePath) == null && permissionState == 1 && !usbSession.hasUsbPermission(devicePath)) {
                            permissionState = 2;
                            UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.example.usbterminal.GRANT_USBTerminalFragment"), PendingIntent.FLAG_IMMUTABLE);
                            UsbDevice device = usbSession.getUsbDevice(devicePath);
                            usbManager.requestPermission(device, permissionIntent);
                            return;
                        }
                        // Reached when the connection opened or permission was already asked for.
                        // The status shows connected only if openSerialPort returns true, but
                        // control-line visibility is refreshed in either case.
                        if (usbSession.hasUsbPermission(devicePath)) {
                            if (usbSession.openSerialPort(devicePath))
                                showStatus(getString(R.string.connected));
                            terminalControls.updateControlLineVisibility();
                        } else {
                            showStatus("connection failed: permission denied");
                        }
                        // Returns without closing ports, so closePorts below runs only after an
                        // exception.
                        return;
                    } catch (Exception e) {
                        showStatus("connection failed: " + e.getMessage());
                    }
                    usbSession.closePorts();
                } else if (connectionType == SerialChipType.MOXA) {
                    try {
                        UsbManager moxamanager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                        UsbDevice device = usbSession.getUsbDevice(devicePath);
                        // Checks the system UsbManager directly and re-requests permission on
                        // every call while it is missing, whatever permissionState holds.
                        if (!moxamanager.hasPermission(device)) {
                            showStatus(getString(R.string.needs_permission));
                            permissionState = 2;
                            moxamanager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.example.usbterminal.GRANT_USBTerminalFragment"), PendingIntent.FLAG_IMMUTABLE));
                            return;
                        } else if (permissionState == 1 && !usbSession.hasUsbPermission(devicePath)) {
                            showStatus(getString(R.string.needs_permission));
                            permissionState = 2;
                            try {
                                UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                                usbManager.hasPermission(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // The first time permission is seen, the state becomes 3 and the port
                        // opens. Later calls in state 3 reopen only when the session is not
                        // connected, which avoids opening twice on resume.
                        if (permissionState != 3) {
                            boolean perm = false;
                            try {
                                UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                                perm = usbManager.hasPermission(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (perm) {
                                permissionState = 3;
                                usbSession.openSerialPort(devicePath);
                                terminalControls.updateControlLineVisibility();
                                return;
                            }
                        }
                        if (permissionState == 3 && !usbSession.isConnected(connectionType)) {
                            usbSession.openSerialPort(devicePath);
                            terminalControls.updateControlLineVisibility();
                        }
                        return;
                    } catch (Exception e) {
                        showStatus("connection failed: " + e.getMessage());
                    }
                    // Reached only after an exception in the MOXA branch.
                    usbSession.closePorts();
                } else if (connectionType == SerialChipType.TCPIP) {
                    connectTcp();
                } else if (connectionType == SerialChipType.BLUETOOTH_BLE) {
                    connectBle();
                }  else if (connectionType == SerialChipType.BLUETOOTH) {
                    connectBluetooth();
                } else {
                    showStatus("Unknown Device");
                }
            } catch (Exception e) {
                // Transport errors end up here and are shown in the terminal rather than thrown.
                showStatus("Error 2332: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connecting = false;
        }
    }

    public int connectAttempts = 0;
    public boolean connecting = false;

    /**
     * true closes the transports now; false posts a DisconnectRunnable(this, false) 100 ms later.
     */
    public final void disconnect(boolean disconnect) {
        showStatus("disconnecting...");
        if (disconnect) {
            try {
                // USB is closed only while connected, and the control lines are reset before the
                // ports close.
                if (usbSession != null && usbSession.connected) {
                    terminalControls.resetControlLines();
                    usbSession.closePorts();
                    showStatus("disconnected");
                }
                if (tcpConnection != null) {
                    // The client is deactivated but kept. connectTcp replaces it with a new one on
                    // the next attempt.
                    tcpConnection.deactivate2();
                    showStatus("disconnected");
                }
                if (bleConnection != null) {
                    // The BLE object is kept after disconnecting. connectBle builds a fresh one on
                    // the next attempt.
                    bleConnection.disconnect();
                }
                // The Bluetooth client is kept for reuse, but all of its connections are closed
                // here.
                if (bluetoothConnection != null) {
                    bluetoothConnection.disconnectAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            uiHandler.postDelayed(new DisconnectRunnable(this, disconnect), 100);
        }
    }

    public final void connectTcp() {

        // Each call builds a new client, and its ready flag is cleared before the worker thread is
        // started.
        tcpConnection = new ModbusClient(ipAddress, TcpPort, uiHandler);
        try {
            AtomicBoolean stopped = tcpConnection.ready;
            stopped.set(false);
            // the client runs on its own worker thread
            new Thread(new b_2(tcpConnection, 13)).start();
            stopped.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void connectBle() {
        try {
            // With an empty name nothing happens and no status line is shown.
            if (!bleDeviceName.isEmpty()) {
                // A previous connection whose connectionState is 3 is disconnected before it is
                // replaced.
                if (bleConnection != null && bleConnection.connectionState == 3) {
                    bleConnection.disconnect();
                }
                bleConnection = new BluetoothTerminal(getContext(), uiHandler);
                bleConnection.connect(bleDeviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void connectBluetooth() {
        try {
            if (bleDeviceName.isEmpty()) { return; }
            // The client is built only once. btAllowInsecure is applied to its session only at
            // that point, and later calls reuse the client and connect again.
            if (bluetoothConnection == null) {
                bluetoothConnection = new BluetoothModbusClient(getContext(), uiHandler, bleDeviceName, true);
                BluetoothSession session = bluetoothConnection.getDevice(bleDeviceName);
                if (session != null) {
                    session.insecure = btAllowInsecure;
                }
            }
            bluetoothConnection.connect(bleDeviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper that appends plain unstyled text with one trailing newline. Empty strings are
     * skipped.
     */
    public static void appendText(TerminalFragment fragment, String str) {
        if (!str.isEmpty()) {
            fragment.receiveText.append(str.concat("\n"));
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showStatus(String str) {
        if (!destroyed) {
            SpannableStringBuilder spn = new SpannableStringBuilder(str + "\n");
            spn.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.colorOrangeYellowCrayola)), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (null != receiveText) {
                receiveText.append(spn);
                receiveText.refreshDrawableState();
            }
        }
    }

    /**
     * Info lines, such as the device ID text shown in onViewCreated, get a blue foreground span.
     * The same destroyed and null-view guards apply as in showStatus.
     */
    public final void appendInfo(String str) {
        if (!destroyed) {
            int c = getResources().getColor(R.color.solid_blue);
            SpannableStringBuilder spn = new SpannableStringBuilder(str + "\n");
            spn.setSpan(new ForegroundColorSpan(c), 0, spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (null != receiveText) {
                receiveText.append(spn);
                receiveText.refreshDrawableState();
            }
        }
    }
}
