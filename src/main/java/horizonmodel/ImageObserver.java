package horizonmodel;

import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

/** Shows the home screen's door-ajar (kind 0) or alarm (kind 1) icon while the observed Boolean is true. */
public final class ImageObserver implements Observer {
    public final int kind;
    public final ImageView imageView;

    public ImageObserver(ImageView imageView, int kind) {
        this.kind = kind;
        this.imageView = imageView;
    }

    @Override
    public final void onChanged(Object obj) {
        imageView.setVisibility(Boolean.TRUE.equals(obj) ? View.VISIBLE : View.INVISIBLE);
    }
}
