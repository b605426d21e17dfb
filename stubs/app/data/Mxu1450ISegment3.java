package app.data;

// Stand-in for the third firmware segment of the Mxu1450I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class Mxu1450ISegment3 extends MissingFirmwareSegment {
    public Mxu1450ISegment3() {
        super("Mxu1450I");
    }
}
