/*
 * Adapts LiveData updates to views, with the int kind chosen at construction deciding how
 * onChanged treats each value and what type target must be. Kind 2 swaps the list in an
 * AlarmAdapter, and every other kind writes the string into a TextView.
 */
package app.gallery;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.horizon.AlarmAdapter;

import java.util.List;

public final class BindingObserver implements Observer {
    public final int kind;
    public final Object target;

    public BindingObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void display(String value) {
        switch (kind) {
            case 0:
                ((TextView) target).setText(value);
                break;
            case 1:
                TextView tv = (TextView) target;
                // Kind 1 hides the view for an empty string and sets text only when there is
                // something to show, so a blank value takes no layout space.
                if (value.isEmpty()) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(value);
                }
                break;
            case 3:
                ((TextView) target).setText(value);
                break;
            default:
                ((TextView) target).setText(value);
                break;
        }
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0:
                display((String) value);
                break;
            case 1:
                display((String) value);
                break;
            case 2:
                // Kind 2 never goes through display because its target is an adapter; the whole
                // list is replaced before a full refresh is requested.
                AlarmAdapter adapter = (AlarmAdapter) target;
                adapter.items = (List) value;
                adapter.notifyDataSetChanged();
                break;
            case 3:
                display((String) value);
                break;
            default:
                display((String) value);
                break;
        }
    }
}
