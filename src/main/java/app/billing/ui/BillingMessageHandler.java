/*
 * Dispatches Handler messages to one of three screens fixed at construction: kind 0 casts the
 * target to UpgradeItemListDialogFragment, kind 1 to MainHorizonActivity, and any other kind to
 * SonicDriverMainActivity. Each branch maps message.what to a MessageType by index, so the ordinal
 * it switches on equals what itself. An index outside MessageType throws inside the try and is
 * absorbed, and handleMessage always returns true, so every message counts as consumed.
 */
package app.billing.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.activity.f_2;

import app.message.MessageType;
import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.Syrotor.ui.horizon.ui.MainHorizonActivity;
import com.Syrotor.ui.sonicDriver.ui.SonicDriverMainActivity;

public final class BillingMessageHandler implements Handler.Callback {
    /**
     * Selects the dispatch branch; only 0 and 1 are distinct, and every other value goes to the
     * SonicDriver branch.
     */
    public final int kind;
    /**
     * Screen that the chosen branch casts to; its type must match kind, because each cast runs
     * before the try and a mismatch throws ClassCastException out of handleMessage.
     */
    public final Object target;

    public BillingMessageHandler(Object m, int k) {
        this.kind = k;
       this.target = m;
    }

    @Override
    public final boolean handleMessage(Message message) {
        int what = this.kind;
        Object st = this.target;
        switch (what){
            case 0:
                UpgradeItemListDialogFragment u = (UpgradeItemListDialogFragment) st;
                try {
                   // values()[what] followed by ordinal() gives back what, e.g. what 47 gives
                   // ordinal 47; a negative or too large what throws
                   // ArrayIndexOutOfBoundsException, which the outer catch takes.
                   MessageType kk = MessageType.values()[message.what];
                    int msgcode = kk.ordinal();
                    switch (msgcode) {
                        case 47:
                            try {
                                String str = message.getData().getString("Msg");
                                // A missing Msg entry yields null and isEmpty throws, which the
                                // inner catch prints; an empty string shows no toast. Control then
                                // falls into default, which only breaks.
                                if (!str.isEmpty())  Toast.makeText(u.getActivity(), str,  Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    message.what = message.what;
                } catch (Throwable ignored) {
                    // any other failure is swallowed as well
                }
                break;
            case 1:
                MainHorizonActivity x = (MainHorizonActivity) st;

                try {
                    MessageType p = MessageType.values()[message.what];
                    switch (p.ordinal()) {

                        case 1:
                            // Posts the f_2 task built with the activity and code 22 to the
                            // activity's delayHandler, to run 3000 ms later.
                            Runnable r = new f_2(x, 22);
                            x.delayHandler.postDelayed(r, 3000);
                            break;

                        case 18:
                        case 19:
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            break;
                        case 54:
                            // retried at most three times
                            if (x.retryCount++ < 3) x.probeDevices();
                            break;
                        default:
                            // Reached for every type not listed above.
                            Toast.makeText(x.getApplicationContext(), "Early Hr-z Thread Exit", Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (Exception e) {
                    message.what = message.what;
                } catch (Throwable ignored) {
                    // any other failure is swallowed as well
                }
                break;
            default:
                SonicDriverMainActivity y = (SonicDriverMainActivity) st;

                try {

                    MessageType p = MessageType.values()[message.what];
                    switch (p.ordinal()) {
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 18:
                        case 19:
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            break;
                        case 54:
                            // retried at most three times
                            if (y.probeRetryCount++ < 3)    y.retryProbe();
                            break;
                        default:
                            Toast.makeText(y.getApplicationContext(), "Early Hr-z Thread Exit", Toast.LENGTH_LONG).show();
                            break;
                    }

                } catch (Exception e) {
                    message.what = message.what;
                } catch (Throwable ignored) {
                    // any other failure is swallowed as well
                }
                break;
        }
        // The message is reported as handled even when a branch threw and was caught.
        return true;
    }
}
