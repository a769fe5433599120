/*
 * Tests FileLog's output on Robolectric's shadow external storage. It covers readout export and
 * save, which write only while storage is mounted, and the lower-level data-file, copy and error
 * helpers.
 */
package ch.weltador.comm.tools.iecterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;
import ch.weltador.comm.protocols.iec.IECProtocolDataSet;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void writesTheDataSetsOfAReadoutOnlyToMountedStorage() throws Exception {
        IECProtocolCommand readout = new IECProtocolCommand();
        readout.getDataSets().add(new IECProtocolDataSet("1.8.0", "12.5", "kWh"));
        // Storage is not mounted yet, so the export returns false.
        assertFalse(FileLog.exportCsv("r.csv", readout));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLog.initDirectories();
        // A file already in the mail directory is removed by the next export. exportCsv and
        // saveReadout also remove each other's output, as the assertions below show.
        File stale = new File(FileLog.getMailUri("old.txt").getPath());
        Files.writeString(stale.toPath(), "old");

        assertTrue(FileLog.exportCsv("r.csv", readout));
        assertFalse(stale.exists());
        // The CSV has a header, one quoted, semicolon-separated row per data set and a closing ---
        // line.
        assertEquals("id;value;unit\n\"1.8.0\";\"12.5\";\"kWh\"\n---\n", read(new File(FileLog.getMailUri("r.csv").getPath())));

        assertTrue(FileLog.saveReadout("r.txt", readout));
        assertFalse(new File(FileLog.getMailUri("r.csv").getPath()).exists());
        // The text form pads the id with spaces to a column before the value and unit, between ---
        // lines.
        assertEquals("---\n1.8.0            12.5 kWh\n---\n", read(new File(FileLog.getMailUri("r.txt").getPath())));
    }

    @Test
    public void exportsCopiesAndReportsTheLastError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLog.initDirectories();
        File data = FileLog.getDataFile("a b/c.txt");
        // The space and the slash both become underscores.
        assertEquals("a_b_c.txt", data.getName());
        // Deleted first because both exports below append to it, and the file is expected to hold
        // exactly their two lines.
        data.delete();

        IECProtocolCommand readout = new IECProtocolCommand();
        readout.getDataSets().add(new IECProtocolDataSet("1.8.0", "12.5", "kWh"));
        // true writes the tab-separated quoted form and false writes the padded text form, in the
        // order the file is read back.
        FileLog.exportDataSets(data.getPath(), readout.getDataSets(), true);
        FileLog.exportDataSets(data.getPath(), readout.getDataSets(), false);
        assertEquals("\"1.8.0\"\t\"12.5\"\t\"kWh\"\n1.8.0            12.5 kWh\n", read(data));

        File copy = FileLog.getDataFile("copy.txt");
        FileLog.copyFile(data, copy);
        assertEquals(read(data), read(copy));

        // Called once to clear any earlier error, so the next read holds only the copy failure.
        FileLog.takeLastError();
        FileLog.copyFile(FileLog.getDataFile("missing.txt"), copy);
        assertTrue(FileLog.takeLastError().contains("missing.txt"));
        // Taking the error also clears it, so a second call returns an empty string.
        assertEquals("", FileLog.takeLastError());
    }
}
