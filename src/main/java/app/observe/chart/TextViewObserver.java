/*
 * LiveData observer that writes each emitted String into one text field. Kinds 0 to 2 read
 * ConnectFragment.DEFAULT_VALUE and kinds 3 and up read PipeSettingsFragment.DEFAULT_VALUE. Apart
 * from that, and the extra toString in kind 2, every branch does the same thing. Any kind above 8
 * falls to the default branch, which matches kinds 3 to 8.
 */
package app.observe.chart;

import androidx.lifecycle.Observer;

import com.Syrotor.ui.sonicDriver.ui.connect.ConnectFragment;
import com.google.android.material.textfield.TextInputEditText;

import app.binding.PipeSettingsFragment;

public final class TextViewObserver implements Observer {
    public final int kind;
    public final TextInputEditText textView;

    public TextViewObserver(TextInputEditText textInputEditText, int kind) {
        this.kind = kind;
        this.textView = textInputEditText;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0: {
                // The cast throws ClassCastException if the LiveData emits something other than a
                // String.
                String text = (String) obj;
                int token = ConnectFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 1: {
                String text = (String) obj;
                int token = ConnectFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 2: {
                String text = (String) obj;
                int token = ConnectFragment.DEFAULT_VALUE;
                // Unlike the other branches, toString throws NullPointerException when a null is
                // emitted.
                this.textView.setText(text.toString());
                return;
            }
            case 3: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 4: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 5: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 6: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 7: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            case 8: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
            // Reached by any kind not listed above, including negative values.
            default: {
                String text = (String) obj;
                int token = PipeSettingsFragment.DEFAULT_VALUE;
                this.textView.setText(text);
                return;
            }
        }
    }
}
