package app.data;

// Stand-in for the first firmware segment of the Mxu1150, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class EncodedBlob extends MissingFirmwareSegment {
    public EncodedBlob() {
        super("Mxu1150");
    }
}
