package image;

import androidx.emoji2.text.ModbusProcessImage;

/**
 * The process image the UDP listener answers from. Writers and the listener lock the holder.
 */
public final class ImageHolder {
    public static final ImageHolder instance = new ImageHolder();
    public ModbusProcessImage image = null;
}
