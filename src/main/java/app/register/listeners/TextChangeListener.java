/*
 * Copies the full text of an edit field into RegeditFragment.currentText after every change, where
 * DialogClickListener reads it when the dialog is confirmed. Kinds 0 and 1 behave the same, and
 * other kinds ignore changes.
 */
package app.register.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

import com.Syrotor.ui.register.RegeditFragment;

public final class TextChangeListener implements TextWatcher {

    public final int kind;
    public final Fragment fragmentContext;

    public TextChangeListener(Fragment fragmentContext, int kind) {
        this.kind = kind;
        this.fragmentContext = fragmentContext;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The cast requires fragmentContext to be a RegeditFragment; any other Fragment throws a
        // ClassCastException on the first edit.
        switch (kind) {
            case 0:
                    ((RegeditFragment)fragmentContext).currentText = editable.toString();
                    return;
            case 1:
                    ((RegeditFragment)fragmentContext).currentText = editable.toString();
                return;
            default:
                return;
        }
    }
}
