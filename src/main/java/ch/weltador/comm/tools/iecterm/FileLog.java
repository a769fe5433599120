/*
 * Static helpers that create the app's log, dat and mail folders on external storage and write
 * trace logs, readout dumps, exports and backups into them. initDirectories must run first,
 * because the folder paths stay null until it finds mounted, writable storage, and every writer
 * builds its file from those paths. Write failures are not thrown; the exception message goes into
 * a shared last-error slot that takeLastError hands out once. The enabled flag is only stored here
 * for callers to check, and the formatting helpers turn trace data into printable, time-stamped
 * lines.
 */
package ch.weltador.comm.tools.iecterm;

import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Environment.MEDIA_MOUNTED_READ_ONLY;

import android.net.Uri;
import android.os.Environment;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;
import ch.weltador.comm.protocols.iec.IECProtocolDataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileLog {
    /**
     * These three paths are set together by initDirectories and stay null if storage was missing
     * or read-only at that call.
     */
    private static String mailDir;
    private static String logDir;
    private static String dataDir;

    /**
     * Only stored and returned here; appendLog does not check it, so callers such as the trace
     * code test isEnabled themselves.
     */
    private static boolean enabled = false;
    /**
     * Holds the message of the latest caught exception until takeLastError reads it, and is
     * overwritten by each new failure.
     */
    private static String lastError;

    public FileLog() {
    }

    /**
     * Token 1 gives "<-", 2 gives "->" and any other value "--". For example, time 1234, token 2
     * and "ACK" give "000000001234 -> ACK" plus a newline, so lines from here can be appended to a
     * log as they are.
     */
    public static String formatTraceLine(long time, int trace_token, String iecData) {
        String tracetoken = "--";
        if(trace_token==1) tracetoken="<-";
        if(trace_token==2) tracetoken="->";
        return String.format(Locale.US, "%012d %s %s\n", time, tracetoken, iecData);
    }

    /**
     * Characters outside US-ASCII become "?" in the encoding, and control characters are escaped
     * by escapeBytes. An encoding failure yields an empty string.
     */
    public static String encodeAscii(String esc) {
        String encoded = "";
        try {
            byte[] bytes = esc.getBytes("US-ASCII");
            encoded = escapeBytes(bytes);
        }  catch (Exception e) {
        }
        return encoded;
    }

    public static String escapeBytes(byte[] bytes) {
        StringBuilder escaped = new StringBuilder();
        try {
            for(int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                // Bytes below 0x20 are written as two hex digits in angle brackets. For example,
                // 0x02 becomes "<02>" and 0x0D becomes "<0D>". Other bytes are cast straight to a
                // char.
                if(b < 0x20) {
                    escaped.append(String.format("<%02X>", b));
                } else {
                    escaped.append((char)b);
                }
            }
        } catch (Exception e) {
        }
        return escaped.toString();
    }

    /**
     * Does nothing when storage is not writable, which leaves the folder paths unset. mkdirs
     * creates any missing parent folders, so the order of the four folders does not matter.
     */
    public static void initDirectories() {
        if (isMounted() && !isReadOnly()) {
            File extFiles = Environment.getExternalStorageDirectory();

            File dirTest = new File(extFiles, "/Android/data/ch.weltador.comm.tools.iecterm/files");
            if(!dirTest.exists()) dirTest.mkdirs();

            dirTest = new File(extFiles, "/Android/data/ch.weltador.comm.tools.iecterm/files/log");
            if(!dirTest.exists()) dirTest.mkdirs();
            logDir = dirTest.getPath();
            dirTest = new File(extFiles, "/Android/data/ch.weltador.comm.tools.iecterm/files/dat");
            if(!dirTest.exists()) dirTest.mkdirs();
            dataDir = dirTest.getPath();
            dirTest = new File(extFiles, "/Android/data/ch.weltador.comm.tools.iecterm/files/mail");
            if(!dirTest.exists()) dirTest.mkdirs();
            mailDir = dirTest.getPath();
        }
    }

    /**
     * Deletes each entry directly under dir without going into subfolders, and ignores the result
     * of every delete.
     */
    private static void clearDirectory(File dir) {
        if(!dir.isDirectory()) return;
        for(String fn : dir.list()) {
            File fd = new File(dir, fn);
            fd.delete();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns no more data. If the source is missing, the error
     * is recorded and the target is left as it was.
     */
    public static void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch(Exception e) {
            setLastError(e.getMessage());
        }
    }

    /**
     * Appends to filename, and every element must be an IECProtocolDataSet. With csvEscape it
     * writes quoted name, value and unit separated by tabs; otherwise one table row per set.
     */
    public static void exportDataSets(String filename, ArrayList dataSets, boolean csvEscape) {
        try (FileOutputStream f = new FileOutputStream(filename, true);
             OutputStreamWriter fw = new OutputStreamWriter(f)) {

            for (Object ds : dataSets) {
                IECProtocolDataSet iecDs = (IECProtocolDataSet) ds;
                if(csvEscape) {
                    fw.write("\"" + iecDs.getName() + "\"");
                    fw.write("\t");
                    fw.write("\"" + iecDs.getValue() + "\"");
                    fw.write("\t");
                    fw.write("\"" + iecDs.getUnit() + "\"");
                    fw.write("\n");
                    continue;
                }
                fw.write(String.format("%s\n", iecDs.toTableRow()));
            }
        } catch (Exception e) {
            setLastError(e.getMessage());
        }
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Empties the mail folder first, so that folder holds only this one file, then writes the
     * command's data set lines between two "---" markers. Returns false when storage is not
     * writable or any step throws.
     */
    public static boolean saveReadout(String filename, IECProtocolCommand c) {
        if (isMounted() && !isReadOnly()) {
            try {
                // Empty dir
                clearDirectory(new File(mailDir));
                // Open target file
                try (FileOutputStream f = new FileOutputStream(new File(mailDir, filename), true);
                     OutputStreamWriter fw = new OutputStreamWriter(f)) {
                    fw.write("---\n");
                    fw.write(c.dataSetLines());
                    fw.write("---\n");
                }
            }  catch (Exception e) {
                setLastError(e.getMessage());
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a file URI from mailDir. It holds the path only if initDirectories has already set
     * mailDir.
     */
    public static Uri getMailUri(String fileName) {
        return Uri.parse("file://" + mailDir + "/" + fileName);
    }

    /**
     * Keeps one backup: the current log overwrites the previous save copy and is then deleted, so
     * the next appendLog starts a new file. The delete runs even if the copy failed.
     */
    public static void rotateLogFile() {
        if (isMounted() && !isReadOnly()) { //SD card presence check
            File f = new File(logDir, "iecterm-log.txt");
            File fBack = new File(logDir, "iecterm-log-save.txt");
            copyFile(f, fBack);
            f.delete();
        }
    }

    /**
     * Like saveReadout, this replaces whatever is in the mail folder. The file gets a header line,
     * the data sets joined with semicolons and a closing "---".
     */
    public static boolean exportCsv(String filename, IECProtocolCommand c) {
        if (isMounted() && !isReadOnly()) {
            try {
                // Empty dir
                clearDirectory(new File(mailDir));
                // Open target file
                try (FileOutputStream f = new FileOutputStream(new File(mailDir, filename), true);
                     OutputStreamWriter fw = new OutputStreamWriter(f)) {
                    fw.write("id;value;unit\n");
                    fw.write(c.formatDataSets(";"));
                    fw.write("---\n");
                }
            }  catch (Exception e) {
                setLastError(e.getMessage());
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Every character other than letters, digits, dot and hyphen becomes an underscore. For
     * example, "my data:1" becomes "my_data_1", which keeps the name inside dataDir.
     */
    public static File getDataFile(String fileName) {
        String regex = "[^a-zA-Z0-9.-]";
        fileName = fileName.replaceAll(regex,"_");
        return new File(dataDir, fileName);
    }

    /**
     * Uses the same copy-then-delete rotation as rotateLogFile, for the data file.
     */
    public static void rotateDataFile() {
        if (isMounted() && !isReadOnly()) { //SD card presence check
            File f = new File(dataDir, "iecterm-dta.txt");
            File fBack = new File(dataDir, "iecterm-dta-save.txt");
            copyFile(f, fBack);
            f.delete();
        }
    }


    /**
     * Adds a date and time prefix but no line break, so msg must end with its own newline; trace
     * lines from formatTraceLine do. The line is dropped silently if storage is not writable.
     */
    public static void appendLog(String msg) {
        if (isMounted() && !isReadOnly()) { //SD card presence check
            try {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                String logLine = String.format("%s %s", now, msg);
                File f = new File(logDir, "iecterm-log.txt");
                try (FileOutputStream fLog = new FileOutputStream(f, true);
                     OutputStreamWriter fw = new OutputStreamWriter(fLog)) {
                    fw.write(logLine);
                }
            } catch (Exception e) {
                setLastError(e.getMessage());
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Read-once: clears the slot to an empty string. Before any failure has been recorded it
     * returns null.
     */
    public static String takeLastError() {
        String tmpError = lastError;
        lastError = "";
        return tmpError;
    }

    private static void setLastError(String msg) {
        lastError = msg;
    }

    /**
     * Read-only media is reported by its own state value, so isMounted is false in that case, and
     * each writer checks both.
     */
    private static boolean isReadOnly() {
        String state = Environment.getExternalStorageState();
        return (MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    private static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return (MEDIA_MOUNTED.equals(state));
    }
}
