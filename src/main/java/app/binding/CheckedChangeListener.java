/*
 * Handles a compound button's checked changes according to kind. Kind 0 treats the target as a
 * PipeSettingsFragment and, if its viewModel is set, runs a SendMessageTask with the new checked
 * value. Any other kind copies the value onto a target Chip. The target's type must match the
 * kind, or the cast throws ClassCastException.
 */
package app.binding;

import android.widget.CompoundButton;

import tasks.SendMessageTask;

import com.google.android.material.chip.Chip;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                PipeSettingsFragment pipeSettingsFragment = (PipeSettingsFragment) obj;
                // With no viewModel the change is dropped and nothing is sent.
                if (pipeSettingsFragment.viewModel != null) {
                    new SendMessageTask(pipeSettingsFragment).execute(Boolean.valueOf(isChecked));
                    return;
                }
                return;
            default:
                // material's private checked-change relay of the chip; its public form
                ((Chip) obj).setChecked(isChecked);
                return;
        }
    }
}
