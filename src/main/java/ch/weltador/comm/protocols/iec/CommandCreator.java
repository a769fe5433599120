/*
 * Supplies the Parcelable creator that rebuilds IECProtocolCommand objects from a Parcel and
 * allocates arrays of them.
 */
package ch.weltador.comm.protocols.iec;

import android.os.Parcel;
import android.os.Parcelable;

class CommandCreator implements Parcelable.Creator<IECProtocolCommand> {
    @Override
    public IECProtocolCommand createFromParcel(Parcel in) {
        return new IECProtocolCommand(in);
    }

    @Override
    public IECProtocolCommand[] newArray(int size) {
        return new IECProtocolCommand[size];
    }
}
