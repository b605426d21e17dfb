package app.data;

// Stand-in for the third firmware segment of the Mxu1250I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1250ISegment3 extends MissingFirmwareSegment {
    public Mxu1250ISegment3() {
        super("Mxu1250I");
    }
}
