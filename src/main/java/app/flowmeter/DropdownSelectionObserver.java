/*
 * Keeps an AutoCompleteTextView in step with a LiveData holding an option index as a Double,
 * showing items[index]. An index at or past the array end is ignored, and text already equal to
 * the option is left alone, so text watchers do not fire again.
 */
package app.flowmeter;

import android.util.Log;
import android.widget.AutoCompleteTextView;

import androidx.lifecycle.Observer;

public final class DropdownSelectionObserver implements Observer {
    public final AutoCompleteTextView view;
    public final String[] items;
    public DropdownSelectionObserver(AutoCompleteTextView view, String[] items) {
        this.view = view;
        this.items = items;
    }

    @Override
    public final void onChanged(Object raw) {
        int index = ((Double) raw).intValue();
        AutoCompleteTextView v = this.view;
        if (v == null) return;
        int length = items.length;
        if (index < length) {
            String label = v.getText().toString();
            String value = items[index];
            if (label.equals(value)) {
                Log.d("tes", "Test");
                return;
            }
            // Passing false to setText keeps the dropdown from filtering and popping up.
            v.setText(value, false);
        }
    }
}
