package app.data;

// Stand-in for the third firmware segment of the Mxu1410, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1410Segment3 extends MissingFirmwareSegment {
    public Mxu1410Segment3() {
        super("Mxu1410");
    }
}
