/*
 * Runs one Google Sheets row write off the main thread for a SheetsWriter owner and reports the
 * outcome to the owner's UI handler through AnalyticsLogger. The constructor copies the owner's
 * credential and builds a client, and doInBackground hands both to SheetsWriter.writeRow. An
 * exception there is stored in a field and the task is cancelled, so onCancelled reports it by its
 * kind. A normal finish goes to onPostExecute, which treats a result of 1 as success.
 */
package app.sheets;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

public final class SheetsWriteTask extends AsyncTask<GoogleAccountCredential, Void, Integer> {
    public Sheets sheetsService;
    public Exception exception;
    public boolean writeMode;
    public GoogleAccountCredential credential;
    public final SheetsWriter owner;

    public SheetsWriteTask(SheetsWriter owner, boolean writeMode) {
        super();
        this.owner = owner;
        sheetsService = null;
        exception = null;
        // Starts false and takes the argument only inside the try, so if reading the owner's
        // credential throws, the task stays in non-write mode.
        this.writeMode = false;
        credential = null;

        try {
            // The owner's credential signs the requests; without it none can authenticate.
            this.credential = owner.credential;
            this.writeMode = writeMode;

            Sheets s = null;
            try {
                HttpTransport transport = new NetHttpTransport();
                JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
                String packageName = owner.context.getPackageName();
                // The client is this task's own, so a running uploader keeps the owner's. Any
                // failure here leaves sheetsService null and the task is still created.
                s = new Sheets.Builder(
                        transport, jsonFactory, owner.credential)
                        .setApplicationName(packageName)
                        .setRootUrl(SheetsWriter.rootUrl(owner.context))
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.sheetsService = s;

            Log.d("Sheets ", "Created");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Integer doInBackground(GoogleAccountCredential... params) {
        // Stays -1 only when writeRow throws, and then cancel routes completion away from
        // onPostExecute.
        int ret = -1;
        try {
            // writeRow gets the credential field, the owner's; the arguments passed to execute
            // are not read.
            ret = SheetsWriter.writeRow(owner, credential, sheetsService, writeMode);
        } catch (Exception e) {
            exception = e;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which is how
            // the stored exception reaches the UI.
            cancel(true);
        }
        return ret;
    }

    @Override
    public void onCancelled(){
        String type;
        String label;
        String text;
        String value;
        MessageType message = MessageType.MSG_GOOGLE_SHEETS_ERROR;

        // A null exception means the task was cancelled from outside doInBackground rather than by
        // a failed write.
        if (null != exception){
            if (exception instanceof GooglePlayServicesAvailabilityIOException){
                type = "GooglePLayServices";
                label = "GooglePlayServicesAvailabilityIOException";
                text = "null";
                value = "1---";
            } else if (exception instanceof UserRecoverableAuthIOException){
                // The request code travels to the handler as the value string, "1001".
                int ERROR_REQ = 1001;
                type = "StartActivity";
                label = "UserRecoverableAuthIOException";
                text = "null";
                value = String.valueOf(ERROR_REQ);
            } else {
                type = "ShowError";
                label = "Dialog";
                text = "Value=";
                // The exception message can be null, so the value posted may be null.
                value = exception.getMessage();
            }
        } else {
            type = "ShowDlg";
            label = "Request cancelled.";
            text = "";
            value = "";
        }
        AnalyticsLogger.postMessage(type, label, text, value, message, owner.uiHandler);
    }

    @Override
    public void onPostExecute(Integer output) {
        String action = "ErrorWritingtoGoogleSheets";
        // A failure report carries the writer's last recorded error text as its label.
        String label = owner.lastError;
        String value = "ErrorMessageUser";
        String text = "Check Google Sheet Name or Account Settings";
        MessageType message = MessageType.MSG_GOOGLE_SHEETS_ERROR;

        // The Integer is unboxed for the comparison. Every other result, such as 0 or -1, keeps
        // the error defaults set above.
        if (output==1){
            value = "Google Setup OK";
            action = "WritingtoGoogleSheetsOK";
            label = "198";
            text = "232";
            message = MessageType.MSG_GOOGLE_SHEETS_OK;
        }
        // The same call serves success and failure, and only the strings and the message type
        // differ.
        AnalyticsLogger.postMessage(action,label,value,text,message, owner.uiHandler);
    }

}
