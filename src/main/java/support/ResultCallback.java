package support;

import androidx.activity.result.ActivityResultCallback;

import com.Syrotor.ui.terminal.DevicesFragment;

/**
 * Activity result callback selected by an id: 5 refreshes the DevicesFragment's list once the
 * enable-Bluetooth request returns.
 */
public final class ResultCallback implements ActivityResultCallback {
    public final int action;
    public final Object owner;

    public ResultCallback(Object owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (action) {
            case 5:
                ((DevicesFragment) owner).refreshDelayed();
                break;
        }
    }
}
