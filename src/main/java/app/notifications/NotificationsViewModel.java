/*
 * Holds a text value for a notifications screen, set to a fixed message when created.
 */
package app.notifications;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class NotificationsViewModel extends ViewModel {


    public final MutableLiveData text = new MutableLiveData();
    public NotificationsViewModel() {
        text.setValue("This is notifications fragment");
    }
}
