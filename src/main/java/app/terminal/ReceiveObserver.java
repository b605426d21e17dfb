/*
 * Observer that casts each emitted value to String and appends it to the terminal fragment's text
 * via TerminalFragment.appendText; a non-String value throws ClassCastException.
 */
package app.terminal;

import androidx.lifecycle.Observer;

import com.Syrotor.ui.terminal.TerminalFragment;

public final class ReceiveObserver implements Observer {
    public final TerminalFragment fragment;
    public ReceiveObserver(TerminalFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onChanged(Object value) {
        String obj = (String) value;
        TerminalFragment.appendText(fragment, obj);
    }
}
