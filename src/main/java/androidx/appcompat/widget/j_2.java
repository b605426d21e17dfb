package androidx.appcompat.widget;

import app.billing.BillingSetupListener;
import app.billing.BillingViewModel;
import app.modbus2.AccountAction;
import app.modbus2.ModbusMonitorTask;
import app.sheets.SheetsWriteTask;

import billingclient.BillingResponse;

import com.Syrotor.Hubble.ModbusMonitor;

/**
 * Runnable dispatcher: the case id picks the task, first and second are its two arguments.
 * 2, 3: the recreate callbacks of an activity relaunch (record the token, then unregister).
 * 12: a Google Sheets account action for ModbusMonitor; 13: a message for ModbusMonitor.
 * 16, 17: a billing request that timed out.
 */
public final class j_2 implements Runnable {
    public final int id;
    public final Object first;
    public final Object second;

    public j_2(int id, Object first, Object second) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    public j_2(Object first, Object second, int id) {
        this(id, first, second);
    }

    @Override
    public final void run() {
        switch (id) {
            case 12: {
                ModbusMonitor monitor = (ModbusMonitor) first;
                // The sheet writer holds the account credential.
                if (monitor.sheetsService == null) {
                    new ModbusMonitorTask(monitor, 6).run();
                }
                switch ((AccountAction) second) {
                    case CHANGE_ACCOUNT:
                        monitor.accountName("", true);
                        monitor.checkPlayServices();
                        break;
                    case LOGIN:
                        // With Play services present this sets the saved account, or asks for one.
                        monitor.checkPlayServices();
                        break;
                    case LOGOFF:
                        monitor.accountName("", true);
                        // The credential forgets the account too: no token until the next log in.
                        monitor.sheetsService.credential.setSelectedAccountName(null);
                        break;
                    case CREATE_SHEET:
                        new SheetsWriteTask(monitor.sheetsService, true).execute();
                        break;
                    case WRITE_SHEET:
                        new SheetsWriteTask(monitor.sheetsService, false).execute();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 13:
                ((ModbusMonitor) first).showMessage((String) second, false);
                break;
            case 16:
                ((BillingViewModel) second).onAcknowledged(BillingResponse.SERVICE_TIMEOUT);
                break;
            case 17:
                ((BillingSetupListener) second).onSkuDetailsResult(BillingResponse.SERVICE_TIMEOUT, null);
                break;
            default:
                break;
        }
    }
}
