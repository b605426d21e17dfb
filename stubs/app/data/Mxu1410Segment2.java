package app.data;

// Stand-in for the second firmware segment of the Mxu1410, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1410Segment2 extends MissingFirmwareSegment {
    public Mxu1410Segment2() {
        super("Mxu1410");
    }
}
