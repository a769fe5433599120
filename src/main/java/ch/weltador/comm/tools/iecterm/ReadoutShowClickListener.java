/*
 * Forwards a click to the owning readout fragment's openReadoutView, which starts the readout view
 * activity.
 */
package ch.weltador.comm.tools.iecterm;

import android.view.View;

// readout
class ReadoutShowClickListener implements View.OnClickListener {
    final IecReadoutFragment owner;

    ReadoutShowClickListener(IecReadoutFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.openReadoutView(v);
    }
}
