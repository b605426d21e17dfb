package app.data;

// Stand-in for the second firmware segment of the Mxu1150I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1150ISegment2 extends MissingFirmwareSegment {
    public Mxu1150ISegment2() {
        super("Mxu1150I");
    }
}
