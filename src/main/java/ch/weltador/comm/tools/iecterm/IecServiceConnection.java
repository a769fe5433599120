/*
 * Links the activity to the protocol service. On connect it stores the binder in the activity,
 * gives it the activity's UI handler and port adapter, and turns function-only mode on. On
 * disconnect it clears the binder and turns that mode off again.
 */
package ch.weltador.comm.tools.iecterm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.weltador.comm.protocols.iec.IECProtocolBinder;

class IecServiceConnection implements ServiceConnection {
    final IECTermActivity activity;

    IecServiceConnection(IECTermActivity iecTermActivity) {

        activity = iecTermActivity;
    }

    /**
     * The handler and the port adapter are set on the binder before the function-only mode is switched on.
     */
    public void onServiceConnected(ComponentName className, IBinder localBinder) {
        activity.serviceBinder = (IECProtocolBinder) localBinder;
        activity.serviceBinder.setHandler(activity.uiHandler);
        activity.serviceBinder.setPhyIo(activity.endpointStore);
        activity.setFnOnlyMode(true);
    }

    public void onServiceDisconnected(ComponentName className)
    {
        // After a disconnect the activity's serviceBinder is null, so code that uses it has to
        // allow for that.
        activity.serviceBinder = null;
        activity.setFnOnlyMode(false);
    }


}
