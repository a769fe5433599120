package ch.weltador.comm.tools.iecterm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.CommandType;

// the W1-command (writing data to the device)
public class IecW1Fragment extends IecCommandFragment implements CommandResultListener {
    /**
     * Private copies of the base keys, handed over through setStateKeys. The w1 suffix keeps them
     * apart in the shared preferences file.
     */
    private final String codeStateKey = "state_editCode_w1";
    private final String dataStateKey = "state_editData_w1";
    private final String valueStateKey = "state_result_val_w1";
    private final String colorStateKey = "state_result_col_w1";

    @Override
    protected void sendCommand(View v) {
        // super creates the command from the fields; only then can the W1 type be set and the
        // command passed to the host.
        super.sendCommand(v);
        command.setCommand(CommandType.W1);
        commandListener.onCommandReceived(command);
    }

    /**
     * Receive the call for a updated result from the activity here
     *
     * @param success the updated result
     */
    @Override
    public void onResult(boolean success) {
        // Writes are judged by the command's count as well as the flag; see showResultByStatus.
        showResultByStatus(success);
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
        View view = inflater.inflate(R.layout.fragment_w1, container, false);
        setStateKeys(codeStateKey, dataStateKey, valueStateKey, colorStateKey);
        sendButton = (Button) view.findViewById(R.id.frag_command_w1);
        codeEdit = (EditText) view.findViewById(R.id.frag_w1_edit_code);
        dataEdit = (EditText) view.findViewById(R.id.frag_w1_edit_data);
        resultView = (TextView) view.findViewById(R.id.frag_w1_text_result);

        codeEdit.addTextChangedListener(codeWatcher);
        dataEdit.addTextChangedListener(dataWatcher);
        // Inherited listener: code and data go through validateCode and validateData before a send.
        sendButton.setOnClickListener(sendClickListener);

        return view;
    }

    /**
     * Android LifeCycle related stuff
     */
    @Override
    public void onPause() {
        // Saved while the views still hold the user's input; restoreState reads it back on resume.
        saveState();
        super.onPause();
    }

    @Override
    public void onResume() {
        restoreState();
        super.onResume();
    }
}
