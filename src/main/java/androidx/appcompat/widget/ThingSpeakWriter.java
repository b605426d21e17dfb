package androidx.appcompat.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.Syrotor.Hubble.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.modbus2.AnalyticsLogger;
import records.RecordRow;

/**
 * The ThingSpeak writer: a thread started at once that sends each RecordRow queued in queue as one
 * channel update (fields 1 to 8) with the write API key. running is true while it takes rows;
 * queueSampleOrFinish(true) ends it once the queue is sent, queueSampleOrFinish(false) queues one
 * row of sample data.
 */
public final class ThingSpeakWriter implements Runnable {
    public final Handler handler;
    public final Context context;
    public final String apiKey;
    public final BlockingQueue queue = new LinkedBlockingQueue<RecordRow>(16);
    public final AtomicBoolean running = new AtomicBoolean(true);

    public ThingSpeakWriter(Handler handler, Context context, String apiKey) {
        this.handler = handler;
        this.context = context;
        // An empty key means the one saved in the settings.
        this.apiKey = apiKey.isEmpty() ? AnalyticsLogger.getPreferences(context)
                .getString(context.getString(R.string.pref_ThingSpeakWriteKey), "") : apiKey;
        new Thread(this, "ThingSpeak").start();
    }

    public final void queueSampleOrFinish(boolean finish) {
        if (finish) {
            running.set(false);
            return;
        }
        RecordRow sample = new RecordRow();
        sample.put(String.valueOf((int) (Math.random() * 101)), 1);
        queue.offer(sample);
    }

    @Override
    public final void run() {
        while (running.get() || !queue.isEmpty()) {
            try {
                RecordRow row = (RecordRow) queue.poll(1, TimeUnit.SECONDS);
                if (row != null) {
                    send(row);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                Log.e("ThingSpeak", String.valueOf(ex.getMessage()));
            }
        }
    }

    /**
     * The update's address for values field1, field2, ... (up to 8, a null one left out) on the
     * ThingSpeak service of the hidden setting pref_ThingSpeakUrl (by default ThingSpeak's own).
     */
    public final String updateUrl(String[] values) throws Exception {
        StringBuilder url = new StringBuilder(AnalyticsLogger.getPreferences(context).getString(
                context.getString(R.string.pref_ThingSpeakUrl), context.getString(R.string.DefaultThingSpeakUrl)))
                .append("/update?api_key=").append(URLEncoder.encode(apiKey, "UTF-8"));
        for (int i = 0; i < values.length && i < 8; i++) {
            if (values[i] != null) {
                url.append("&field").append(i + 1).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
            }
        }
        return url.toString();
    }

    private void send(RecordRow row) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl(row.fields)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            Log.i("ThingSpeak", "update " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }
}
