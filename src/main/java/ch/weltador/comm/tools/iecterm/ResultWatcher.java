/*
 * Implements TextWatcher with three empty callbacks, so text changes in any view it is attached to
 * trigger no action. It holds a reference to its owning fragment.
 */
package ch.weltador.comm.tools.iecterm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watcher for the result view; no view is given it, so it does nothing.
 */
class ResultWatcher implements TextWatcher {
    final IecCommandFragment owner;

    ResultWatcher(IecCommandFragment owner) {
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
    }
}
