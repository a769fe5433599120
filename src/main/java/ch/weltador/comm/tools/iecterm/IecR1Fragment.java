package ch.weltador.comm.tools.iecterm;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.CommandType;

// the R1-command
public class IecR1Fragment extends IecCommandFragment implements CommandResultListener {
    /**
     * These shadow the base class's private keys of the same names, and the base only learns them
     * through setStateKeys. The r1 suffix keeps them apart from the other fragments' entries.
     */
    private final String codeStateKey = "state_editCode_r1";
    private final String dataStateKey = "state_editData_r1";
    private final String valueStateKey = "state_result_val_r1";
    private final String colorStateKey = "state_result_col_r1";

    /**
     * Receive the call for a updated result from the activity here
     *
     * @param success the updated result
     */
    @Override
    public void onResult(boolean success) {
        showResult(success);
    }

    /**
     * Used instead of the inherited dataWatcher for the data field.
     */
    protected TextWatcher numberWatcher = new CommandDataWatcher(this);

    @Override
    protected void sendCommand(View v) {
        // super runs first because it creates the command this method fills in.
        super.sendCommand(v);
        command.setCommand(CommandType.R1);
        commandListener.onCommandReceived(command);
    }

    /**
     * Replaces the inherited sendClickListener so the data field gets a numeric range check
     * instead of validateData.
     */
    protected View.OnClickListener commandClickListener = new ValidatedClickListener(this);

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
        View view = inflater.inflate(R.layout.fragment_r1, container, false);
        setStateKeys(codeStateKey, dataStateKey, valueStateKey, colorStateKey);
        sendButton = (Button) view.findViewById(R.id.frag_command_r1);
        codeEdit = (EditText) view.findViewById(R.id.frag_r1_edit_code);
        dataEdit = (EditText) view.findViewById(R.id.frag_r1_edit_data);
        resultView = (TextView) view.findViewById(R.id.frag_r1_text_result);

        // The data field gets a numeric keypad, in line with the number check on send.
        dataEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.addTextChangedListener(codeWatcher);
        dataEdit.addTextChangedListener(numberWatcher);
        sendButton.setOnClickListener(commandClickListener);

        return view;
    }

    /**
     * Android LifeCycle related stuff
     */
    @Override
    public void onPause() {
        saveState();
        super.onPause();
    }

    @Override
    public void onResume() {
        // onCreateView has already bound the views and set the keys by the time this runs.
        restoreState();
        super.onResume();
    }
}
