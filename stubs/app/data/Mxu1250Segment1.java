package app.data;

// Stand-in for the first firmware segment of the Mxu1250, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1250Segment1 extends MissingFirmwareSegment {
    public Mxu1250Segment1() {
        super("Mxu1250");
    }
}
