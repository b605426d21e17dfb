package app.data;

// Stand-in for the second firmware segment of the Mxu1110, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class EncodedContent extends MissingFirmwareSegment {
    public EncodedContent() {
        super("Mxu1110");
    }
}
