/*
 * Dispatches Handler messages to ModbusMonitor by MessageType ordinal. Each case reads its
 * arguments from the message Bundle, then either calls a monitor method or sets the static fields
 * commStarted, serverRunning and selectedItemIndex, which it shares with ModbusMonitor. Ordinals
 * with no case of their own fall to a default that resets the running state. Any Throwable raised
 * while a message is handled, including one from a bad msg.what, is swallowed, so a failing
 * message is dropped and later messages are still handled.
 */
package app.modbus2;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import app.message.MessageType;
import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import java.util.Vector;

public final class MonitorMessageHandler implements Handler.Callback {
    public final ModbusMonitor monitor;

    public MonitorMessageHandler(ModbusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        try {
            // msg.what indexes MessageType.values(), so for an in-range value the ordinal equals
            // msg.what: for example, what 34 gives 34 and shows a toast. A what beyond the enum's
            // size throws, and the outer catch drops the message.
            int type = MessageType.values()[msg.what].ordinal();
            ModbusMonitor monitor = this.monitor;

            switch (type) {

                // ── Messages that require no action ──
                case 0:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 15:
                case 27:
                case 31:
                case 32:
                case 33:
                case 35:
                case 37:
                case 39:
                case 45:
                case 48:
                case 49:
                case 55:
                case 56:
                case 69: {
                    // Returns true at once, the same result the final return gives for every other
                    // case.
                    return true;
                }

                // Two message types start communication, and cases 2 and 51 both stop it.
                case 1:
                case 50:
                    monitor.startComm();
                    break;

                case 2:
                    monitor.stopComm();
                    break;

                case 4:
                    // Clears only commStarted. Case 25 clears only serverRunning, and the default
                    // clears both, each followed by clearPointFlags.
                    ModbusMonitor.commStarted = false;
                    ModbusMonitor.clearPointFlags();
                    break;

                case 10: {
                    try {
                        // Example: cnt 120 with SendCnt 115 shows "120 / 5". A missing key reads
                        // as 0. If the view lookup or setText throws, the error is logged and the
                        // list refresh is skipped.
                        long count = msg.getData().getLong("cnt");
                        // The polls made, then how many of them got no answer
                        ((TextView) monitor.findViewById(R.id.lblDeviceInfo)).setText(String.valueOf(count) + " / "
                                + String.valueOf(count - msg.getData().getLong("SendCnt")));
                        monitor.pointAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 11:
                    monitor.toggleComm();
                    break;

                case 12:
                    ModbusMonitor.showEasyEntryDialog(monitor);
                    break;

                case 13:
                    ModbusMonitor.removeMonitorPoint(msg.getData().getInt("Item"), monitor);
                    break;

                case 14: {
                    int longItem = msg.getData().getInt("Item");
                    // Cases 14 and 38 both open the register editor for the Item index.
                    ModbusMonitor.openRegEdit(monitor, longItem);
                    break;
                }

                case 18: {
                    // The index is stored before the bounds check, so an out-of-range Item still
                    // replaces selectedItemIndex, which case 19 reads later.
                    ModbusMonitor.selectedItemIndex = msg.getData().getInt("Item");
                    Vector points = ModbusMonitor.monitorPoints;
                    if (!points.isEmpty() && ModbusMonitor.selectedItemIndex < points.size()) {
                        ModbusMonitor.editListItem(monitor, ModbusMonitor.selectedItemIndex);
                    }
                    break;
                }

                case 19: {
                    try {
                        Vector points = ModbusMonitor.monitorPoints;
                        if (!points.isEmpty() && ModbusMonitor.selectedItemIndex < points.size()) {
                            // Pastes at the selectedItemIndex last stored, as case 18 sets it, and
                            // only while that index is below the list size.
                            monitor.pasteListItem(ModbusMonitor.selectedItemIndex, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 20: {
                    int editIndex = msg.getData().getInt("Item");
                    // Cases 20 and 41 call onPointClicked for the same Item and differ only in the
                    // boolean flag.
                    monitor.onPointClicked(editIndex, false);
                    break;
                }

                case 21: {
                    String ipAddress = msg.getData().getString("IPAddr");
                    String port = msg.getData().getString("Port");
                    break;
                }

                case 22: {
                    String rxCountStr = msg.getData().getString("RXCnt");
                    break;
                }

                case 23: {
                    // Boolean.valueOf(String) is true only for "true" in any letter case. Null or
                    // any other text sets serverRunning to false.
                    Boolean running = Boolean.valueOf(msg.getData().getString("State"));
                    if (running) {
                        ModbusMonitor.serverRunning = true;
                    } else {
                        ModbusMonitor.serverRunning = false;
                    }
                    break;
                }

                case 24:
                    ModbusMonitor.toggleServer(monitor);
                    break;

                case 25:
                    ModbusMonitor.serverRunning = false;
                    ModbusMonitor.clearPointFlags();
                    break;

                case 26:
                    monitor.loadPreferences();
                    break;

                case 30: {
                    // msg.arg1 indexes the Bluetooth states 1 to 15. An out-of-range arg1 throws, and the
                    // message is dropped.
                    int state = com.google.common.base.EnumTables.values(15)[msg.arg1];
                    monitor.setBluetoothState(state, -1);
                    break;
                }

                case 34:
                    Toast.makeText(monitor.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;

                case 38:
                    ModbusMonitor.openRegEdit(monitor, msg.getData().getInt("Item"));
                    break;

                case 40: {
                    try {
                        ModbusMonitor.notifyListChanged(monitor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 41: {
                    int entryItem = msg.getData().getInt("Item");
                    monitor.onPointClicked(entryItem, true);
                    break;
                }

                case 42: {
                    String deviceName = msg.getData().getString("cmd");
                    break;
                }

                case 43: {
                    String sheetError = msg.getData().getString("ErrorWritingtoGoogleSheets");
                    String userMessage = msg.getData().getString("ErrorMessageUser");
                    // The text is the localized error label, then the quoted sheet error, two
                    // spaces and the user message. A missing key appears as "null" in the text.
                    monitor.showMessage(monitor.getString(R.string.GoogleSheetError)
                            + " \"" + sheetError + "\"  " + userMessage, true);
                    break;
                }

                case 44:
                    monitor.showMessage(monitor.getString(R.string.GoogleSheetsOK) + "\n"
                            + monitor.getString(R.string.CheckGoogleSheetNewData), true);
                    break;

                case 46: {
                    int menuItem = msg.getData().getInt("Item");
                    // The value is stored in the static selectedPositionIndex field and passed on in the same
                    // step.
                    monitor.showListItemMenu(ModbusMonitor.selectedPositionIndex = menuItem);
                    break;
                }

                case 47: {
                    try {
                        int scanIndex = msg.getData().getInt("Item");
                        // Item picks the status line: a positive value shows Server_Avail, 0 shows
                        // server_unreachable, and a negative value shows neither.
                        if (scanIndex >= 0) {
                            monitor.showMessage(scanIndex > 0 ? monitor.getString(R.string.Server_Avail)
                                    : monitor.getString(R.string.server_unreachable), false);
                        }
                        String scanMsg = msg.getData().getString("Msg");
                        // Msg and SNACKBAR are each shown only when present and non-empty,
                        // independently of Item. For example, Item -1 with only Msg set shows just
                        // that message.
                        if (scanMsg != null && !scanMsg.isEmpty()) {
                            monitor.showMessage(scanMsg, false);
                        }
                        String scanSnack = msg.getData().getString("SNACKBAR");
                        if (scanSnack != null && !scanSnack.isEmpty()) {
                            monitor.showSnackbar(scanSnack);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 51:
                    monitor.stopComm();
                    break;

                case 52:
                    monitor.showMessage(monitor.getString(R.string.permission_denied), false);
                    break;

                case 53:
                    monitor.showMessage(monitor.getString(R.string.permission_granted), false);
                    break;

                case 54:
                    monitor.showMessage(monitor.getString(R.string.permission_required), false);
                    break;

                case 57:
                    monitor.checkLocationAndPermissions(msg.getData().getInt("Item"));
                    break;

                case 58:
                    monitor.scanUsbDevices();
                    break;

                case 59:
                    // unsupported here; the exception drops the message
                    throw new NullPointerException();

                case 60: {
                    // Only a negative Item lets this message complete normally.
                    if (msg.getData().getInt("Item") >= 0) {
                        // unsupported here; the exception drops the message
                        throw new NullPointerException();
                    }
                    break;
                }

                // Reached by ordinals with no case of their own, such as 16, 17, 28, 29, 36 and 61
                // to 68. It resets both running flags, clears the point flags and shows a long
                // toast.
                default:
                    ModbusMonitor.serverRunning = false;
                    ModbusMonitor.commStarted = false;
                    ModbusMonitor.clearPointFlags();
                    Toast.makeText(monitor.getApplicationContext(), "Early Thread Exit", Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        } catch (Throwable e) {
            // a message that fails is dropped; the handler keeps running
        }
        // Returning true marks the message as handled, so the Handler does not pass it on to its
        // own handleMessage.
        return true;
    }
}
