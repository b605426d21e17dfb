/*
 * Serves only direction decisions: the constructor stores the estimator as the host and keeps a
 * fixed fallback that isRtl returns when there is no estimator or it cannot decide.
 */
package text.bidi;

import android.content.Context;

import codec.FrameCodec;

public final class RtlFallbackHost extends HostDelegate {
    public final boolean rtlFallback;

    /**
     * With a null estimator, isRtl returns rtlFallback for any valid text.
     */
    public RtlFallbackHost(final FrameCodec estimator, boolean rtlFallback) {
        super(estimator);
        this.rtlFallback = rtlFallback;
    }

    @Override
    public final boolean defaultIsRtl() {
        return rtlFallback;
    }

    // Only the direction fallback is provided; host operations are not supported.
    @Override
    public Context getContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestWithRationale(String permission, String rationale,
                                     String positiveButton, int requestCode, int settingsRequestCode, String... permissions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode) {
        throw new UnsupportedOperationException();
    }
}
