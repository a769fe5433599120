/*
 * Scrolls the trace fragment's ScrollView to its bottom; posted to that view, it runs later on the
 * UI thread.
 */
package ch.weltador.comm.tools.iecterm;

import android.widget.ScrollView;

class ScrollToEndRunnable implements Runnable {
    final TraceViewFragment owner;

    ScrollToEndRunnable(TraceViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
