/*
 * Keeps one set of fields for two unrelated jobs, chosen by the constructor: appending lines to a
 * CSV file in the app's storage directory, or driving a list of ViewPropertyAnimatorCompat
 * animators with a shared delay, interpolator and listener. For logging, open builds the file
 * name, creates the BufferedWriter and resets lastCheck; writeLine appends and flushes, reopening
 * the file when the writer is gone; close2 ends and drops the writer. For animation,
 * startAnimations configures and starts each animator with a ChainListener that reports when all
 * have ended, and cancelAnimations stops them. parseSettings is a static helper that fills a
 * RegisterDevice from an array of text entries.
 */
package app.csvlog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import codes.ErrorCodes;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

/**
 * Writes lines to a CSV log file; the same fields also serve a set of view animators
 * when created with a mode other than 1.
 */
public final class CsvLogWriter {
    // file name when logging, list of ViewPropertyAnimatorCompat animators otherwise
    public Serializable entries;
    // BufferedWriter when logging, ViewPropertyAnimatorListener otherwise
    public Object writer;
    // File when logging, Interpolator otherwise
    public Object file;
    /**
     * In the animation role this is true between startAnimations and either cancelAnimations or
     * the ChainListener seeing the last end. The Context constructor stores its onOff flag here.
     */
    public boolean running;
    // Context when logging, ChainListener otherwise
    public Object context;
    // time of the last check when logging, animation time value otherwise
    public long lastCheck;

    /**
     * Any mode other than 1 sets up the animation role: a lastCheck of -1 means no start delay,
     * and the ChainListener is bound to this object so it can reach entries, writer and running.
     * Mode 1 leaves context null, so a later open creates no file.
     */
    public CsvLogWriter(int mode) {
        if (mode != 1) {
            lastCheck = -1;
            context = new ChainListener(this);
            entries = new ArrayList<>();
            return;
        }
        entries = "";
        file = null;
        running = false;
        context = null;
        lastCheck = 0;
    }

    /**
     * Logging role: open("") runs at once and creates a timestamped file in the storage directory,
     * if that directory exists.
     */
    public CsvLogWriter(Context context, Boolean onOff) {
        entries = "";
        running = onOff;
        this.context = context;
        open("");
    }

    /**
     * Walks defSettings in order, maps each position to a field of pfe and sets that field from
     * the entry, using a default when the entry is empty. With trueV2 false the position is the
     * field number itself; with trueV2 true only the first eight positions are remapped, and later
     * ones become 100 and are ignored. A NumberFormatException skips only that entry, while any
     * other exception leaves the method. The return value is the loop counter, which equals
     * defSettings.length when the loop finishes.
     */
    public static int parseSettings(RegisterDevice pfe, String[] defSettings, boolean trueV2) {
        int cnt = 0;
        while (true) {
            if (cnt >= defSettings.length) break;
            String eleMe = defSettings[cnt].toString();

            try {
                int cur = cnt;
                // In the compact layout, positions 0 to 7 become fields 0, 1, 12, 8, 9, 5, 6 and
                // 7. For example, entry 2 sets unitId and entry 3 sets scale. Position 7 also
                // passes the entry to setName before it sets statusWord.
                if (trueV2) {
                    switch (cnt) {
                        case 0:
                            cur = 0;
                            break;
                        case 1:
                            cur = 1;
                            break;
                        case 2:
                            cur = 12;
                            break;
                        case 3:
                            cur = 8;
                            break;
                        case 4:
                            cur = 9;
                            break;
                        case 5:
                            cur = 5;
                            break;
                        case 6:
                            cur = 6;
                            break;
                        case 7:
                            pfe.setName(eleMe, true);
                            cur = 7;
                            break;
                        default:
                            cur = 100;
                    }
                }
                // Field 16 sets port, and an empty entry leaves port as it was. cnt is advanced
                // here because continue skips the increment at the bottom of the loop.
                if (cur == 16) {
                    if (AnalyticsLogger.isNotEmpty(eleMe)) {
                        pfe.port = Integer.valueOf(eleMe);
                    }
                    cnt++;
                    continue;
                }
                switch (cur) {
                    case 0:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.deviceName = eleMe;
                            break;
                        }
                        pfe.deviceName = "";
                        break;
                    case 1:
                        if (trueV2) {
                            if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                // Only the compact layout locks pfe, and only for a non-empty base
                                // address; an empty entry gives 0 without locking.
                                pfe.baseAddress = Integer.valueOf(eleMe);
                                pfe.setLocked(true);
                                break;
                            }
                            pfe.baseAddress = Integer.valueOf(0);
                            break;
                        } else if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.baseAddress = Integer.valueOf(eleMe);
                            break;
                        } else {
                            pfe.baseAddress = Integer.valueOf(0);
                            break;
                        }
                    case 2:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.channel = Integer.valueOf(eleMe);
                            break;
                        }
                        pfe.channel = Integer.valueOf(0);
                        break;
                    case 3:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.length = Integer.valueOf(eleMe);
                            break;
                        }
                        pfe.length = 1;
                        break;
                    case 4:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            // A non-numeric flags entry becomes 0 instead of reaching
                            // Integer.valueOf and throwing.
                            if (AnalyticsLogger.isNumeric(eleMe)) {
                                pfe.flags = Integer.valueOf(eleMe);
                                break;
                            }
                            pfe.flags = Integer.valueOf(0);
                            break;
                        }
                        pfe.flags = Integer.valueOf(0);
                        break;
                    case 5:
                        if (trueV2) {
                            if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                // Names are matched without regard to case, so "bit" and "BIT"
                                // both give 4. An unknown name keeps 2, the same code as UINT16,
                                // as does an empty entry, and clampLength runs in both cases.
                                int dt = 2;
                                if ("BIT".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 4;
                                } else if ("INT16".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 1;
                                } else if ("UINT16".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 2;
                                } else if ("INT32".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 5;
                                } else if ("UINT32".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 11;
                                } else if ("FLOAT32".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 6;
                                } else if ("INT64".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 12;
                                } else if ("UINT64".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 13;
                                } else if ("DOUBLE64".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 7;
                                } else if ("HEX".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 3;
                                } else if ("STRING".toLowerCase().equals(eleMe.toLowerCase())) {
                                    dt = 8;
                                }
                                pfe.dataType = dt;
                                pfe.clampLength();
                                break;
                            }
                            pfe.dataType = 2;
                            pfe.clampLength();
                            break;
                        } else if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            // The numbered layout passes the numeric code straight to setDataType,
                            // and an empty entry gives 0.
                            pfe.setDataType(Integer.valueOf(eleMe));
                            break;
                        } else {
                            pfe.setDataType(0);
                            break;
                        }
                    case 6:
                        if (trueV2) {
                            // Unknown order names fall back to 1 (ABCD_BE), and the value goes
                            // through ErrorCodes.ordinal. An empty entry leaves the byte order as
                            // it was, whereas the other layout sets 0.
                            if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                int bo = 1;
                                if ("ABCD_BE".toLowerCase().equals(eleMe.toLowerCase())) {
                                    bo = 1;
                                } else if ("DCBA_LE".toLowerCase().equals(eleMe.toLowerCase())) {
                                    bo = 3;
                                } else if ("BADC_BEBS".toLowerCase().equals(eleMe.toLowerCase())) {
                                    bo = 2;
                                } else if ("CDAB_LEBS".toLowerCase().equals(eleMe.toLowerCase())) {
                                    bo = 4;
                                }
                                pfe.setByteOrder(ErrorCodes.ordinal(bo));
                                break;
                            }
                            break;
                        } else if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.setByteOrder(Integer.valueOf(eleMe));
                            break;
                        } else {
                            pfe.setByteOrder(0);
                            break;
                        }
                    case 7:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.statusWord = Integer.valueOf(eleMe);
                            break;
                        }
                        pfe.statusWord = Integer.valueOf(0);
                        break;
                    case 8:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.scale = Float.valueOf(eleMe);
                            break;
                        }
                        pfe.scale = Float.valueOf(1.0f);
                        break;
                    case 9:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.offset = Float.valueOf(eleMe);
                            break;
                        }
                        pfe.offset = Float.valueOf(0.0f);
                        break;
                    case 10:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.sensitivity = Float.valueOf(eleMe);
                            break;
                        }
                        // An empty sensitivity entry defaults to the largest float.
                        pfe.sensitivity = Float.valueOf(Float.MAX_VALUE);
                        break;
                    case 11:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.zero = Float.valueOf(eleMe);
                            break;
                        }
                        // Float.MIN_VALUE is the smallest positive float, not the most negative
                        // one, so an empty entry gives a tiny positive value.
                        pfe.zero = Float.valueOf(Float.MIN_VALUE);
                        break;
                    case 12:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.unitId = Integer.valueOf(eleMe);
                            break;
                        }
                        pfe.unitId = 1;
                        break;
                    case 13:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.setState(Integer.valueOf(eleMe));
                            break;
                        }
                        pfe.setState(0);
                        break;
                    case 14:
                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                            pfe.setHost(eleMe);
                            break;
                        }
                        // An empty host entry leaves the host as it was.
                        break;
                    default:
                        switch (cur) {
                            case 21:
                                if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                    pfe.label = eleMe;
                                    break;
                                }
                                pfe.label = "";
                                break;
                            case 22:
                                if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                    pfe.setTextValue(eleMe);
                                    break;
                                }
                                pfe.setTextValue("");
                                break;
                            case 23:
                                if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                    pfe.options = eleMe;
                                    break;
                                }
                                pfe.options = "";
                                break;
                            default:
                                switch (cur) {
                                    case 28:
                                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                            // This case is reached only with trueV2 false, so cur
                                            // equals cnt and defSettings[cur] is this entry. The
                                            // text is parsed and turned back into a string, so
                                            // "007" is stored as "7". A non-numeric entry throws a
                                            // NumberFormatException, caught at the bottom, and
                                            // leaves slotE as it was.
                                            pfe.slotE = String.valueOf(Integer.valueOf(defSettings[cur].toString()));
                                            break;
                                        }
                                        pfe.slotE = String.valueOf(0);
                                        break;
                                    case 29:
                                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                            pfe.slotF = String.valueOf(Integer.valueOf(defSettings[cur].toString()));
                                            break;
                                        }
                                        pfe.slotF = String.valueOf(0);
                                        break;
                                    case 30:
                                        // The current slotG is first rewritten through
                                        // AnalyticsLogger.setPackedField, or set to "0" if it is not a
                                        // number. The entry replaces it only when it is numeric.
                                        try {
                                            pfe.slotG = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(pfe.slotG).intValue(), (byte) 0, 0));
                                        } catch (Exception e) {
                                            pfe.slotG = String.valueOf(0);
                                        }
                                        try {
                                            if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                                if (AnalyticsLogger.isNumeric(eleMe)) {
                                                    pfe.slotG = eleMe;
                                                    break;
                                                }
                                                break;
                                            }
                                            break;
                                        } catch (NumberFormatException e1) {
                                            e1.printStackTrace();
                                            break;
                                        }
                                    case 31:
                                        // 9600 is set first, so it stays when the entry is empty
                                        // or fails to parse.
                                        pfe.setBaudRate(Integer.valueOf(9600));
                                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                            pfe.setBaudRate(Integer.valueOf(defSettings[cur].toString()));
                                            break;
                                        }
                                        break;
                                    case 32:
                                        // Index 0 is applied first, so it stays when the entry is
                                        // empty or fails to parse.
                                        pfe.applyConnectionIndex(0);
                                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                            pfe.applyConnectionIndex(Integer.valueOf(defSettings[cur].toString()));
                                            break;
                                        }
                                        break;
                                    case 33:
                                        // The default text is set first, and any non-empty entry
                                        // replaces it without a numeric check.
                                        pfe.settings = "134217984";
                                        if (AnalyticsLogger.isNotEmpty(eleMe)) {
                                            pfe.settings = eleMe;
                                            break;
                                        }
                                        break;
                                }
                        }
                }
            } catch (NumberFormatException e2) {
                // Only this entry is lost; the loop goes on with the next one.
                e2.printStackTrace();
            }
            cnt++;
        }
        return cnt;
    }

    // creates and writes line to file.
    // returns with name of file;
    public final String writeLine(final String line, long interval) {
        // The result stays "" unless the line actually reaches the file.
        final String[] result = {""};
        // With a positive interval, once more than interval milliseconds have passed since
        // lastCheck (set here or by open), the check time is reset and an empty file name triggers
        // a new timestamped file. An interval of 0 or less skips this step.
        if ((interval > 0) && (System.currentTimeMillis() - lastCheck > interval)) {
            lastCheck = System.currentTimeMillis();
            if (((File) file).getName().isEmpty()) {
                open("");
            }
            Log.d("CSVFileCreated 2=", "");
        }

        try {
            BufferedWriter writer = (BufferedWriter) this.writer;
            // With no open writer, the file is reopened from the stored name, with .csv stripped
            // first because open appends it again, e.g. "log_x.csv" becomes "log_x" and then
            // "log_x.csv". The line passed on this call is not written, and "" is returned.
            if (writer == null) {
                String name = (String) entries;
                open(name.endsWith(".csv") ? name.substring(0, name.length() - 4) : name);
            } else {
                // Each line is flushed at once, so it is on disk before the next call.
                writer.append(line);
                ((BufferedWriter) this.writer).newLine();
                ((BufferedWriter) this.writer).flush();
                result[0] = ((File) file).getName();
            }
        } catch (IOException e) {
            // close2 clears writer, so the next writeLine reopens the file.
            Log.e("FWException IO", String.valueOf(e.getCause()));
            try {
                close2();
            } catch (Exception e2) {
                Log.e("FWException Close", String.valueOf(e.getCause()));
            }
        } catch (Exception finalE1) {
            Log.e("FileWriter Exception2", String.valueOf(finalE1.getCause()));
        }
        return result[0];
    }

    /**
     * Ends the file with a newline before closing. writer is cleared even when writing or closing
     * fails, so a later writeLine opens a file again.
     */
    public final void close2() {
        try {
            if (writer != null) {
                BufferedWriter w = (BufferedWriter) writer;
                try {
                    w.newLine();
                    w.flush();
                } finally {
                    writer = null;
                    w.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    public final void open(String filename) {
        try {
            // Resetting lastCheck makes the interval in writeLine count from the moment the file
            // was opened.
            lastCheck = System.currentTimeMillis();
            // An empty name gets a timestamped default, and "Log.csv" remains if formatting the
            // date throws.
            if (filename == "") {
                filename = "Log.csv";
                try {
                    filename = "Log_" + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date()).toLowerCase(Locale.US) + ".csv";
                    // Lowercasing the whole name turns the prefix into "log_", so the result is
                    // "log_" followed by fourteen digits and ".csv".
                    filename = filename.toLowerCase(Locale.US);
                } catch (Exception ignored) {
                }
                if (filename != null && filename != "") {
                    this.entries = filename;
                }
            } else {
                // A given name always gets ".csv" appended, so callers pass it without the
                // extension.
                filename += ".csv";
                this.entries = filename;
            }
            // Any writer still open is closed before a new one replaces it.
            if (writer != null) {
                try {
                    ((BufferedWriter) writer).close();
                    writer = null;
                } catch (IOException ignored) {
                }
            }
            // Without a Context, as after the mode 1 constructor, no file or writer is created and
            // writer stays null.
            if (((String) this.entries != null) && ((String) this.entries != "") && ((Context) context != null)) {
                File dirx = AnalyticsLogger.getStorageDir((Context) context, 3);
                // If the storage directory does not exist, writer stays null and writeLine will
                // try to open the file again.
                if (dirx.exists()) {
                    file = new File(dirx, (String) entries);
                    try {
                        // FileWriter opens in append mode, so an existing file with the same name
                        // is extended rather than truncated.
                        writer = new BufferedWriter(new FileWriter((File) file, true));
                        if (!((File) file).exists()) {
                            ((File) file).createNewFile();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a run is in progress. After every animator is cancelled, running is
     * cleared so that startAnimations can run again.
     */
    public final void cancelAnimations() {
        if (!this.running) {
            return;
        }
        for (ViewPropertyAnimatorCompat animator : (ArrayList<ViewPropertyAnimatorCompat>) this.entries) {
            animator.cancel();
        }
        this.running = false;
    }

    public final void startAnimations() {
        if (this.running) {
            return;
        }
        // Every animator gets the same settings: lastCheck as its start delay when it is 0 or more
        // (the animation constructor sets -1, meaning no delay), and the interpolator held in file
        // when one is set.
        for (ViewPropertyAnimatorCompat animator : (ArrayList<ViewPropertyAnimatorCompat>) this.entries) {
            long startDelay = this.lastCheck;
            if (startDelay >= 0) {
                animator.setStartDelay(startDelay);
            }
            Interpolator interpolator = (Interpolator) this.file;
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // The ChainListener is attached only when a listener is set. Without it, running
            // is never cleared by animation ends, only by cancelAnimations.
            if ((ViewPropertyAnimatorListener) this.writer != null) {
                animator.setListener((ViewPropertyAnimatorListenerAdapter) this.context);
            }
            animator.start();
        }
        // Set only after all animators have started; a second call before the run ends or is
        // cancelled returns at once.
        this.running = true;
    }
}
