package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Syrotor.Hubble.R;

import app.pipe.databinding.FlowSectionBinding;
import app.pipe.databinding.PipeSectionBinding;

/**
 * View binding of sonic_fragment_pipe_settings, looked up with findViewById. The screen and its
 * fluid section share this shape. For the screen, a is the root NestedScrollView, b the fluid
 * section, d the PipeSectionBinding, e the units SwitchCompat and f the FlowSectionBinding. For
 * the fluid section, b is the temperature TextInputEditText, c its TextInputLayout and d the fluid
 * type AutoCompleteTextView.
 */
public final class PipeSettingsBinding {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public PipeSettingsBinding(Object a, Object b, Object c, Object d, Object e, Object f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public static PipeSettingsBinding inflate(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.sonic_fragment_pipe_settings, container, false);
        PipeSettingsBinding fluidSection = new PipeSettingsBinding(root,
                root.findViewById(R.id.fluidTemperatureInput),
                root.findViewById(R.id.fluidTemperatureLayout),
                root.findViewById(R.id.fluidTypeDropdown), null, null);
        return new PipeSettingsBinding(root, fluidSection, null, new PipeSectionBinding(root),
                root.findViewById(R.id.unitsSwitch), new FlowSectionBinding(root));
    }
}
