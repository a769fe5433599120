/*
 * Fragment whose view is just the inflated fragment_iecterm layout, with no state or listeners of
 * its own.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment containing a simple view.
 */
public class IecTermFragment extends Fragment {

    public IecTermFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_iecterm, container, false);

        return rootView;
    }
}
