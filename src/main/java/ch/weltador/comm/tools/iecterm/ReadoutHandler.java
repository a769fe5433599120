/*
 * Receives protocol messages, turns their bundle entries into time-stamped trace lines for the
 * trace fragment and, when logging is enabled, the file log, and reports command outcomes to the
 * current listener. The message code picks the direction mark: 2010 is traced with "<-", 2011 with
 * "->" and the rest with "--". Codes 1999 and 2999 report failure. Code 2020 reports success and,
 * for a readout command, stores the result in a private app file.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;

import ch.weltador.comm.protocols.iec.CommandType;
import ch.weltador.comm.protocols.iec.IECProtocolCommand;

import java.io.FileOutputStream;
import java.util.Set;

public class ReadoutHandler extends Handler {

    /**
     * Name of the private app file that saveReadout overwrites with the latest readout result.
     */
    public static final String readoutFileName = "last-readout.txt";

    private final FragmentManager fragmentManager;

    private Context context;
    /**
     * Replaced by the navigation each time a new screen is shown; while it is null, outcomes are
     * only traced.
     */
    private CommandResultListener listener;

    public ReadoutHandler(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Flattens the command into a Parcel and stores the raw marshalled bytes. Reading the file
     * back needs a Parcel unmarshall on the same platform. The parcel is recycled in every case.
     */
    private void saveReadout(IECProtocolCommand d) {
        Parcel p = Parcel.obtain();
        try {
            p.writeValue(d);
            byte[] result = p.marshall();
            // Mode 0 is private mode, so each save replaces the previous file instead of appending
            // to it.
            FileOutputStream fos = context.openFileOutput(readoutFileName, 0);
            fos.write(result);
            fos.close();
        } catch(Exception e) {
            // Failures are only printed, and the caller still reports success to the listener.
            e.printStackTrace();
        } finally {
            if(p!=null) p.recycle();
        }
    }

    /**
     * Text goes to the screen only when a trace fragment exists, and to the file log only when
     * logging is enabled.
     */
    private void showTrace(TraceViewFragment traceFragment, String s) {
        if(traceFragment != null) traceFragment.appendTrace(s);
        if(FileLog.isEnabled()) FileLog.appendLog(s);
    }

    public void setListener(CommandResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Looked up for each message, so it is null while no trace fragment sits in the container,
        // and showTrace then skips the screen.
        TraceViewFragment traceFragment = (TraceViewFragment) fragmentManager.findFragmentById(R.id.ui_trace_container);
        Bundle data = msg.getData();
        Set<String> keys = data.keySet();

        // Milliseconds since boot, printed as the 12-digit zero-padded stamp at the start of each
        // trace line.
        long nTime = SystemClock.elapsedRealtime();

        switch (msg.what) {
            // Error message
            case 1999:
                for (String key : keys) {
                    showTrace(traceFragment, FileLog.formatTraceLine(nTime, 0, data.getString(key)));
                }
                if (listener != null) listener.onResult(false);
                break;
            // Codes 1000, 1001 and 2000 are traced with the neutral mark and never notify the
            // listener.
            case 1000:
                for (String key : keys) {
                    showTrace(traceFragment, FileLog.formatTraceLine(nTime, 0, data.getString(key)));
                }
                break;

            case 1001:
                for (String key : keys) {
                    showTrace(traceFragment, FileLog.formatTraceLine(nTime, 0, data.getString(key)));
                }
                break;

            // Trace message (IO)
            case 2010:
                for (String key : keys) {
                    String s;
                    if("iec-error".equals(key)) {
                        s = FileLog.formatTraceLine(nTime, 1, data.getString(key));
                    } else if("iec-ident".equals(key)) {
                        s = FileLog.formatTraceLine(nTime, 1, FileLog.encodeAscii(data.getString(key)));
                    } else if("iec-dataset".equals(key)) {
                        s = FileLog.formatTraceLine(nTime, 1, FileLog.encodeAscii(data.getString(key)));
                    } else {
                        s = FileLog.formatTraceLine(nTime, 1, data.getString(key));
                    }
                    showTrace(traceFragment, s);
                }
                break;
            // Every key except the error key is escaped here, which is why the password is masked
            // before encodeAscii runs.
            case 2011:
                for (String key : keys) {
                    String s;
                    if("iec-error".equals(key)) {
                        s = FileLog.formatTraceLine(nTime, 2, data.getString(key));
                    } else if ("iec-prog-mode-p1".equals(key)) {
                        // hide the password in brackets
                        s = FileLog.formatTraceLine(nTime, 2, FileLog.encodeAscii(data.getString(key).replaceFirst("([(]\\p{ASCII}*[)])","(********)")));
                    } else {
                        s = FileLog.formatTraceLine(nTime, 2, FileLog.encodeAscii(data.getString(key)));
                    }
                    showTrace(traceFragment, s);
                }
                break;

            case 2000:
                for (String key : keys) {
                    showTrace(traceFragment, FileLog.formatTraceLine(nTime, 0, data.getString(key)));
                }
                break;

            // Trace message (Error)
            case 2999:
                for (String key : keys) {
                    showTrace(traceFragment, FileLog.formatTraceLine(nTime, 0, data.getString(key)));
                }
                if (listener != null) listener.onResult(false);
                break;

            // Successful command result
            case 2020:
                // A 2020 message must carry an IECProtocolCommand under "iec-result", because the
                // result is used directly.
                IECProtocolCommand result = (IECProtocolCommand) data.getParcelable("iec-result");
                // Only readout results are saved, but the listener is told of success for every
                // command type.
                if(result.getCommand() == CommandType.ROUT) {
                    saveReadout(result);
                }
                if (listener != null) listener.onResult(true);
                break;

            default:
                break;
        }
        super.handleMessage(msg);
    }
}
