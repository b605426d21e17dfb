/*
 * Caches a group row's title TextView so a recycled row can be rebound without another
 * findViewById.
 */
package app.ui;

import android.widget.TextView;

public final class GroupViewHolder {
    public TextView groupTitle;
}
