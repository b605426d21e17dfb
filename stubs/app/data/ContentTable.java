package app.data;

// Stand-in for the first firmware segment of the Mxu1110, which is not included: it refuses (see
// MissingFirmwareSegment).
public final class ContentTable extends MissingFirmwareSegment {
    public ContentTable() {
        super("Mxu1110");
    }
}
