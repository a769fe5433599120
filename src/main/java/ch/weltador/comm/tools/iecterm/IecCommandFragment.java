/*
 * Base fragment for one-command screens: it owns the code and data fields, a result view whose
 * background is tracked in resultColor, and the command last sent. A click listener validates the
 * fields and calls sendCommand, which marks the result cyan and builds an IECProtocolCommand;
 * subclasses then set the command type and hand it to the host's CommandCallback. When onResult
 * reports back, showResult or showResultByStatus recolors the view from that same command.
 * onAttach must run first, and subclasses must set the views and state keys in onCreateView before
 * any send, saveState or restoreState.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;
import ch.weltador.comm.protocols.iec.IECProtocolDataSet;
import ch.weltador.comm.protocols.iec.InputValidator;

public class IecCommandFragment extends Fragment {
    protected Activity hostActivity;

    /**
     * Null until a subclass assigns them in onCreateView; the listeners and save/restore read them
     * directly.
     */
    protected EditText codeEdit;
    protected EditText dataEdit;
    protected TextView resultView;
    protected Button sendButton;
    /**
     * Preference keys, one per field; a null or empty key makes save and restore skip that field.
     */
    private String codeStateKey;
    private String dataStateKey;
    private String valueStateKey;
    private String colorStateKey;

    protected TextWatcher codeWatcher = new CodeWatcher(this);
    protected TextWatcher dataWatcher = new DataWatcher(this);
    protected TextWatcher resultWatcher = new ResultWatcher(this);
    /**
     * Created in onAttach, so the click listeners need the fragment attached before a click.
     */
    protected InputValidator protocolHelper;
    protected CommandCallback commandListener;
    /**
     * Replaced on every send; results are read from whichever command was built last.
     */
    protected IECProtocolCommand command;

    /**
     * Mirrors the result background so it can be saved, since the view's color is not read back.
     */
    protected int resultColor = Color.WHITE;
    /**
     * Built in the field initializer with this, before onAttach has run.
     */
    protected View.OnClickListener sendClickListener = new CommandClickListener(this);

    // save the current state into the app state
    protected void saveState() {
        // Activity-level preferences are shared by every fragment of that activity, so each
        // subclass needs its own keys.
        SharedPreferences state = hostActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        if (codeStateKey != null && !codeStateKey.isEmpty())
            editor.putString(codeStateKey, codeEdit.getText().toString());
        if (dataStateKey != null && !dataStateKey.isEmpty())
            editor.putString(dataStateKey, dataEdit.getText().toString());
        if (valueStateKey != null && !valueStateKey.isEmpty())
            editor.putString(valueStateKey, resultView.getText().toString());
        if (colorStateKey != null && !colorStateKey.isEmpty())
            editor.putInt(colorStateKey, resultColor);
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }

    // prepare the command from the input code and the input data
    protected void sendCommand(View v) {
        // Cyan with the wait text marks a command in flight until a result call recolors it.
        resultColor = Color.CYAN;
        resultView.setBackgroundColor(resultColor);
        resultView.setText(getResources().getString(R.string.frag_xx_result_text_wait));
        // A fresh command from the raw field text; nothing is sent here, as overrides call this
        // first and then set the type and dispatch.
        command = new IECProtocolCommand();
        command.setAddressOrCode(codeEdit.getText().toString());
        command.setData(dataEdit.getText().toString());
    }

    /**
     * Subclasses call this from onCreateView; their own private key fields shadow these, so the
     * values must be passed in.
     */
    protected final void setStateKeys(String stateKeyCode, String stateKeyData, String stateKeyValue, String stateKeyColor) {
        codeStateKey = stateKeyCode;
        dataStateKey = stateKeyData;
        valueStateKey = stateKeyValue;
        colorStateKey = stateKeyColor;
    }

    // restore the saved state
    protected void restoreState() {
        SharedPreferences state = hostActivity.getPreferences(Context.MODE_PRIVATE);
        // A null result leaves the field as the layout or the last edit set it.
        String savedCode = (codeStateKey == null || codeStateKey.isEmpty()) ? null : state.getString(codeStateKey, null);
        String savedData = (dataStateKey == null || dataStateKey.isEmpty()) ? null : state.getString(dataStateKey, null);
        String savedValue = (valueStateKey == null || valueStateKey.isEmpty()) ? null : state.getString(valueStateKey, null);
        // -1 marks a color that was never saved
        int savedColor = (colorStateKey == null || colorStateKey.isEmpty()) ? -1 : state.getInt(colorStateKey, -1);
        if (savedCode != null) codeEdit.setText(savedCode);
        if (savedData != null) dataEdit.setText(savedData);
        if (savedValue != null) resultView.setText(savedValue);
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so a saved white counts as unsaved and
        // the background is not touched.
        if (savedColor != -1) {
            resultColor = savedColor;
            resultView.setBackgroundColor(savedColor);
        }
    }

    /**
     * Success shows the value of the first data set, so the command must hold at least one; an
     * empty list throws.
     */
    protected void showResult(boolean resultState) {
        if (!resultState) {
            resultColor = Color.RED;
            resultView.setBackgroundColor(Color.RED);
            resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
        } else {
            resultColor = Color.GREEN;
            resultView.setBackgroundColor(Color.GREEN);
            resultView.setText(((IECProtocolDataSet) command.getDataSets().get(0)).getValue());
        }
    }

    protected void showResultByStatus(boolean resultState) {
        // A failed result ignores the count.
        if (!resultState) {
            resultColor = Color.RED;
            resultView.setBackgroundColor(resultColor);
            resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
        } else {
            // Count 1 is red with the first data set's value, or the failed text if there is none.
            // Count 6 is green and count 21 is red. Other counts show the failed text but keep the
            // previous color, which is cyan after a send.
            switch (command.getCount()) {
                case 1:
                    resultColor = Color.RED;
                    resultView.setBackgroundColor(resultColor);
                    if (command.getDataSets().size() > 0) {
                        resultView.setText(((IECProtocolDataSet) command.getDataSets().get(0)).getValue());
                    } else {
                        resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
                    }
                    break;
                case 6:
                    resultColor = Color.GREEN;
                    resultView.setBackgroundColor(resultColor);
                    resultView.setText(getResources().getString(R.string.frag_xx_result_text_passed));
                    break;
                case 21:
                    resultColor = Color.RED;
                    resultView.setBackgroundColor(resultColor);
                    resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
                    break;
                default:
                    resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
            }
        }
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
        protocolHelper = new InputValidator(activity);

        // Make sure that container activity implement the callback interface
        try {
            commandListener = (CommandCallback) activity;
        } catch (ClassCastException e) {
            // The rethrown exception names the host activity, so a host lacking CommandCallback
            // fails at attach instead of on the first send.
            throw new ClassCastException(activity.toString()
                    + " CommandCallback not implemented");
        }
    }
}
