/*
 * Click handler for an IecCommandFragment that checks the code and data fields with the fragment's
 * validator, then either calls sendCommand or toasts the validator's error.
 */
package ch.weltador.comm.tools.iecterm;

import android.view.View;
import android.widget.Toast;

// the "send" button was clicked - parse data and send command to device
class CommandClickListener implements View.OnClickListener {
    final IecCommandFragment owner;

    CommandClickListener(IecCommandFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // && short-circuits, so the data is not validated once the code check fails.
        if (owner.protocolHelper.validateCode(owner.codeEdit.getText().toString())
                && owner.protocolHelper.validateData(owner.dataEdit.getText().toString())) {
            owner.sendCommand(v);
        } else {
            Toast.makeText(owner.hostActivity, owner.protocolHelper.takeError(), Toast.LENGTH_SHORT).show();
        }
    }
}
