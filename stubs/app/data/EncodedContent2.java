package app.data;

// Stand-in for the first firmware segment of the Mxu1130I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class EncodedContent2 extends MissingFirmwareSegment {
    public EncodedContent2() {
        super("Mxu1130I");
    }
}
