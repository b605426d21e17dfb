package image;

import androidx.emoji2.text.s_2;

/**
 * The process image the UDP listener answers from. Writers and the listener lock the holder.
 */
public final class ImageHolder {
    public static final ImageHolder instance = new ImageHolder();
    public s_2 image = null;
}
