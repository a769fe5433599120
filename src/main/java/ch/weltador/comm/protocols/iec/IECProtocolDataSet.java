/*
 * Holds one name, value and unit triple, which moves through a Parcel as three strings in a fixed
 * order. It can be printed as a padded table row or as name(value*unit).
 */
package ch.weltador.comm.protocols.iec;

import android.os.Parcel;
import android.os.Parcelable;

public class IECProtocolDataSet implements Parcelable {
    private String name;
    private String value;
    private String unit;

    public IECProtocolDataSet() {
        reset();
    }

    public IECProtocolDataSet(String name, String value, String unit) {
        // Null arguments become empty strings, so the formatters never print "null".
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
        this.unit = unit == null ? "" : unit;
    }

    public IECProtocolDataSet(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Reads in the same order that writeToParcel writes: name, value, unit.
        name = in.readString();
        value = in.readString();
        unit = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public void reset() {
        name = "";
        value = "";
        unit = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toTableRow() {
        // The name is padded on the right to 16 characters, so "1.8.0" gets eleven spaces before
        // "42 kWh"; longer names are not cut.
        return String.format("%-16s %s %s", name, value, unit);
    }

    @Override
    public String toString() {
        // An empty unit drops the star, for example "1.8.0(42)" against "1.8.0(42*kWh)".
        if (unit == null || unit.isEmpty()) {
            return String.format("%s(%s)", name, value);
        } else {
            return String.format("%s(%s*%s)", name, value, unit);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(unit);
    }

    /**
     * The platform uses this CREATOR, including through readTypedList in IECProtocolCommand, to
     * rebuild data sets.
     */
    public static final Creator CREATOR = new IECProtocolDataSetCreator();
}
