/*
 * Looks up the eight views of the pipe settings screen's flow section under the given root once,
 * at construction, so callers read and set the transducer type, minimum cutoff, damping, the two
 * zero switches and the transducer spacing through these final fields instead of repeated id
 * lookups.
 */
package app.pipe.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.Syrotor.Hubble.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** The flow section of the pipe settings screen (sonic_fragment_pipe_settings). */
public final class FlowSectionBinding {
    public final AutoCompleteTextView transducerTypeDropdown;
    public final TextInputEditText minimumCutoffInput;
    public final TextInputLayout minimumCutoffLayout;
    public final TextInputEditText dampingInput;
    public final SwitchMaterial zeroTrackingSwitch;
    public final SwitchMaterial zeroCalibrationSwitch;
    public final TextView transducerSpacingText;
    public final TextView transducerSpacingUnitText;

    /**
     * findViewById searches root and its descendants, so root must be the inflated layout that
     * holds these ids; a field whose id is absent from it stays null.
     */
    public FlowSectionBinding(View root) {
        this.transducerTypeDropdown = root.findViewById(R.id.transducerTypeDropdown);
        this.minimumCutoffInput = root.findViewById(R.id.minimumCutoffInput);
        this.minimumCutoffLayout = root.findViewById(R.id.minimumCutoffLayout);
        this.dampingInput = root.findViewById(R.id.dampingInput);
        this.zeroTrackingSwitch = root.findViewById(R.id.zeroTrackingSwitch);
        this.zeroCalibrationSwitch = root.findViewById(R.id.zeroCalibrationSwitch);
        this.transducerSpacingText = root.findViewById(R.id.transducerSpacingText);
        this.transducerSpacingUnitText = root.findViewById(R.id.transducerSpacingUnitText);
    }
}
