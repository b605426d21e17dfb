/*
 * Writes the label of every destination the NavController moves to into Android's debug log, under
 * the tag "Navigation".
 */
package listeners;

import android.os.Bundle;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

/** Logs each screen the Horizon navigation shows. */
public final class LoggingDestinationListener implements NavController.OnDestinationChangedListener {

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        // String.valueOf turns a destination without a label into the text "null" instead of
        // throwing.
        Log.d("Navigation", String.valueOf(destination.getLabel()));
    }
}
