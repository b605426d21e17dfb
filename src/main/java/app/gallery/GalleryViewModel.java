/*
 * Holds one LiveData seeded in the constructor, so an observer attached later receives the fixed
 * text at once.
 */
package app.gallery;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class GalleryViewModel extends ViewModel {

    public final MutableLiveData log = new MutableLiveData();

    public GalleryViewModel() {
        log.setValue("This is gallery fragment");
    }
}
