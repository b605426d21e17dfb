/*
 * Declares paired add and remove operations for trim-memory listeners given as Consumer objects.
 */
package app.util;

import androidx.core.util.Consumer;

public interface TrimMemoryListenerRegistry {

    void addOnTrimMemoryListener(Consumer listener);

    void removeOnTrimMemoryListener(Consumer listener);

}
