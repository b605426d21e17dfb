package app.data;

// Stand-in for the second firmware segment of the Mxu1250, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1250Segment2 extends MissingFirmwareSegment {
    public Mxu1250Segment2() {
        super("Mxu1250");
    }
}
