/*
 * Shared direction heuristics: LTR and RTL have no estimator and so always report false or true,
 * while the LOCALE pair ask FrameCodec.INSTANCE and fall back to LTR or RTL.
 */
package text.bidi;

import codec.FrameCodec;

public abstract class TextDirectionHeuristics {

    public static final RtlFallbackHost LTR = new RtlFallbackHost(null, false);

    public static final RtlFallbackHost RTL = new RtlFallbackHost(null, true);
    public static final RtlFallbackHost LOCALE_LTR = new RtlFallbackHost(FrameCodec.INSTANCE, false);
    public static final RtlFallbackHost LOCALE_RTL = new RtlFallbackHost(FrameCodec.INSTANCE, true);

}
