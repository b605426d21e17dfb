package app.data;

// Stand-in for the third firmware segment of the Mxu1450, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1450Segment3 extends MissingFirmwareSegment {
    public Mxu1450Segment3() {
        super("Mxu1450");
    }
}
