/*
 * LiveData observer whose kind picks the behavior. Kind 0 serves ConnectFragment and any other
 * kind serves MeasureFragment. The TextInputEditText is stored as a plain EditText, and kind 0
 * casts it back.
 */
package app.observe.chart;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.Syrotor.ui.sonicDriver.ui.connect.ConnectFragment;
import com.google.android.material.textfield.TextInputEditText;

import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.RegisterId;
import app.measure.MeasureFragment;

public final class DeviceInfoObserver implements Observer {
    public final int kind;
    public final EditText editText;
    public final Fragment fragment;

    public DeviceInfoObserver(Fragment fragment, TextInputEditText textInputEditText, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.editText = textInputEditText;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0: {
                ConnectFragment connectFragment = (ConnectFragment) this.fragment;
                TextInputEditText textInputEditText = (TextInputEditText) this.editText;
                String value = (String) obj;
                // Kind 0 ignores the emitted value and reads the DeviceInfo parameter's label
                // instead; a null label leaves the field unchanged.
                String label = FlowMeterViewModel.findParameter(RegisterId.DeviceInfo).label;
                if (label != null) {
                    try {
                        // If parseDeviceInfo throws, the raw label is shown instead.
                        String parsed = FlowMeterViewModel.parseDeviceInfo(label);
                        textInputEditText.setText(parsed);
                    } catch (Exception e) {
                        // show the raw text when it cannot be parsed
                        textInputEditText.setText(label);
                        return;
                    }
                }
                return;
            }
            default: {
                MeasureFragment measureFragment = (MeasureFragment) this.fragment;
                EditText editText = this.editText;
                String value = (String) obj;
                int token = MeasureFragment.DEFAULT_MODE;
                // A null emission changes nothing. Otherwise the text is always written, and an
                // existing error is cleared only when the fragment has a viewModel.
                if (value != null) {
                    if (editText != null) {
                        editText.setText(value);
                    }
                    if (measureFragment.viewModel == null || editText == null || editText.getError() == null) {
                        return;
                    }
                    editText.setError(null);
                    return;
                }
                return;
            }
        }
    }
}
