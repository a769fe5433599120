/*
 * Send-button handler for the R1 fragment: like the base listener, but the data must pass
 * validateNumber with bounds 0 and 64 instead of validateData; a failed check shows the
 * validator's error in a toast.
 */
package ch.weltador.comm.tools.iecterm;

import android.view.View;
import android.widget.Toast;

class ValidatedClickListener implements View.OnClickListener {
    final IecR1Fragment owner;

    ValidatedClickListener(IecR1Fragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (owner.protocolHelper.validateCode(owner.codeEdit.getText().toString())
                && owner.protocolHelper.validateNumber(owner.dataEdit.getText().toString(), 0, 64)) {
            owner.sendCommand(v);
        } else {
            Toast.makeText(owner.hostActivity, owner.protocolHelper.takeError(), Toast.LENGTH_SHORT).show();
        }
    }
}
