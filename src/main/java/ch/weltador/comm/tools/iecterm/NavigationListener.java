/*
 * Handles action bar navigation for the activity. For each selected index it records the index,
 * builds a new fragment for that screen, makes it the UI handler's result listener and swaps it
 * into the ui_container view. Indexes 0 to 5 map to the readout, R1, R2, W1, W2 and E2 screens.
 * The listener is switched before the transaction commits, and any other index is refused.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.ActionBar;
import android.app.FragmentTransaction;

class NavigationListener implements ActionBar.OnNavigationListener {
    final IECTermActivity activity;

    NavigationListener(IECTermActivity iecTermActivity) {
        activity = iecTermActivity;
    }

    @Override
    public boolean onNavigationItemSelected(int selectedIndex, long id) {
        boolean result = true;
        // The index is recorded even when it is out of range and the method goes on to return
        // false.
        activity.setActiveFragment(selectedIndex);
        // A transaction is begun for every index, but only the six known branches commit it.
        FragmentTransaction tx = activity.getFragmentManager().beginTransaction();

        if(selectedIndex == 0) {
            IecReadoutFragment iecReadout = new IecReadoutFragment();
            activity.uiHandler.setListener(iecReadout);
            tx.replace(R.id.ui_container, iecReadout);
            tx.commit();
        } else if(selectedIndex == 1) {
            IecR1Fragment iecr1cmd = new IecR1Fragment();
            activity.uiHandler.setListener(iecr1cmd);
            tx.replace(R.id.ui_container, iecr1cmd);
            tx.commit();
        } else if(selectedIndex == 2) {
            IecR2Fragment iecr2cmd = new IecR2Fragment();
            activity.uiHandler.setListener(iecr2cmd);
            tx.replace(R.id.ui_container, iecr2cmd);
            tx.commit();
        } else if(selectedIndex == 3) {
            IecW1Fragment iecw1cmd = new IecW1Fragment();
            activity.uiHandler.setListener(iecw1cmd);
            tx.replace(R.id.ui_container, iecw1cmd);
            tx.commit();
        } else if(selectedIndex == 4) {
            IecW2Fragment iecw2cmd = new IecW2Fragment();
            activity.uiHandler.setListener(iecw2cmd);
            tx.replace(R.id.ui_container, iecw2cmd);
            tx.commit();
        } else if(selectedIndex == 5) {
            E2Fragment e2cmd = new E2Fragment();
            activity.uiHandler.setListener(e2cmd);
            tx.replace(R.id.ui_container, e2cmd);
            tx.commit();
        } else {
            // Returning false tells the action bar that this selection was not handled.
            result = false;
        }
        return result;
    }


}
