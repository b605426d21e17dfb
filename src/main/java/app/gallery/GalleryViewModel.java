package app.gallery;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.x0_2;

public final class GalleryViewModel extends x0_2 {

    public final d0_2 log = new d0_2();

    public GalleryViewModel() {
        // A fixed message is passed to log once, at construction.
        log.j("This is gallery fragment");
    }
}
