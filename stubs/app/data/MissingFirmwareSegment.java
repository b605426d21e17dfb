package app.data;

/**
 * Stand-in base for the UPort firmware segments that MoxaModel names but that are not included in
 * this project: the firmware of the 11x0 models other than the Mxu1130, and segments 1 to 3 of
 * every 12x0 to 16x0 model. getSize is 0 and getContent throws, so MoxaModel.buildFirmware stops
 * before any byte of such a model's image is sent to a device.
 */
public abstract class MissingFirmwareSegment implements FirmwareSegment {
    public final String model;

    protected MissingFirmwareSegment(String model) {
        this.model = model;
    }

    @Override
    public final byte[] getContent() {
        throw new UnsupportedOperationException("The firmware for the " + model + " is not included");
    }

    @Override
    public final int getSize() {
        return 0;
    }
}
