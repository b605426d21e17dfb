/*
 * Records a suppressed exception on a root throwable, choosing between the base handler and
 * Throwable.addSuppressed from the shared SDK level; a null level takes the direct call.
 */
package app.base;

import platform.BaseExceptionHandler;

public class SuppressingExceptionHandler extends BaseExceptionHandler {
    @Override
    public final void addSuppressed(Throwable root, Throwable suppressed) {
        Integer currentAPIVersion = SdkVersionHolder.sdkVersion;
        // below API 19 the base handling is used instead of Throwable.addSuppressed
        if (currentAPIVersion != null && currentAPIVersion.intValue() < 19) {
            super.addSuppressed(root, suppressed);
         } else {
            root.addSuppressed(suppressed);
        }
    }
}
