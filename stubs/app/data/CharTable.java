package app.data;

// Stand-in for the second firmware segment of the Mxu1130I, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class CharTable extends MissingFirmwareSegment {
    public CharTable() {
        super("Mxu1130I");
    }
}
