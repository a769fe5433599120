/*
 * Click handler that passes the clicked view to its readout fragment's startReadout.
 */
package ch.weltador.comm.tools.iecterm;

import android.view.View;

class ReadoutClickListener implements View.OnClickListener {
    final IecReadoutFragment owner;

    ReadoutClickListener(IecReadoutFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.startReadout(v);
    }
}
