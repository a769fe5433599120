/*
 * Validates the code field on every edit by passing its whole text to the owner's
 * protocolHelper.validateCode, then clears or sets the field's error mark to match.
 */
package ch.weltador.comm.tools.iecterm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks the code field with the error text while its input is not a valid code.
 */
class CodeWatcher implements TextWatcher {
    final IecCommandFragment owner;

    CodeWatcher(IecCommandFragment owner) {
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
        // A valid code clears the mark again.
        if (owner.protocolHelper.validateCode(s.toString())) {
            owner.codeEdit.setError(null);
        } else {
            // takeError is read only after a failed check, so the mark names the reason for this
            // input, e.g. "Invalid character in code" for "a/b".
            owner.codeEdit.setError(owner.protocolHelper.takeError());
        }
    }
}
