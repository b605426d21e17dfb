package app.horizon;

import android.util.Log;
import android.view.View;

/** Handles the info button in a Horizon device row. */
public final class InfoClickListener implements View.OnClickListener{


    /*--------------------------------------------------------------
     1) Click handling
    --------------------------------------------------------------*/

    @Override
    public final void onClick(View v) {
        // This only writes a log entry; the click opens nothing.
        Log.i("Tested", "Ffdsdf");
    }

}
