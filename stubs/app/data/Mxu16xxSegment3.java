package app.data;

// Stand-in for the third firmware segment of the Mxu1650_8, Mxu1610_16 and Mxu1650_16, which is not
// included: it refuses (see MissingFirmwareSegment).
public final class Mxu16xxSegment3 extends MissingFirmwareSegment {
    public Mxu16xxSegment3() {
        super("Mxu1650_8, Mxu1610_16 and Mxu1650_16");
    }
}
