/*
 * A click listener that takes no action when a view is clicked.
 */
package app.modbus2;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
    }
}
