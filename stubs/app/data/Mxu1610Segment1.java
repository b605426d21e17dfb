package app.data;

// Stand-in for the first firmware segment of the Mxu1610_8, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1610Segment1 extends MissingFirmwareSegment {
    public Mxu1610Segment1() {
        super("Mxu1610_8");
    }
}
