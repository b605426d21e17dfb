/*
 * Mirrors the modem control lines of the active USB serial port in six toggle buttons of a
 * terminal view, but only when the fragment's connection type is FTDI; for any other type the
 * constructor hides the buttons and the methods leave them alone. A click on RTS or DTR writes
 * that line through the static UsbSerialManager.activePort, while refreshControlLines reads the
 * state of all six lines back into the toggles. updateControlLineVisibility hides lines the port
 * cannot report and then calls refreshControlLines. resetControlLines drops queued posts of
 * refreshRunnable and unchecks everything. Every method first checks the static
 * TerminalFragment.usbSession.connected flag or the connection type.
 */
package android.support.v4.media;

import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.TerminalFragment;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import app.modbus2.SerialChipType;
import app.terminal.ClickListener;
import app.terminal.UsbSerialManager;

public final class ControlLineToggles {
    /**
     * Typed as Object and cast to TerminalFragment at each use; every method reads its
     * connectionType to decide whether the buttons exist.
     */
    public Object terminalFragment;
    public Object refreshRunnable;
    /**
     * The six button fields are filled only when the constructor sees an FTDI connection;
     * otherwise they stay null, so any code touching them must first check connectionType, as the
     * methods here do.
     */
    public Object rtsButton;
    public Object ctsButton;
    public Object dtrButton;
    public Object dsrButton;
    public Object cdButton;
    public Object riButton;

    public ControlLineToggles(TerminalFragment fragment, View view) {
        this.terminalFragment = fragment;
        // Posts of this runnable on the fragment's uiHandler are the ones resetControlLines
        // removes.
        this.refreshRunnable = new androidx.activity.b_2(this, 15);
        // connectionType is read once here; the later methods re-read it and reach the button
        // fields only when it is FTDI, which relies on it having been FTDI at construction too.
        SerialChipType serialChipType = fragment.connectionType;
        if (serialChipType == SerialChipType.FTDI) {
            // Only RTS and DTR get click listeners below, since those are the lines the host
            // drives; CTS, DSR, CD and RI only display what the device reports.
            this.rtsButton = (ToggleButton) view.findViewById(R.id.controlLineRts);
            this.ctsButton = (ToggleButton) view.findViewById(R.id.controlLineCts);
            this.dtrButton = (ToggleButton) view.findViewById(R.id.controlLineDtr);
            this.dsrButton = (ToggleButton) view.findViewById(R.id.controlLineDsr);
            this.cdButton = (ToggleButton) view.findViewById(R.id.controlLineCd);
            this.riButton = (ToggleButton) view.findViewById(R.id.controlLineRi);
            ((ToggleButton) this.rtsButton).setOnClickListener(new ClickListener(this, 0));
            ((ToggleButton) this.dtrButton).setOnClickListener(new ClickListener(this, 1));
        } else {
            // GONE takes the buttons out of the layout entirely, and the fields are left null.
            view.findViewById(R.id.controlLineRts).setVisibility(View.GONE);
            view.findViewById(R.id.controlLineCts).setVisibility(View.GONE);
            view.findViewById(R.id.controlLineDtr).setVisibility(View.GONE);
            view.findViewById(R.id.controlLineDsr).setVisibility(View.GONE);
            view.findViewById(R.id.controlLineCd).setVisibility(View.GONE);
            view.findViewById(R.id.controlLineRi).setVisibility(View.GONE);
        }
    }

    /**
     * The clicked view must be a ToggleButton. A ToggleButton flips its checked state before click
     * listeners run, so isChecked() here is the state the user asked for, and
     * setChecked(!isChecked()) puts the old state back.
     */
    public static void onControlLineClicked(ControlLineToggles controller, View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        // For non-FTDI connections a click does nothing at all.
        if (((TerminalFragment) controller.terminalFragment).connectionType == SerialChipType.FTDI) {
            // Without a connection the flip is undone and a short toast is shown, so the toggle
            // keeps matching the untouched line.
            if (!TerminalFragment.usbSession.connected) {
                toggleButton.setChecked(!toggleButton.isChecked());
                Toast.makeText(((TerminalFragment) controller.terminalFragment).getActivity(), "not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            // Names the line for the failure message; a button that matches neither the RTS nor
            // the DTR field leaves it empty.
            String str = "";
            try {
                if (toggleButton.equals((ToggleButton) controller.rtsButton)) {
                    str = "RTS";
                    // The new checked state becomes the line level. If activePort is null the call
                    // below throws, and the outer catch reverts the toggle and reports that
                    // setRTS() failed.
                    boolean checked = toggleButton.isChecked();
                    try {
                        // An IOException from setRTS or setDTR is printed and passed on to the
                        // outer catch, which shows it.
                        UsbSerialManager.activePort.setRTS(checked);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                if (toggleButton.equals((ToggleButton) controller.dtrButton)) {
                    str = "DTR";
                    boolean checked = toggleButton.isChecked();
                    try {
                        // With activePort null nothing is sent and the DTR toggle keeps its new
                        // state, since no exception is raised.
                        UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                        if (usbSerialPort != null) {
                            usbSerialPort.setDTR(checked);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            } catch (Exception e) {
                // Any failure undoes the flip and shows a status line built as "set" + name + "()
                // failed: " + message, e.g. "setDTR() failed: " followed by the exception's
                // message.
                toggleButton.setChecked(!toggleButton.isChecked());
                ((TerminalFragment) controller.terminalFragment).showStatus(b_2.newBuilderThreeStrings("set", str, "() failed: ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Checks each toggle when the port lists that line in getControlLines. A null port or an
     * IOException leaves the toggle unchecked. Returns without change when not connected.
     */
    public final void refreshControlLines() {
        // Non-FTDI connections and disconnected sessions return before any button is touched.
        if (((TerminalFragment) this.terminalFragment).connectionType == SerialChipType.FTDI) {
            if (!TerminalFragment.usbSession.connected) {
                return;
            }
            // Each line is queried with its own getControlLines call and written to its toggle
            // before the next query, so a mid-pass exception leaves earlier toggles updated and
            // later ones unchanged. IOExceptions are absorbed per line; anything else, such as a
            // runtime error from the port, lands in the outer catch, which reports it through
            // showStatus.
            try {
                boolean rts = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        rts = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.RTS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.rtsButton).setChecked(rts);
                boolean cts = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        cts = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.CTS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.ctsButton).setChecked(cts);
                boolean dtr = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        dtr = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.DTR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.dtrButton).setChecked(dtr);
                boolean dsr = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        dsr = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.DSR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.dsrButton).setChecked(dsr);
                boolean cd = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        cd = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.CD);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.cdButton).setChecked(cd);
                boolean ri = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        ri = usbSerialPort.getControlLines().contains(UsbSerialPort.ControlLine.RI);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ToggleButton) this.riButton).setChecked(ri);
            } catch (Exception e) {
                ((TerminalFragment) this.terminalFragment).showStatus("getControlLines() failed: " + e.getMessage() + " -> stopped control line refresh");
            }
        }
    }

    /**
     * Hides each toggle whose line is not in the port's getSupportedControlLines set, then
     * refreshes the states. A null port or an IOException counts as unsupported, so all six become
     * INVISIBLE when no port is active. INVISIBLE keeps each button's layout space, unlike the
     * GONE used by the constructor, and this method never sets a button back to VISIBLE.
     */
    public final void updateControlLineVisibility() {
        if (((TerminalFragment) this.terminalFragment).connectionType == SerialChipType.FTDI) {
            // Returns when disconnected, leaving both visibility and checked states unchanged.
            if (!TerminalFragment.usbSession.connected) {
                return;
            }
            // An exception other than IOException ends the pass where it happens and is dropped
            // without a message, which also skips the closing refreshControlLines call.
            try {
                boolean rts = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        rts = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.RTS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!rts) {
                    ((ToggleButton) this.rtsButton).setVisibility(View.INVISIBLE);
                }
                boolean cts = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        cts = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.CTS);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!cts) {
                    ((ToggleButton) this.ctsButton).setVisibility(View.INVISIBLE);
                }
                boolean dtr = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        dtr = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.DTR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!dtr) {
                    ((ToggleButton) this.dtrButton).setVisibility(View.INVISIBLE);
                }
                boolean dsr = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        dsr = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.DSR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!dsr) {
                    ((ToggleButton) this.dsrButton).setVisibility(View.INVISIBLE);
                }
                boolean cd = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        cd = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.CD);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!cd) {
                    ((ToggleButton) this.cdButton).setVisibility(View.INVISIBLE);
                }
                boolean ri = false;
                try {
                    UsbSerialPort usbSerialPort = UsbSerialManager.activePort;
                    if (usbSerialPort != null) {
                        ri = usbSerialPort.getSupportedControlLines().contains(UsbSerialPort.ControlLine.RI);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!ri) {
                    ((ToggleButton) this.riButton).setVisibility(View.INVISIBLE);
                }
                // Reached only after all six visibility checks complete, so the toggles left
                // visible start out with the port's current line states.
                refreshControlLines();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes queued posts of refreshRunnable from the fragment's uiHandler first, regardless of
     * connection type, so a refresh already waiting in the queue cannot re-check the toggles after
     * they are cleared.
     */
    public final void resetControlLines() {
        ((TerminalFragment) this.terminalFragment).uiHandler.removeCallbacks((Runnable) this.refreshRunnable);
        // Unchecks the six toggles only under FTDI, since only then do the button fields hold
        // views; visibility set by updateControlLineVisibility is left as it is.
        if (((TerminalFragment) this.terminalFragment).connectionType == SerialChipType.FTDI) {
            ((ToggleButton) this.rtsButton).setChecked(false);
            ((ToggleButton) this.ctsButton).setChecked(false);
            ((ToggleButton) this.dtrButton).setChecked(false);
            ((ToggleButton) this.dsrButton).setChecked(false);
            ((ToggleButton) this.cdButton).setChecked(false);
            ((ToggleButton) this.riButton).setChecked(false);
        }
    }
}
