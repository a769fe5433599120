package ch.weltador.comm.tools.iecterm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Scrolling trace log. Its text is written to a private file on every pause and reloaded on resume
 * once a finishing run has set the flag.
 */
public class TraceViewFragment extends Fragment {
    private TextView traceView;
    ScrollView scrollView;
    public Activity hostActivity;

    public final String traceFileName = "trace.txt";
    public final String traceStateKey = "state_finishing_trace";
    /**
     * The newline budget of the view: past it, the view is cut to its newest 200 lines.
     */
    public final int maxLines = 2000;
    /**
     * Running line count since the last trim or clear.
     */
    private int pendingLines = 0;

    private void scrollToEnd() {
        // Posted so the scroll runs after the appended text has been laid out.
        scrollView.post(new ScrollToEndRunnable(this));
    }

    // restore the trace saved in an earlier session
    private void restoreTrace(SharedPreferences state) {
        try {
            // The flag is written only when the activity pauses while finishing, so the file is
            // read only after such a run.
            String lastRun = state.getString(traceStateKey, null);
            if (lastRun != null) {
                // load the trace from the app's private file
                FileInputStream fis = hostActivity.openFileInput(traceFileName);
                byte[] buffer = new byte[1024];
                int readChars;
                // Each 1024-byte chunk is decoded and passed through appendTrace, so the line
                // budget also applies to restored text.
                while ((readChars = fis.read(buffer)) != -1) {
                    String trace = new String(buffer, 0, readChars);
                    appendTrace(trace);
                }
                fis.close();
                // Restored once, so a later resume does not append the file again.
                state.edit().remove(traceStateKey).apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // save the trace on the device between sessions
    private void saveTrace(SharedPreferences state, boolean isFinishing) {
        try {
            // MODE_PRIVATE replaces the file, so it always holds the view's full current text.
            FileOutputStream fos = hostActivity.openFileOutput(traceFileName,
                    Context.MODE_PRIVATE);
            fos.write(traceView.getText().toString().getBytes());
            fos.close();
            if (isFinishing) {
                SharedPreferences.Editor editor = state.edit();
                editor.putString(traceStateKey, "true");
                editor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts newline characters: "a\nb\n" gives 2, and text with no newline gives 0.
     */
    private int countLines(String text) {
        int numLines = 0;
        int index = -1;
        while ((index = text.indexOf("\n", index + 1)) >= 0) numLines++;
        return numLines;
    }

    // append text to trace
    public void appendTrace(String text) {
        int lineCount = countLines(text);
        // Text that alone exceeds the budget is dropped whole, not truncated.
        if (lineCount > maxLines) { // incoming trace is bigger than max enforced 2k
            return;
        }
        pendingLines += lineCount;
        // Example: 1995 pending plus 10 new lines is 2005, which is over 2000. The view is cut to
        // its last 200 newlines, and the count becomes 10 plus the newlines kept.
        if (pendingLines > maxLines) {
            // keep only the newest 200 lines - shrink the char sequence
            final CharSequence existingTrace = traceView.getText();
            int max = existingTrace.length() -1;
            int newStartPos = max;
            int count = 0;
            while (newStartPos > -1 && count < 200) {
                if (existingTrace.charAt(newStartPos--)=='\n') count++;
            }
            // The loop stops one index before the 200th newline from the end, and stepping forward
            // starts the kept text at that newline. With fewer than 200 newlines it ends at -1,
            // becomes 0 and keeps everything.
            if (newStartPos < max) newStartPos++;
            pendingLines = lineCount + count;
            traceView.setText(existingTrace.subSequence(newStartPos, existingTrace.length()));
        }
        traceView.append(text);
        scrollToEnd();
    }

    /**
     * This hook is called once, when the fragment is bound to an Activity.
     *
     * @param activity the host activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    /**
     * Long press on the trace view does an "clear all" here
     *
     * @param item long pressed item
     * @return the result of the superclass
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        traceView.setText("");
        // Any menu item clears the view; the counter is reset to match the empty text.
        pendingLines = 0;
        return super.onContextItemSelected(item);
    }

    /**
     * Long press on the trace view calls an menu for a clear operation on the trace
     *
     * @param menu     the menu to add the new item to
     * @param v        TextView
     * @param menuInfo empty info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the trace view gets the clear menu.
        if (v.getId() == R.id.frag_traceView) {
            MenuInflater mif = hostActivity.getMenuInflater();
            mif.inflate(R.menu.traceview, menu);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * GUI is created here.
     *
     * @param inflater           used to inflate views
     * @param container          View section parent
     * @param savedInstanceState unused
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_traceview, container, false);
        traceView = (TextView) view.findViewById(R.id.frag_traceView);
        scrollView = (ScrollView) view.findViewById(R.id.frag_traceScrollView);
        registerForContextMenu(traceView);
        return view;
    }

    /**
     * Android LifeCycle related stuff
     */
    @Override
    public void onPause() {
        boolean isFinishing = hostActivity.isFinishing();
        saveTrace(hostActivity.getPreferences(Context.MODE_PRIVATE), isFinishing);
        super.onPause();
    }

    @Override
    public void onResume() {
        restoreTrace(hostActivity.getPreferences(Context.MODE_PRIVATE));
        super.onResume();
    }
}
