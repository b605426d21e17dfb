/*
 * Maps each supported device model, identified by a vendor and product ID pair, to an ordered list
 * of firmware segments. Every constant shares one vendor ID and has a distinct product ID, so any
 * ID pair matches at most one model. buildFirmware finds the model and appends each segment's
 * bytes in list order into one buffer capped at maxSize. getFirmwareSize sums the declared segment
 * sizes for the same lookup. A caller can use that sum to choose maxSize before building.
 */
package app.data;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public enum MoxaModel {
    /**
     * The first five models use the two-segment constructor and the rest use the four-segment one.
     * The last three constants are built from the same segment classes.
     */
    Mxu1110(4368, new ContentTable(), new EncodedContent()),
    Mxu1130(4400, new ContentTable2(), new EncodedPayload()),
    Mxu1130I(4401, new EncodedContent2(), new CharTable()),
    Mxu1150(4432, new EncodedBlob(), new PackedContent()),
    Mxu1150I(4433, new EncodedTable(), new Mxu1150ISegment2()),
    Mxu1250(4688, new Mxu1250Segment1(), new Mxu1250Segment2(), new Mxu1250Segment3(), new FirmwareImage()),
    Mxu1250I(4689, new Mxu1250ISegment1(), new Mxu1250ISegment2(), new Mxu1250ISegment3(), new EmbeddedBlob()),
    Mxu1410(5136, new Mxu1410Segment1(), new Mxu1410Segment2(), new Mxu1410Segment3(), new ByteTable()),
    Mxu1450(5200, new Mxu1450Segment1(), new Mxu1450Segment2(), new Mxu1450Segment3(), new ByteTable2()),
    Mxu1450I(5201, new Mxu1450ISegment1(), new Mxu1450ISegment2(), new Mxu1450ISegment3(), new FirmwareBlob()),
    Mxu1610_8(5656, new Mxu1610Segment1(), new Mxu1610Segment2(), new Mxu1610Segment3(), new DataBlock()),
    Mxu1650_8(5720, new Mxu16xxSegment1(), new Mxu16xxSegment2(), new Mxu16xxSegment3(), new ByteBlob()),
    Mxu1610_16(5651, new Mxu16xxSegment1(), new Mxu16xxSegment2(), new Mxu16xxSegment3(), new ByteBlob()),
    Mxu1650_16(5715, new Mxu16xxSegment1(), new Mxu16xxSegment2(), new Mxu16xxSegment3(), new ByteBlob());

    public static final String logTag = "com.moxa.mxuportapi";
    public final int productId;
    /**
     * Set identically for every constant, so only productId separates one model from another in
     * the lookups.
     */
    public final int vendorId = 4362;
    /**
     * Raw list of FirmwareSegment objects in constructor argument order; readers cast each element
     * back, and that order is the byte order of the built image.
     */
    public final ArrayList blocks = new ArrayList();

    MoxaModel(int productId, FirmwareSegment firmwareSegment, FirmwareSegment firmwareSegment2) {
        this.productId = productId;
        firmwareSegment.getSize();
        firmwareSegment2.getSize();
        blocks.add(firmwareSegment);
        blocks.add(firmwareSegment2);
    }

    MoxaModel(int productId, FirmwareSegment firmwareSegment, FirmwareSegment firmwareSegment2, FirmwareSegment firmwareSegment3, FirmwareSegment firmwareSegment4) {
        this.productId = productId;
        firmwareSegment.getSize();
        firmwareSegment2.getSize();
        firmwareSegment3.getSize();
        firmwareSegment4.getSize();
        blocks.add(firmwareSegment);
        blocks.add(firmwareSegment2);
        blocks.add(firmwareSegment3);
        blocks.add(firmwareSegment4);
    }

    public final int getProductId() {
        return this.productId;
    }

    public final int getVendorId() {
        return this.vendorId;
    }

    // concatenates the firmware segments of the matching model; null if none matches or the image exceeds maxSize
    public static ByteArrayBuffer buildFirmware(int vendorId, int productId, int maxSize) {
        for (MoxaModel moxaModel : values()) {
            if (vendorId == moxaModel.vendorId && productId == moxaModel.productId) {
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(maxSize);
                int written = 0;
                for (int index = 0; index < moxaModel.blocks.size(); index++) {
                    FirmwareSegment firmwareSegment = (FirmwareSegment) moxaModel.blocks.get(index);
                    // The check uses the next segment's declared size plus the bytes already
                    // appended, so an exact fit is allowed. For example, with maxSize 1000, 600
                    // bytes written and a 500-byte segment, 1100 > 1000, so the partial buffer is
                    // dropped and null is returned.
                    if (firmwareSegment.getSize() + written > maxSize) {
                        Log.e(logTag, "Firmware size is too large.");
                        return null;
                    }
                    byte[] content = firmwareSegment.getContent();
                    byteArrayBuffer.append(content, 0, content.length);
                    // Advances by the real content length, which is what the next iteration's size
                    // check adds to.
                    written += content.length;
                }
                return byteArrayBuffer;
            }
        }
        // Unknown IDs also give null, so a caller can only tell this case from an oversize image
        // by the absence of the log line.
        return null;
    }

    /**
     * Returns 0 for an unknown ID pair; otherwise the total of the declared segment sizes, with no
     * content read.
     */
    public static int getFirmwareSize(int vendorId, int productId) {
        for (MoxaModel moxaModel : values()) {
            if (vendorId == moxaModel.vendorId && productId == moxaModel.productId) {
                int total = 0;
                for (int index = 0; index < moxaModel.blocks.size(); index++) {
                    total += ((FirmwareSegment) moxaModel.blocks.get(index)).getSize();
                }
                return total;
            }
        }
        return 0;
    }
}
