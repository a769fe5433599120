package ch.weltador.comm.protocols.iec;

import android.os.Parcel;
import android.os.Parcelable;

public class IECProtocolDataSet implements Parcelable {
    private String name;
    private String type;
    private String value;

    public IECProtocolDataSet() {
        reset();
    }

    /**
     * Nulls become empty strings so that the formatting methods always get text.
     */
    public IECProtocolDataSet(String name, String type, String value) {
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.value = value == null ? "" : value;
    }

    public IECProtocolDataSet(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The field order must match writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        name = in.readString();
        type = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void reset() {
        name = "";
        type = "";
        value = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The name is left-aligned in 16 columns, and longer names are not cut.
     */
    public String toTableRow() {
        return String.format("%-16s %s %s", name, type, value);
    }

    @Override
    public String toString() {
        // An empty value drops the star, for example "1.8.0(kWh)" against "1.8.0(kWh*42)".
        if (value == null || value.isEmpty()) {
            return String.format("%s(%s)", name, type);
        } else {
            return String.format("%s(%s*%s)", name, type, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
    }

    public static final Creator CREATOR = new IECProtocolDataSetCreator();
}
