/*
 * Checks R1's data field after every edit by passing its whole text to the owner's
 * protocolHelper.validateNumber with the inclusive bounds 0 and 64, then sets or clears the
 * field's error mark to match.
 */
package ch.weltador.comm.tools.iecterm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks R1's number field with the error text while its input is not a number from 0 to 64.
 */
class CommandDataWatcher implements TextWatcher {
    final IecR1Fragment owner;

    CommandDataWatcher(IecR1Fragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The same bounds as ValidatedClickListener checks on send.
        if (owner.protocolHelper.validateNumber(s.toString(), 0, 64)) {
            owner.dataEdit.setError(null);
        } else {
            // The text comes from the failed check, e.g. "65" gives "Enter a number from 0 to 64".
            owner.dataEdit.setError(owner.protocolHelper.takeError());
        }
    }
}
