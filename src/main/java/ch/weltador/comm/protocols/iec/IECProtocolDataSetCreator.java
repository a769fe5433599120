/*
 * Rebuilds IECProtocolDataSet objects from a Parcel and allocates typed arrays of them, as the
 * Parcelable.Creator contract requires.
 */
package ch.weltador.comm.protocols.iec;

import android.os.Parcel;
import android.os.Parcelable;

class IECProtocolDataSetCreator implements Parcelable.Creator<IECProtocolDataSet>
{
    @Override
    public IECProtocolDataSet createFromParcel(Parcel in)
    {
        return new IECProtocolDataSet(in);
    }

    @Override
    public IECProtocolDataSet[] newArray(int size)
    {
        return new IECProtocolDataSet[size];
    }
}
