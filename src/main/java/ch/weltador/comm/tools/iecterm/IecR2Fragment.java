package ch.weltador.comm.tools.iecterm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.CommandType;

// the R2-command (reading data from the device)
public class IecR2Fragment extends IecCommandFragment implements CommandResultListener {
    /**
     * Private copies of the base keys that only setStateKeys hands to the base. The r2 suffix
     * keeps them distinct in the shared activity preferences.
     */
    private final String codeStateKey = "state_editCode_r2";
    private final String dataStateKey = "state_editData_r2";
    private final String valueStateKey = "state_result_val_r2";
    private final String colorStateKey = "state_result_col_r2";

    @Override
    protected void sendCommand(View v) {
        // super first: it creates the command from the two fields. Then the R2 type is set and the
        // command goes to the host.
        super.sendCommand(v);
        command.setCommand(CommandType.R2);
        commandListener.onCommandReceived(command);
    }

    /**
     * Receive the call for a updated result from the activity here
     *
     * @param success the updated result
     */
    @Override
    public void onResult(boolean success) {
        // Success reads the first data set's value, so an R2 result must carry at least one data
        // set.
        showResult(success);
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
        View view = inflater.inflate(R.layout.fragment_r2, container, false);
        setStateKeys(codeStateKey, dataStateKey, valueStateKey, colorStateKey);
        sendButton = (Button) view.findViewById(R.id.frag_command_r2);
        codeEdit = (EditText) view.findViewById(R.id.frag_r2_edit_code);
        dataEdit = (EditText) view.findViewById(R.id.frag_r2_edit_data);
        resultView = (TextView) view.findViewById(R.id.frag_r2_text_result);

        codeEdit.addTextChangedListener(codeWatcher);
        dataEdit.addTextChangedListener(dataWatcher);
        sendButton.setOnClickListener(sendClickListener);

        return view;
    }

    @Override
    public void onPause() {
        saveState();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The views are bound and the keys set in onCreateView, which has already run.
        restoreState();
        super.onResume();
    }
}
