package app.data;

// Stand-in for the first firmware segment of the Mxu1450, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1450Segment1 extends MissingFirmwareSegment {
    public Mxu1450Segment1() {
        super("Mxu1450");
    }
}
