/*
 * An E2 command panel. onCreateView inflates the layout, gives the base class this fragment's
 * state keys and attaches the inherited code and data watchers and the send listener to the views
 * it finds. A click reaches sendCommand, which lets the base class build command, stamps it as E2
 * and passes it to the host through commandListener. The host later reports the outcome through
 * onResult. onPause saves and onResume restores the fields and result under the e2 keys.
 */
package ch.weltador.comm.tools.iecterm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.CommandType;

// the E2-command (writing data to the device)
public class E2Fragment extends IecCommandFragment implements CommandResultListener {
    /**
     * Private copies of the base keys, passed on through setStateKeys. The e2 suffix keeps them
     * from clashing with other fragments.
     */
    private final String codeStateKey = "state_editCode_e2";
    private final String dataStateKey = "state_editData_e2";
    private final String valueStateKey = "state_result_val_e2";
    private final String colorStateKey = "state_result_col_e2";

    @Override
    protected void sendCommand(View v) {
        // super must run first to create the command; the E2 type is set on it before it goes to
        // the host.
        super.sendCommand(v);
        // This writes to the command that super just built, so moving it above the super call
        // would act on a missing or earlier command.
        command.setCommand(CommandType.E2);
        commandListener.onCommandReceived(command);
    }

    /**
     * Receive the call for a updated result from the activity here
     *
     * @param success the updated result
     */
    @Override
    public void onResult(boolean success) {
        // Outcome depends on the command's count, not only on success; see showResultByStatus.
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
        View view = inflater.inflate(R.layout.fragment_e2, container, false);
        // These keys are read by saveState and restoreState, and onCreateView always runs before
        // onPause and onResume in the fragment lifecycle.
        setStateKeys(codeStateKey, dataStateKey, valueStateKey, colorStateKey);
        sendButton = (Button) view.findViewById(R.id.frag_command_e2);
        codeEdit = (EditText) view.findViewById(R.id.frag_e2_edit_code);
        dataEdit = (EditText) view.findViewById(R.id.frag_e2_edit_data);
        resultView = (TextView) view.findViewById(R.id.frag_e2_text_result);

        // The watchers are attached only after the views are found, so invalid input is marked as
        // it is typed.
        codeEdit.addTextChangedListener(codeWatcher);
        dataEdit.addTextChangedListener(dataWatcher);
        // Uses the inherited listener: code and data must pass validateCode and validateData.
        sendButton.setOnClickListener(sendClickListener);

        return view;
    }

    /**
     * Android LifeCycle related stuff
     */
    @Override
    public void onPause() {
        // Stores the fields and result under the e2 keys before the fragment leaves the
        // foreground.
        saveState();
        super.onPause();
    }

    @Override
    public void onResume() {
        // restoreState runs before super.onResume, so the fields and result are filled again
        // before the fragment is shown.
        restoreState();
        super.onResume();
    }
}
