/*
 * Checks two things. CsvLogWriter writes a line to a new file, named log_ plus a 14-digit
 * timestamp, in storage directory 3. parseSettings fills a point from an eight-field row and turns
 * the type and byte-order names into their numeric codes.
 */
package app.csvlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CsvLogWriterTest {

    @Test
    public void logsLinesToATimestampedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CsvLogWriter log = new CsvLogWriter(context, true);
        String name = log.writeLine("1,2.5", 0);
        log.close2();
        assertTrue(name, name.matches("log_\\d{14}\\.csv"));
        assertEquals("1,2.5", Files.readAllLines(new File(AnalyticsLogger.getStorageDir(context, 3), name).toPath()).get(0));
    }

    @Test
    public void importsAV2RowByTypeAndOrderNames() {
        RegisterDevice point = new RegisterDevice("", "", 2, 502, 1, 1, 0);
        // The fields in order are name, address, unit, scale, an empty field, type name,
        // byte-order name and status word, as the assertions below show.
        String[] row = {"Flow", "400001", "3", "1.5", "", "float32", "CDAB_LEBS", "4"};
        assertEquals(8, CsvLogWriter.parseSettings(point, row, true));
        assertEquals("Flow", point.deviceName);
        assertEquals(400001, point.baseAddress);
        assertTrue(point.isLocked());
        assertEquals(3, point.unitId);
        assertEquals(1.5f, point.scale, 0);
        assertEquals(5, point.getMappedDataType());
        // A float32 takes two 16-bit registers, so the import sets the point's length to 2.
        assertEquals(2, point.length);
        assertEquals(3, point.getMappedByteOrder());
        assertEquals(4, point.statusWord);
    }
}
