package app.bluetooth.dialog;

import android.view.View;

import androidx.navigation.Navigation;

import com.Syrotor.Hubble.R;

/**
 * View click listener routed by a code: 0 starts a device scan on the owning dialog,
 * any other code navigates from the owner view to the register screen.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int mCode;
    public final Object mOwner;

    /**
     * mOwner must be a DeviceListDialog for code 0 and a View for any other code, because each
     * branch casts it to that type.
     */
    public ClickDispatcher(Object owner, int code) {
        mOwner = owner;
        mCode = code;
    }

    @Override
    public final void onClick(View v) {
        switch (mCode) {
            case 0: DeviceListDialog.startScan((DeviceListDialog) mOwner, v);   break;
            default: Navigation.findNavController((View)mOwner).navigate(R.id.action_title_screen_to_register, null, null);

        }
    }
}
