/*
 * Single shared instance of a MiscUtils subclass that adds no members.
 */
package app.dispatch;

import android.support.v4.media.MiscUtils;

public final class SharedDispatcher extends MiscUtils {
    public static final SharedDispatcher instance = new SharedDispatcher();
}
