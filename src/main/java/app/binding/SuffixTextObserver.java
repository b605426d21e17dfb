/*
 * Observes a LiveData of strings and sets each new value as the text field layout's suffix text.
 * Every kind runs the same steps, so kind only tells instances apart and does not change the
 * result. A value that is not a String throws ClassCastException at the cast, because each branch
 * casts the incoming object before using it. An observer created with an unlisted kind goes
 * through the default branch, which behaves the same way as the four numbered cases.
 */
package app.binding;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;

public final class SuffixTextObserver implements Observer {
    public final int kind;
    public final TextInputLayout layout;

    public SuffixTextObserver(TextInputLayout textInputLayout, int kind) {
        this.kind = kind;
        this.layout = textInputLayout;
    }

    @Override
    public final void onChanged(Object obj) {
        int kind = this.kind;
        TextInputLayout textInputLayout = this.layout;
        switch (kind) {
            case 0: {
                // The cast happens before any view call, so a wrong value type fails before the
                // layout changes.
                String str = (String) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                // The observed value replaces the previous suffix each time it changes.
                textInputLayout.setSuffixText(str);
                return;
            }
            case 1: {
                String str = (String) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                textInputLayout.setSuffixText(str);
                return;
            }
            case 2: {
                String str = (String) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                textInputLayout.setSuffixText(str);
                return;
            }
            case 3: {
                String str = (String) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                textInputLayout.setSuffixText(str);
                return;
            }
            default: {
                String str = (String) obj;
                int defaultValue = PipeSettingsFragment.DEFAULT_VALUE;
                textInputLayout.setSuffixText(str);
                return;
            }
        }
    }
}
