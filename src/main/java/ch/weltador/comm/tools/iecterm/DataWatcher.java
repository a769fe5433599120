/*
 * After each edit, runs validateData on the data field's whole text and shows the helper's error
 * text as the field's error, or clears it.
 */
package ch.weltador.comm.tools.iecterm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks the data field with the error text while its input is not valid data.
 */
class DataWatcher implements TextWatcher {
    final IecCommandFragment owner;

    DataWatcher(IecCommandFragment owner) {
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
        // Valid data clears the mark again.
        if (owner.protocolHelper.validateData(s.toString())) {
            owner.dataEdit.setError(null);
        } else {
            // E.g. 33 characters fail with "Data is longer than 32 characters".
            owner.dataEdit.setError(owner.protocolHelper.takeError());
        }
    }
}
