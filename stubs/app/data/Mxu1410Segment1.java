package app.data;

// Stand-in for the first firmware segment of the Mxu1410, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1410Segment1 extends MissingFirmwareSegment {
    public Mxu1410Segment1() {
        super("Mxu1410");
    }
}
