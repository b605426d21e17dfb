/*
 * Observes a LiveData of doubles and checks the switch for any non-zero value; both kind branches
 * behave alike. For example, 1.0 or -0.5 checks it. Both 0.0 and -0.0 compare equal to 0.0 and
 * uncheck it, while NaN compares unequal and checks it.
 */
package app.binding;

import androidx.lifecycle.Observer;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class SwitchStateObserver implements Observer {
    public final int kind;
    public final SwitchMaterial switchView;

    public SwitchStateObserver(SwitchMaterial switchMaterial, int kind) {
        this.kind = kind;
        this.switchView = switchMaterial;
    }

    @Override
    public final void onChanged(Object obj) {
        boolean checked = false;
        int kind = this.kind;
        SwitchMaterial switchMaterial = this.switchView;
        switch (kind) {
            case 0: {
                // A null value throws NullPointerException when it is unboxed.
                Double d = (Double) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                switchMaterial.setChecked(d.doubleValue() != 0.0d);
                return;
            }
            default: {
                Double value = (Double) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                if (value.doubleValue() != 0.0d) {
                    checked = true;
                }
                switchMaterial.setChecked(checked);
                return;
            }
        }
    }
}
