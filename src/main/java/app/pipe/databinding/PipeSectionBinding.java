/*
 * Looks up the eight views of the pipe settings screen's pipe section under the given root once,
 * at construction: the pipe type dropdown, the outer diameter, wall thickness and inner roughness
 * inputs with their layouts, and the passes input.
 */
package app.pipe.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.Syrotor.Hubble.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** The pipe section of the pipe settings screen (sonic_fragment_pipe_settings). */
public final class PipeSectionBinding {
    public final AutoCompleteTextView pipeTypeDropdown;
    public final TextInputEditText outerDiameterInput;
    public final TextInputLayout outerDiameterLayout;
    public final TextInputEditText wallThicknessInput;
    public final TextInputLayout wallThicknessLayout;
    public final TextInputEditText innerRoughnessInput;
    public final TextInputLayout innerRoughnessLayout;
    public final TextInputEditText passesInput;

    /**
     * Each lookup searches root and its descendants; a field whose id is not found under root
     * stays null, so root must be the inflated layout holding this section.
     */
    public PipeSectionBinding(View root) {
        this.pipeTypeDropdown = root.findViewById(R.id.pipeTypeDropdown);
        this.outerDiameterInput = root.findViewById(R.id.outerDiameterInput);
        this.outerDiameterLayout = root.findViewById(R.id.outerDiameterLayout);
        this.wallThicknessInput = root.findViewById(R.id.wallThicknessInput);
        this.wallThicknessLayout = root.findViewById(R.id.wallThicknessLayout);
        this.innerRoughnessInput = root.findViewById(R.id.innerRoughnessInput);
        this.innerRoughnessLayout = root.findViewById(R.id.innerRoughnessLayout);
        this.passesInput = root.findViewById(R.id.passesInput);
    }
}
