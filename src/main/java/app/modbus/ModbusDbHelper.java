/*
 * Creates and versions the local SQLite database that holds a single table of register map rows.
 * When an older database is found on disk, that table is dropped and built anew, so its stored
 * rows do not survive a version change.
 */
package app.modbus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class ModbusDbHelper extends SQLiteOpenHelper {

    public final static String TAG = ModbusDbHelper.class.toString();

    public ModbusDbHelper(Context context) {
        // The database is named "ModbusData", with the default cursor factory and version 4.
        // Raising this number is what makes existing installs run onUpgrade.
        super(context, "ModbusData", null, 4);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        String sql_string_modbus_map = "CREATE TABLE ModbusMapTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,ListItemNum INTEGER,RegisterName TEXT,RegisterAddr INTEGER,RegCount INTEGER,OneBased INTEGER,DataType INTEGER,Swap INTEGER,Function INTEGER,Display INTEGER,Gain INTEGER,Offset INTEGER,Min INTEGER,Max INTEGER,SlaveID INTEGER,Protocol INTEGER,IPAddress TEXT,MPI TEXT,PORT TEXT,RACK TEXT,SLOT TEXT,LowThresHold INTEGER,HiThresHold INTEGER,UnitText TEXT,StateValue INTEGER,StateText TEXT,Misc1 TEXT,Misc2 TEXT,Misc3 TEXT,Misc4 TEXT,Misc5 TEXT,Misc6 TEXT,Misc7 TEXT,Misc8 TEXT,Misc9 TEXT,Misc10 TEXT,Misc11 TEXT,Misc12 TEXT);";

        try {
            db.execSQL(sql_string_modbus_map);
            Log.d(TAG, "OnCreate-Start: " + sql_string_modbus_map);
            Log.d(TAG, "OnCreate-Path:" + db.getPath());
        } catch (Exception e) {
            Log.e("DBHelper-OnCreate", "database not found");
            // The error is rethrown after logging, so SQLiteOpenHelper does not record the
            // database as created at this version.
            throw e;
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // If the drop fails, the error is only logged and onCreate still runs; if the table
            // still exists, its CREATE TABLE then fails and the exception is rethrown from there.
            db.execSQL("DROP TABLE ModbusMapTable");
            Log.d(TAG, "onUpdate dropped table >DROP TABLE ModbusMapTable");
        } catch (Exception e) {
            Log.e("DBHelper-onUpgrade", "database not found");
        }
        onCreate(db);

    }
}
