/*
 * Caches a child row's TextView so a recycled row can be rebound without another findViewById.
 */
package app.ui;

import android.widget.TextView;

public final class ChildViewHolder {
    public TextView childText;
}
