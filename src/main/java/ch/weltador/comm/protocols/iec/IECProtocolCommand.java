/*
 * Holds one command's settings and results: its type, security level, password, addresses, data,
 * text, a count, a list of data sets and a raw byte payload. An object starts from reset's
 * defaults or is rebuilt from an Android Parcel, and readFromParcel must read the fields in
 * exactly the order writeToParcel writes them. The data sets can be printed three ways: as quoted
 * delimited lines, as padded table rows, or through each set's toString inside toString.
 */
package ch.weltador.comm.protocols.iec;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public class IECProtocolCommand implements Parcelable {
    private CommandType command;
    private ProgramMode securityLevel;
    private String password;
    private String deviceAddress;
    private String addressOrCode;
    private String data;
    private String text;
    private int count;
    /**
     * Raw list whose elements must all be IECProtocolDataSet, because formatDataSets and
     * dataSetLines cast the list and writeToParcel writes it as a typed list.
     */
    private ArrayList dataSets;
    private byte[] payload;

    /**
     * Starts from reset's defaults, so no field is null after construction.
     */
    public IECProtocolCommand() {
        reset();
    }

    public IECProtocolCommand(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // valueOf throws IllegalArgumentException when the parcelled string names no constant.
        command = CommandType.valueOf(in.readString());
        securityLevel = ProgramMode.valueOf(in.readString());
        password = in.readString();
        deviceAddress = in.readString();
        addressOrCode = in.readString();
        data = in.readString();
        text = in.readString();
        count = in.readInt();

        // A new list is filled by readTypedList, which uses the data set CREATOR to rebuild each
        // element.
        dataSets = new ArrayList();
        in.readTypedList(dataSets, IECProtocolDataSet.CREATOR);

        // The length comes first so the array can be sized before readByteArray fills it.
        payload = new byte[in.readInt()];
        in.readByteArray(payload);
    }

    /**
     * Installs a new list and a new empty array instead of clearing them, so a list got earlier
     * from getDataSets keeps its old contents.
     */
    public void reset() {
        command = CommandType.ROUT;
        securityLevel = ProgramMode.P0;
        password = "";
        deviceAddress = "";
        addressOrCode = "";
        data = "";
        text = "";
        count = 0;
        setDataSets(new ArrayList());
        setPayload(new byte[0]);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCommand(CommandType command) {
        this.command = command;
    }

    public void setSecurityLevel(ProgramMode mode) {
        securityLevel = mode;
    }

    public void setAddressOrCode(String addressOrCode) {
        this.addressOrCode = addressOrCode;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public void setDataSets(ArrayList dataSets) {
        this.dataSets = dataSets;
    }

    /**
     * Stores the array as given; a null payload makes writeToParcel throw when it reads
     * payload.length.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getAddressOrCode() {
        return addressOrCode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setDeviceAddress(String address) { deviceAddress = address; }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        // Zero tells the platform that the parcelled contents hold no file descriptors.
        return 0;
    }

    public String getText() {
        return text;
    }

    /**
     * Each data set gives one line of three quoted fields, for example "1.8.0";"42";"kWh" with
     * delim ";". Every element must be an IECProtocolDataSet, or the cast fails.
     */
    public String formatDataSets(String delim) {
        StringBuilder csv = new StringBuilder();
        for(IECProtocolDataSet dataSet : (ArrayList<IECProtocolDataSet>) dataSets) {
            csv.append("\"" + dataSet.getName() + "\"");
            csv.append(delim);
            csv.append("\"" + dataSet.getValue() + "\"");
            csv.append(delim);
            csv.append("\"" + dataSet.getUnit() + "\"");
            csv.append("\n");
        }
        return csv.toString();
    }

    public int getCount() {
        return count;
    }

    public CommandType getCommand() {
        return command;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public ProgramMode getSecurityLevel() {
        return securityLevel;
    }

    public ArrayList getDataSets() {
        return dataSets;
    }

    /**
     * A non-empty password is shown as stars and an empty one as nothing; text, count, data sets
     * and payload are left out.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("--- Command:         %s\n", command.name()));
        sb.append(String.format("--- Security level:  %s\n", securityLevel.name()));
        sb.append(String.format("--- Password:        %s\n", password.isEmpty() ? "" : "********"));
        sb.append(String.format("--- Device address:  %s\n", deviceAddress));
        sb.append(String.format("--- Address or code: %s\n", addressOrCode));
        sb.append(String.format("--- Data:            %s\n", data));
        return sb.toString();
    }

    /**
     * Gives one toTableRow line per data set, each ending in a newline; it depends on the same
     * element type as formatDataSets.
     */
    public String dataSetLines() {
        StringBuilder csv = new StringBuilder();
        for(IECProtocolDataSet dataSet : (ArrayList<IECProtocolDataSet>) dataSets) {
            csv.append(dataSet.toTableRow() + "\n");
        }
        return csv.toString();
    }

    /**
     * Each element is printed through its own toString, which gives lines such as 1.8.0(42*kWh)
     * for data sets.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(describe());
        sb.append("Data sets received:\n");
        Iterator iter = dataSets.iterator();
        while(iter.hasNext()) {
            sb.append(String.format("%s\n", iter.next()));
        }
        return sb.toString();
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by name, which readFromParcel turns back with valueOf.
        dest.writeString(command.name());
        dest.writeString(securityLevel.name());
        dest.writeString(password);
        dest.writeString(deviceAddress);
        dest.writeString(addressOrCode);
        dest.writeString(data);
        dest.writeString(text);
        dest.writeInt(count);
        dest.writeTypedList(dataSets);

        // The length goes ahead of the bytes so that readFromParcel can size its array.
        dest.writeInt(payload.length);
        dest.writeByteArray(payload);
    }

    /**
     * Parcelable types expose a static CREATOR that the platform uses to rebuild objects from a
     * Parcel.
     */
    public static final Creator CREATOR = new CommandCreator();
}
