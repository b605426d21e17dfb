package app.notifications;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.x0_2;

public final class NotificationsViewModel extends x0_2 {


    public final d0_2 text = new d0_2();
    public NotificationsViewModel() {
        // The text value is set once, at construction, to a fixed string.
        text.j("This is notifications fragment");
    }
}
