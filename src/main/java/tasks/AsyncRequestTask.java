package tasks;

import android.os.AsyncTask;

import androidx.appcompat.widget.ThingSpeakWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

/**
 * Writes one ThingSpeak update in the background: the values become field1, field2, ... of the
 * writer's channel (write key apiKey). ThingSpeak answers the new entry's number, 0 when it
 * refused the update; the answer goes to the writer's handler as MSG_THINGSPEAK_SAMPLE.
 */
public final class AsyncRequestTask extends AsyncTask<String, Void, String> {
    public final ThingSpeakWriter writer;

    public AsyncRequestTask(ThingSpeakWriter writer) {
        this.writer = writer;
    }

    @Override
    protected final String doInBackground(String... values) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(writer.updateUrl(values)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String answer = reader.readLine();
            reader.close();
            return answer == null ? "0" : answer.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(String entry) {
        AnalyticsLogger.postMessage("ThingSpeak", entry, "", "", MessageType.MSG_THINGSPEAK_SAMPLE, writer.handler);
    }
}
