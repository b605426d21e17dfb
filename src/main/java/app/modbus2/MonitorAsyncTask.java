/*
 * Runs monitor background work in one of two modes fixed at construction. Mode 0 calls the
 * monitor's canDeleteAll off the UI thread, announcing the export count before and clearing the
 * exporting flag after. Any other mode refreshes the spreadsheet id from preferences and reads
 * that sheet into rows while sheetsBusy is held true. It then puts the rows, or a single error
 * row, into the list adapter and clears sheetsBusy. User messages go through the monitor's
 * showMessage from the UI-thread callbacks.
 */
package app.modbus2;

import android.os.AsyncTask;

import app.sheets.LogListAdapter;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

public final  class MonitorAsyncTask extends AsyncTask {

    public int mode;
    public final ModbusMonitor monitor;

    public MonitorAsyncTask(ModbusMonitor monitor) {
        this(monitor,0);

    }

    public MonitorAsyncTask(ModbusMonitor monitor,int mode) {
        this.mode =mode;
        this.monitor = monitor;
    }

    /**
     * The second argument is ignored, and this form always selects the sheet-reading mode 1.
     */
    public MonitorAsyncTask(ModbusMonitor monitor,Object unused) {
        this(monitor,1);
    }


    private void cancelled() {
        monitor.showMessage("Cancelled...", false);
    }

    @Override
    public final void onPreExecute()
    {
        switch(mode) {
            case 0:
                monitor.showMessage("Downloading " + monitor.exportCount + "  Events", false);
                super.onPreExecute();
                break;
            default:
                super.onPreExecute();
                break;
        }


    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // In mode 0, progress updates stop here and never reach the base class.
        if(mode == 0){
            Long[] progress = (Long[])values;
            return;
        }
        super.onProgressUpdate(values);
    }


    @Override
    public final void onPostExecute(Object o)
    {
        switch(mode){
            case 0:
                Long result = (Long)o;
                monitor.showMessage("Download Completed", false);
                // The next export may start.
                monitor.exporting = false;
                break;
            default:
                String[] rows = (String[]) o;
                if(this.monitor.listView != null) {
                    LogListAdapter panelListAdapter = (LogListAdapter) this.monitor.listView.getAdapter();
                    // The whole item array is replaced, and the invalidate call makes the list
                    // redraw from it.
                    if (rows == null)
                        panelListAdapter.items = new String[]{"Error..."};
                    else
                        panelListAdapter.items = rows;
                    panelListAdapter.notifyDataSetInvalidated();
                }
                // Cleared after the adapter update, pairing with the set at the start of
                // doInBackground.
                monitor.sheetsBusy.set(false);
                break;
        }
    }

    @Override
    public final void onCancelled()
    {
        switch(mode){
            case 0:
                super.onCancelled();
                this.cancelled();
                break;
            default:
                super.onCancelled();
                break;
        }
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        switch (this.mode){
            case 0:
                Integer[] nums   = (Integer[]) objects;
                try {
                    // Exceptions are logged and the result is still 0L, so onPostExecute reports
                    // the download as completed either way.
                    monitor.canDeleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0L;
            case 1:
            default:
                // Case 1 and any other mode share this sheet-reading branch.
                String[] times = (String[]) objects;
                monitor.sheetsBusy.set(true);
                try {
                    // Any failure in the read yields null, which onPostExecute shows as the error
                    // row.
                    // The id saved last: a sheet made or an id set in the dialog after the
                    // monitor read its settings.
                    monitor.spreadsheetId = AnalyticsLogger.getPreferences(monitor).getString(
                            monitor.getString(R.string.pref_GoogleSpreadheetID), monitor.spreadsheetId);
                    return monitor.sheetsService.readSheet(monitor.spreadsheetId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

        }

    }

}
