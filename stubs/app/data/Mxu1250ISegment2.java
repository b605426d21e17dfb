package app.data;

// Stand-in for the second firmware segment of the Mxu1250I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1250ISegment2 extends MissingFirmwareSegment {
    public Mxu1250ISegment2() {
        super("Mxu1250I");
    }
}
