package app.data;

// Stand-in for the first firmware segment of the Mxu1250I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1250ISegment1 extends MissingFirmwareSegment {
    public Mxu1250ISegment1() {
        super("Mxu1250I");
    }
}
