package ch.weltador.comm.tools.iecterm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;

// readout
public class IecReadoutFragment extends Fragment implements CommandResultListener {
    /**
     * Set by the cast in onAttach; every read request goes through it.
     */
    private CommandCallback listener;
    private Activity hostActivity;

    /**
     * Fixed keys with the ro suffix; only the result text and its color are stored.
     */
    private final String resultKey = "state_result_val_ro";
    private final String colorKey = "state_result_col_ro";

    private TextView resultView;
    private Button readButton;
    private Button showButton;

    private int resultColor = Color.WHITE;

    // the "show data" button was clicked - show the raw readout data
    void openReadoutView(View view) {
        // create & call new activity
        startActivity(new Intent(hostActivity, IECTermActivityReadoutView.class));
    }

    // the "read" button was clicked - read all data from the device
    final void startReadout(View v) {
        // Show stays disabled from here until onResult, so the raw data view cannot be opened
        // during a readout.
        resultColor = Color.CYAN;
        resultView.setBackgroundColor(resultColor);
        resultView.setText(getResources().getString(R.string.frag_xx_result_text_wait));
        showButton.setEnabled(false);
        // Sends a new command with no code, data or type set on it.
        listener.onCommandReceived(new IECProtocolCommand());
    }

    // save the current state into the app state
    protected void saveState() {
        SharedPreferences state = hostActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putString(resultKey, resultView.getText().toString());
        editor.putInt(colorKey, resultColor);
        editor.apply();
    }


    /**
     * Receive the call for a updated result from the activity here
     *
     * @param success the updated result
     */
    @Override
    public void onResult(boolean success) {
        // Re-enabled for both outcomes, so the view can be opened after a failed readout too.
        showButton.setEnabled(true);
        if (!success) {
            resultColor = Color.RED;
            resultView.setBackgroundColor(resultColor);
            resultView.setText(getResources().getString(R.string.frag_xx_result_text_failed));
        } else {
            resultColor = Color.GREEN;
            resultView.setBackgroundColor(resultColor);
            resultView.setText(getResources().getString(R.string.frag_xx_result_text_passed));
        }
    }

    // restore the saved state
    protected void restoreState() {
        SharedPreferences state = hostActivity.getPreferences(Context.MODE_PRIVATE);
        // The keys are fixed here, so both values are always looked up.
        String savedValue = state.getString(resultKey, null);
        // -1 marks a color that was never saved
        int savedColor = state.getInt(colorKey, -1);
        if (savedValue != null) resultView.setText(savedValue);
        if (savedColor != -1) {
            resultColor = savedColor;
            resultView.setBackgroundColor(savedColor);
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
        try {
            // A host that does not implement CommandCallback fails here, at attach time.
            listener = (CommandCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " CommandCallback not implemented");
        }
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
        View view = inflater.inflate(R.layout.fragment_ro, container, false);
        resultView = (TextView) view.findViewById(R.id.frag_ro_text_result);
        readButton = (Button) view.findViewById(R.id.button_ro);
        readButton.setOnClickListener(new ReadoutClickListener(this));
        showButton = (Button) view.findViewById(R.id.button_ro_show);
        showButton.setOnClickListener(new ReadoutShowClickListener(this));
        return view;
    }

    @Override
    public void onPause() {
        // Here super runs before the state is saved; the views are still bound at this point
        // either way.
        super.onPause();
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreState();
    }
}
