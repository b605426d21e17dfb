/*
 * Runs as a background thread that appends rows to a Google Sheets spreadsheet. Construction loads
 * preferences and prepares an OAuth credential through setCredential. run then fetches a token,
 * builds sheetsService and creates a spreadsheet when needed. It then polls rowQueue and sends the
 * queued strings as one batchUpdate of AppendCells requests built by buildRow. After a batch
 * IOException it resends those rows, and every later row, singly through appendLogRow. writeRow is
 * a static one-off append, readSheet lists the first tab's A:B values, and shutdown interrupts the
 * thread and clears the shared credential, service and queue.
 */
package app.sheets;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.WorkerExceptionHandler;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

import com.Syrotor.Hubble.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AppendCellsRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.NumberFormat;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;


/**
 * Extends Thread with no Runnable, so run below holds all the work, and start may be called only
 * once per instance.
 */
public final class SheetsWriter extends Thread implements EasyPermissions.PermissionCallbacks {
    /**
     * OAuth scope for reading and writing spreadsheets; initCredential and setCredential pass this
     * array to GoogleAccountCredential.usingOAuth2.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/spreadsheets"};
    public static final List SCOPE_LIST = Collections.singletonList("https://www.googleapis.com/auth/spreadsheets");
    /**
     * Created by initCredential or setCredential; run takes its token and builds sheetsService on
     * it, and shutdown sets it to null.
     */
    public GoogleAccountCredential credential;
    /**
     * Raw list of pending rows. run removes entries with a cast to String, so only comma-separated
     * Strings may be added. Rows wait here while offline.
     */
    public LinkedList rowQueue;
    /**
     * Built by run, or by readSheet when still null; appendLogRow does nothing while it is null.
     */
    public Sheets sheetsService;
    /**
     * run reads the active network from it before each send.
     */
    public ConnectivityManager connectivityManager;
    public final Handler uiHandler;
    /**
     * The R.string.device_id text followed by the Settings.Secure android_id; appendLogRow writes
     * it as the second cell.
     */
    public String deviceId;
    /**
     * Error text left by writeRow; it is empty after a successful append.
     */
    public String lastError;
    public Context context;
    /**
     * Loaded by loadPreferences; run enters its write loop only when this is true and a token was
     * obtained.
     */
    public boolean useSheets;
    /**
     * Spreadsheet id from preferences, falling back to R.string.DefaultSpreadsheetID; run
     * overwrites it with the id of any spreadsheet it creates.
     */
    public String spreadsheetId;
    /**
     * When true, run creates a fresh spreadsheet even if an id is stored.
     */
    public boolean createNewSheet;
    public final WorkerExceptionHandler exceptionHandler;
    /**
     * Set true on construction and at the start of run, and false when run returns.
     */
    public final AtomicBoolean running;

    /**
     * Assigns context before calling loadPreferences and setCredential, because both dereference
     * this.context. Setup failures are caught and reported with MSG_GOOGLE_SHEETS_ERROR, leaving
     * an object that can still be started.
     */
    public SheetsWriter(Handler accountsUiHandler, Context androidContext) {
        this.rowQueue = null;
        this.sheetsService = null;
        this.connectivityManager = null;
        this.deviceId = "";
        this.lastError = "";
        this.context = null;
        this.useSheets = false;
        this.spreadsheetId = "";
        this.createNewSheet = false;
        this.exceptionHandler = new WorkerExceptionHandler(this, 3);
        this.running = new AtomicBoolean(false);
        this.uiHandler = accountsUiHandler;
        this.context = androidContext;
        // Named and given the lowest priority, so the scheduler favours other threads over this
        // one's network work.
        super.setName("GoogleSpreadsheet");
        super.setPriority(Thread.MIN_PRIORITY);
        this.running.set(true);

        try {
            loadPreferences();
            // Clearing credential makes setCredential(null) go through initCredential, which
            // builds a credential only when the field is null.
            this.credential = null;

            setCredential(null);
            // Thread.setDefaultUncaughtExceptionHandler is process-wide: it applies to every
            // thread without its own handler, not only this one.
            Thread.setDefaultUncaughtExceptionHandler(this.exceptionHandler);

            this.rowQueue = new LinkedList();
            this.rowQueue.clear();

            this.connectivityManager = (ConnectivityManager)
                    androidContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // If the android_id lookup succeeds but the string lookup throws, deviceId is left as
            // the bare android_id without the prefix. If the first lookup throws, deviceId stays
            // empty.
            try {
                this.deviceId = Settings.Secure.getString(androidContext.getContentResolver(), "android_id");
                this.deviceId = androidContext.getString(R.string.device_id) + this.deviceId;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsLogger.postMessage("GoogleSheetsStartErr", e.getMessage(), "???", "-1", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
        }
    }

    /**
     * Appends one row to the stored or newly created spreadsheet and returns a status. The codes
     * are 1 on success, -2 with no id or no service, -3 if batchUpdate fails, -4 if building the
     * row fails and -5 for other failures. writer.lastError gets the matching text. Example: with
     * bCreateTable false, a stored id and a failing network call, the result is -3 and lastError
     * holds the exception message.
     */
    public static Integer writeRow(SheetsWriter writer, GoogleAccountCredential mCredential, Sheets mService, boolean bCreateTable) {
        // Fetches a token for the selected account up front. The value is discarded and auth
        // failures are only printed, so the requests below are still attempted.
        if (mCredential != null && mCredential.getSelectedAccountName() != null) {
            try {
                mCredential.getToken();
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
            }
        }

        int rval = 1;
        try {
            // Re-reads preferences so sId reflects the currently stored spreadsheet id.
            writer.loadPreferences();

            String sId = writer.spreadsheetId;
            Context context = writer.context;

            // A new spreadsheet is made when asked for or when no id is stored; its title is the
            // app name followed by System.currentTimeMillis(). With mService null this call throws
            // NullPointerException, which the outer catch turns into -5 rather than -2.
            if (bCreateTable || sId.isEmpty()) {
                Spreadsheet ss = null;
                try {
                    ss = mService.spreadsheets().create(new Spreadsheet()
                            .setProperties(new SpreadsheetProperties()
                                    .setTitle(context.getString(R.string.app_name) +
                                            String.valueOf(System.currentTimeMillis())
                                    )))
                            .execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed create only records its message and sId keeps its old value. If
                    // that value is empty, the check below replaces lastError with "Empty Sheets
                    // ID".
                    writer.lastError = e.getMessage();
                }
                // The new id is stored under pref_GoogleSpreadheetID; writer.spreadsheetId is not
                // assigned here.
                if (ss != null && ss.getSheets().size() > 0) {
                    sId = ss.getSpreadsheetId();
                    if (sId != "") {
                        AnalyticsLogger.putString(context, context.getString(R.string.pref_GoogleSpreadheetID), sId);
                    }
                }
            }
            if (sId.isEmpty() || mService == null) {
                writer.lastError = "Empty Sheets ID";
                return -2;
            }
            try {
                // The row has two cells: the date text and the prefixed device id. These are the
                // first two cells appendLogRow writes, without its data cell.
                String tickString = (new Date()).toString();
                String deviceData = "";
                String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                deviceData = context.getString(R.string.device_id) + deviceId;
                // AppendCells addresses the target tab by numeric sheetId; every writer in this
                // class uses 0.
                int sheetId = 0;

                // build a simple row with the timestamp and text
                ArrayList<RowData> rowData = new ArrayList<RowData>();
                ArrayList<CellData> cellData = new ArrayList<CellData>();
                CellData cell = null;
                cell = new CellData();
                cell.setUserEnteredValue(new ExtendedValue().setStringValue(tickString));
                // The timestamp is Date.toString() text entered as a string, and a DATE number
                // format is requested on the same cell.
                cell.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("DATE")));
                cellData.add(cell);

                cell = new CellData();
                cell.setUserEnteredValue(new ExtendedValue().setStringValue(deviceData));
                cellData.add(cell);

                rowData.add(new RowData().setValues(cellData));

                AppendCellsRequest appendCellsRequest = new AppendCellsRequest();
                appendCellsRequest.setSheetId(sheetId);
                appendCellsRequest.setRows(rowData);
                // The "*" field mask writes every CellData field, so both the value and the format
                // set above are applied.
                appendCellsRequest.setFields("*");

                // build single batch update
                ArrayList<Request> requests = new ArrayList<Request>();
                requests.add(new Request().setAppendCells(appendCellsRequest));
                BatchUpdateSpreadsheetRequest busr = new BatchUpdateSpreadsheetRequest();
                busr.setRequests(requests);

                final String finalSId = sId;
                BatchUpdateSpreadsheetResponse r = null;
                try {
                    // A single batchUpdate call carrying one AppendCells request; success resets
                    // lastError and returns 1.
                    r = mService.spreadsheets().batchUpdate(finalSId, busr).execute();
                    r.isEmpty();
                    rval = 1;
                    writer.lastError = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    writer.lastError = e.getMessage();
                    rval = -3;
                }
            } catch (Exception e) {
                // Failures outside the batchUpdate call, while building the row, give -4.
                writer.lastError = e.getMessage();
                rval = -4;
            }
        } catch (Exception e) {
            e.printStackTrace();
            writer.lastError = e.getMessage();
            rval = -5;
        }

        return rval;
    }

    /**
     * Wraps prepared rows in an AppendCells request on sheetId 0 with the "*" field mask; run puts
     * one of these per queued row into its batch. The request is returned even if a setter throws,
     * in whatever state it reached.
     */
    public static AppendCellsRequest buildAppendRequest(ArrayList<RowData> rowData) {
        AppendCellsRequest appendCellsRequest = new AppendCellsRequest();
        try {
            int sheetId = 0;
            appendCellsRequest.setSheetId(sheetId);
            appendCellsRequest.setRows(rowData);
            appendCellsRequest.setFields("*");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appendCellsRequest;
    }

    /** The Sheets service's address: the hidden setting pref_SheetsRootUrl, Google's by default. */
    public static String rootUrl(Context context) {
        // Read on each call, so a changed setting only affects services built afterwards by run or
        // readSheet.
        return AnalyticsLogger.getPreferences(context).getString(context.getString(R.string.pref_SheetsRootUrl), Sheets.DEFAULT_ROOT_URL);
    }

    /**
     * Only logs; a grant does not by itself select an account or start writing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List list) {
        Log.i("Google Sheets", "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List list) {
        Log.i("Google Sheets", "onPermissionsDenied");
    }

    /**
     * A null argument keeps the current credential, or lets initCredential build one from the
     * stored account name; otherwise the given credential is adopted. Afterwards it may fill in a
     * missing account name, runs checkCredentials, and recreates rowQueue and connectivityManager.
     */
    public void setCredential(GoogleAccountCredential pcredential) {
        try {

            loadPreferences();

            if (pcredential == null) {
                initCredential();
            } else {
                credential = pcredential;
            }
            GoogleAccountCredential mCredential = credential;
            Context context = this.context;

            // Fallback when initCredential left credential null: an OAuth2 credential with
            // exponential back-off but no account selected.
            if (mCredential == null) {

                credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
                if (credential.equals(null)) {
                    AnalyticsLogger.postMessage("GoogleSheetsStartErr", "-1", "1", "-1", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
                }
            }
            try {
                // Ensure that there are Google Play Services
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

                    boolean bContinue = true;
                    if (credential.equals(null)) {
                        bContinue = false;
                    }
                    if (bContinue) {
                        // The account name saved in preferences is applied only when no account is
                        // selected yet and GET_ACCOUNTS is granted.
                        if (credential.getSelectedAccountName() == null) {
                            if (EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS)) {
                                String name = AnalyticsLogger
                                        .getPreferences(context)
                                        .getString(context.getString(R.string.pref_GoogleAccountName), "");

                                if (name != null && name != "") {
                                    credential.setSelectedAccountName(name);
                                }
                            }
                        } else {
                            ByteBuffer sharedBuffer = AnalyticsLogger.buffer;
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                            boolean isConnected = activeNetwork != null &&
                                    activeNetwork.isConnected();

                            if (isConnected) {
                                activeNetwork.getType();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            // checkCredentials may post a ShowDlg message when Play Services is missing but the
            // user can resolve it.
            checkCredentials();

            Thread.setDefaultUncaughtExceptionHandler(this.exceptionHandler);

            // Replaces the queue with a new empty one, so calling setCredential while run is
            // active drops the rows queued so far.
            this.rowQueue = new LinkedList<>();
            this.rowQueue.clear();

            this.connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsLogger.postMessage("GoogleSheetsStartErr", e.getMessage(), "???", "-1", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
        }
    }

    /**
     * The interrupt ends run's polling loop, either through Thread.sleep's InterruptedException or
     * through the loop's interrupt check. The queue, service and credential are then set to null.
     */
    public void shutdown() {
        try {
            super.interrupt();
            this.rowQueue = null;
            this.sheetsService = null;
            this.credential = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one comma-separated string into a single row. The cells are the date text (DATE
     * format), the current time in milliseconds as a number, the bare android_id without the
     * device_id prefix, then one text cell per value. Example: "12,34" gives five cells ending in
     * "12" and "34". "1,,2," gives six, because split keeps the empty middle value and drops the
     * trailing one. Input made only of commas splits to nothing and yields an empty list, as does
     * null input, whose exception is caught.
     */
    public ArrayList<RowData> buildRow(String rdata) {
        ArrayList<CellData> cellData = new ArrayList<>();
        ArrayList<RowData> rowData = new ArrayList<>();

        try {

            CellData cell = null;
            long tickLong = System.currentTimeMillis();

            String[] registerValues = rdata.split(",");
            int regTotal = registerValues.length;

            if (regTotal > 0) {
                String tickString = (new Date()).toString();

                rowData.clear();
                cellData.clear();

                cell = new CellData();
                cell.setUserEnteredValue(new ExtendedValue().setStringValue(tickString));
                cell.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("DATE")));
                cellData.add(cell);

                cell = new CellData();
                cell.setUserEnteredValue(new ExtendedValue().setNumberValue((double) tickLong));
                cellData.add(cell);

                String deviceId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");

                cell = new CellData();
                cell.setUserEnteredValue(new ExtendedValue().setStringValue(deviceId));
                cellData.add(cell);

                cell = null;
                for (int i = 0; i < regTotal; i++) {
                    String val = registerValues[i].toString();
                    cell = new CellData();
                    cell.setUserEnteredValue(new ExtendedValue().setStringValue(val));
                    cellData.add(cell);
                }
                rowData.add(new RowData().setValues(cellData));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowData;
    }

    /**
     * Reads the use flag, the spreadsheet id and the create-on-start flag from the app's
     * preferences. The context lookup sits outside the try, so a null context throws to the
     * caller; the constructor and writeRow catch it.
     */
    public void loadPreferences() {
        Context context = this.context;
        SharedPreferences prefs = AnalyticsLogger.getPreferences(context.getApplicationContext());

        try {
            this.useSheets = prefs.getBoolean(context.getString(R.string.Pref_UseGoogleSheets), false);
            this.spreadsheetId = prefs.getString(context.getString(R.string.pref_GoogleSpreadheetID), context.getString(R.string.DefaultSpreadsheetID));
            this.createNewSheet = prefs.getBoolean(context.getString(R.string.pref_CreateNewSheetOnStart), false);
            String mPrefAccountName = prefs.getString(context.getString(R.string.pref_GoogleAccountName), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one row at once, outside the queue. The cells are the date text, deviceId and the
     * whole rdata string in a single cell, so rows sent here are three cells wide, while batch
     * rows from buildRow split rdata across columns. Nothing happens while sheetsService is null
     * or spreadsheetId is empty. The call blocks on the network, which Android does not allow on
     * the main thread.
     */
    public void appendLogRow(String rdata) {

        if (sheetsService != null) {
            if (this.spreadsheetId.isEmpty() == false) {
                try {
                    String tickString = (new Date()).toString();
                    int sheetId = 0;

                    // build a simple row with the timestamp and text
                    ArrayList<RowData> rowData = new ArrayList<RowData>();
                    ArrayList<CellData> cellData = new ArrayList<CellData>();
                    CellData cell = null;
                    cell = new CellData();
                    cell.setUserEnteredValue(new ExtendedValue().setStringValue(tickString));
                    cell.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType("DATE")));
                    cellData.add(cell);

                    cell = new CellData();
                    cell.setUserEnteredValue(new ExtendedValue().setStringValue(this.deviceId));
                    cellData.add(cell);

                    cell = new CellData();
                    cell.setUserEnteredValue(new ExtendedValue().setStringValue(rdata));
                    cellData.add(cell);

                    rowData.add(new RowData().setValues(cellData));

                    AppendCellsRequest appendCellsRequest = new AppendCellsRequest();
                    appendCellsRequest.setSheetId(sheetId);
                    appendCellsRequest.setRows(rowData);
                    appendCellsRequest.setFields("*");

                    ArrayList<Request> requests = new ArrayList<Request>();
                    requests.add(new Request().setAppendCells(appendCellsRequest));
                    BatchUpdateSpreadsheetRequest busr = new BatchUpdateSpreadsheetRequest();
                    busr.setRequests(requests);

                    BatchUpdateSpreadsheetResponse r = null;
                    try {
                        r = sheetsService.spreadsheets().batchUpdate(this.spreadsheetId, busr).execute();
                        r.isEmpty();
                    } catch (Exception e) {
                        // The row is lost; the user is told, as for the other sheet errors.
                        e.printStackTrace();
                        // The message carries the lost row's text as one of its arguments.
                        AnalyticsLogger.postMessage("ErrorWritingtoGoogleSheets", String.valueOf(e.getMessage()), "ErrorMessageUser", rdata, MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both overrides only delegate to Thread.
     */
    @Override
    public void interrupt() {
        super.interrupt();
    }

    @Override
    public boolean isInterrupted() {
        return super.isInterrupted();
    }

    /**
     * Builds a credential only when none exists, selecting the stored account name when it is
     * non-empty; an existing credential is kept unchanged. If building throws, credential stays
     * null.
     */
    public void initCredential() {
        Context context = this.context;
        if (this.credential == null) {
            try {
                SharedPreferences prefs = AnalyticsLogger.getPreferences(context);
                String name = prefs.getString(context.getString(R.string.pref_GoogleAccountName), "");

                credential = GoogleAccountCredential
                        .usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
                if (!name.isEmpty()) {
                    credential.setSelectedAccountName(name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (credential.equals(null)) {
                Log.d("mCredential", credential.toString());
            }
        }
    }

    /**
     * Reads the first tab of the given spreadsheet and returns its name followed by one line per
     * row of columns A and B. Example: a tab "Data" with two rows gives {"Name:Data", "1 [a, b]",
     * "2 [c, d]"}. Returns null for a null or empty id or a nameless first tab, and a one-element
     * array with the error text when a call fails.
     */
    public String[] readSheet(String sheetId) {
        String[] returnString = null;
        if (sheetId != null) {
            if (sheetId != "") {
                String sheetName = "";
                ValueRange sheetValue;
                int size;
                try {
                    NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
                    JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                    String PACKAGE_NAME = context.getPackageName();

                    // Builds the service lazily, with a trusted transport and the package name,
                    // when run has not built one; run's own build replaces it if run reaches that
                    // step later.
                    if (sheetsService == null) {
                        sheetsService = new com.google.api.services.sheets.v4.Sheets.Builder(HTTP_TRANSPORT, jsonFactory, credential).setApplicationName(PACKAGE_NAME)
                                .setRootUrl(rootUrl(context)).build();
                    }

                    Spreadsheet spreadsheet = sheetsService.spreadsheets().get(sheetId).execute();
                    if (spreadsheet.getSheets().size() > 0) {
                        sheetName = spreadsheet.getSheets().get(0).getProperties().getTitle();
                    }

                    if (sheetName.isEmpty()) {
                        return returnString;
                    }
                    // A1:B is an open-ended range: columns A and B from row 1 down to the last row
                    // with data.
                    String singleColumn = sheetName + "!A1:B";
                    sheetValue = sheetsService.spreadsheets().values().get(sheetId, singleColumn).execute();
                    // One slot for the name line plus one per returned row.
                    size = 1;
                    if (sheetValue.getValues() != null) {
                        size += sheetValue.getValues().size();
                    }
                } catch (GoogleJsonResponseException e) {
                    e.getDetails();
                    returnString = new String[1];
                    returnString[0] = e.getMessage();
                    return returnString;
                } catch (IOException e) {
                    returnString = new String[1];
                    returnString[0] = "Failed1..." + e.getLocalizedMessage();
                    return returnString;
                } catch (Exception e) {
                    returnString = new String[1];
                    returnString[0] = "Failed2..." + e.getLocalizedMessage();
                    return returnString;
                }

                try {
                    returnString = new String[size];

                    returnString[0] = "Name:" + sheetName;
                    int nPos = 1;
                    // When the range is empty, getValues() is null and this loop throws. The catch
                    // then leaves an array holding only the name line.
                    for (Object alString : sheetValue.getValues()) {
                        returnString[nPos] = nPos + " " + alString.toString();
                        nPos++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return returnString;
    }

    /**
     * Posts a ShowDlg message when Google Play Services is missing but the user can resolve it,
     * then returns. Otherwise it checks, in order, a stored account name, a selected account, a
     * non-empty scope, GET_ACCOUNTS and an active connection, returning at the first that fails.
     * It stores nothing.
     */
    public void checkCredentials() {
        Context context = this.context;

        try {
            SharedPreferences prefs = AnalyticsLogger.getPreferences(context);
            String name = prefs.getString(context.getString(R.string.pref_GoogleAccountName), "");

            boolean b = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            if (b == false) {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                int statusCode = apiAvailability.isGooglePlayServicesAvailable(context);
                if (apiAvailability.isUserResolvableError(statusCode)) {
                    AnalyticsLogger.postMessage("ShowDlg", "Request cancelled.", "", "", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
                }
                return;
            }
            if (credential != null) {
                if (name.isEmpty()) {
                    return;
                }
                if (credential.getSelectedAccountName() == null) {
                    return;
                }
                if (credential.getScope().isEmpty() == false) {

                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS)) {
                        return;
                    }

                    ConnectivityManager cm =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();

                    if (!isConnected) {
                        return;
                    }

                    activeNetwork.getType();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the grant results to EasyPermissions, which reports them through onPermissionsGranted
     * or onPermissionsDenied on this object.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Everything here runs on this thread, where getToken and every Sheets call may block on the
     * network. Thread.run with no Runnable does nothing, so the super call has no effect on what
     * follows.
     */
    @Override
    public void run() {
        Context context = this.context;
        super.run();
        this.running.set(true);
        try {
            String token;

            try {
                // With no credential, checkCredentials only checks Play Services;
                // setCredential(null) then builds the credential from the stored account name.
                if (this.credential == null) {
                    checkCredentials();
                }

                GoogleAccountCredential mCredential = this.credential;
                if (mCredential == null) {
                    this.setCredential(mCredential);
                }

                // getToken blocks while it obtains an OAuth token for the selected account. Any
                // failure leaves token as the literal "", which the check below treats as no
                // token, so run posts the error instead of writing.
                token = this.credential.getToken();
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
                token = "";
            } catch (Exception e) {
                e.printStackTrace();
                token = "";
            }

            String s = this.spreadsheetId;
            // The network state is read before the loop and read again on each pass.
            NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
            if (this.useSheets && token != "") {
                // Uses a plain NetHttpTransport, unlike readSheet's trusted transport; this
                // service replaces any one readSheet built.
                NetHttpTransport HTTP_TRANSPORT = new NetHttpTransport();
                JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                this.sheetsService = (new com.google.api.services.sheets.v4.Sheets.Builder(HTTP_TRANSPORT, jsonFactory, this.credential))
                        .setApplicationName("Modbus Monitor Google Sheets Interface")
                        .setRootUrl(rootUrl(context))
                        .build();

                // A new spreadsheet, with a fixed title prefix plus System.currentTimeMillis(), is
                // made when createNewSheet is set or no id is stored. Its id goes into both
                // spreadsheetId and preferences. If creation fails, s keeps its old value and the
                // loop still runs with it.
                if (this.createNewSheet || s.isEmpty()) {
                    Spreadsheet ss = null;
                    try {
                        ss = sheetsService.spreadsheets().create(new Spreadsheet()
                                        .setProperties(new SpreadsheetProperties()
                                                .setTitle("Modbus Monitor" +
                                                        String.valueOf(System.currentTimeMillis())
                                                )))
                                .execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ss != null && ss.getSheets().size() > 0) {
                        s = ss.getSpreadsheetId();
                        this.spreadsheetId = s;
                        if (s != "") {
                            AnalyticsLogger.putString(context, context.getString(R.string.pref_GoogleSpreadheetID), s);
                        }
                    }
                }

                // Stays 0 while batches succeed. It is set to 1 after the first batch IOException
                // and never reset, so from then on every row goes out singly through appendLogRow.
                int bFailed = 0;
                // poll the queue every 3 s; an interrupt while sleeping ends the loop
                try {
                    while (Thread.currentThread().isInterrupted() == false) {
                        activeNetwork = this.connectivityManager.getActiveNetworkInfo();
                        // While offline, rows simply stay queued until a connected network
                        // appears.
                        if (rowQueue.isEmpty() || activeNetwork == null || !activeNetwork.isConnected()) {
                            Thread.sleep(3000L);
                            continue;
                        }
                        String row = "";
                        ArrayList<String> drained = new ArrayList<String>();
                        try {
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                if (bFailed != 0) {
                                    // Single mode: each row is removed and sent by its own
                                    // request. appendLogRow catches its own errors, so a failing
                                    // row is reported through its message and not requeued.
                                    while (rowQueue.isEmpty() == false) {
                                        row = (String) rowQueue.remove();
                                        appendLogRow(row);
                                    }
                                } else {
                                    // Batch mode: every queued row becomes one AppendCells
                                    // request, and all of them go out in one batchUpdate. Three
                                    // queued rows mean one HTTP call carrying three requests, each
                                    // appending a row to sheetId 0.
                                    ArrayList<Request> requests = new ArrayList<Request>();
                                    while (rowQueue.isEmpty() == false) {
                                        row = (String) rowQueue.remove();
                                        drained.add(row);
                                        requests.add(new Request().setAppendCells(buildAppendRequest(this.buildRow(row))));
                                    }
                                    BatchUpdateSpreadsheetRequest busr = new BatchUpdateSpreadsheetRequest();
                                    busr.setRequests(requests);

                                    BatchUpdateSpreadsheetResponse r;
                                    r = sheetsService.spreadsheets().batchUpdate(s, busr).execute();
                                }
                            }
                        } catch (IOException e) {
                            e.getMessage();

                            try {
                                // drained holds every row taken from the queue for the batch, so
                                // each is sent again singly. appendLogRow writes to
                                // this.spreadsheetId, which run sets to any id it creates.
                                for (String d : drained) {
                                    appendLogRow(d);
                                }
                                // Switches to single mode for the rest of this thread's life.
                                bFailed = 1;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        } catch (Exception e) {
                            // Non-IO failures are only printed and the loop continues; rows in
                            // drained are not resent on this path.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown outside the inner try also ends the loop here, such as
                    // one caused by a rowQueue that shutdown set to null.
                    e.printStackTrace();
                }
            } else {
                // Reached when useSheets is false or no token was obtained. The thread then ends
                // without polling, so this instance never sends the queued rows.
                AnalyticsLogger.postMessage("ErrorWritingtoGoogleSheets", "118", "ErrorMessageUser", "Check Google Sheet Name or Account Settings ", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsLogger.postMessage("ErrorWritingtoGoogleSheets", "119", "Check Google Sheet Name or Account Settings ", "133", MessageType.MSG_GOOGLE_SHEETS_ERROR, this.uiHandler);
        }
        // Reached on every exit, since the outer catch takes any exception; running turns false
        // only here.
        Log.d("Thread", "Stopped");
        this.running.set(false);
    }

    /**
     * Only delegates; as with any Thread, a second call throws IllegalThreadStateException.
     */
    @Override
    public synchronized void start() {
        super.start();
    }
}
