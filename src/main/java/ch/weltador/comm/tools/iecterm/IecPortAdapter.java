/*
 * Implements the protocol library's IECPhyIo by forwarding each interface call unchanged to a
 * PhyPort built from the given context. This lets the protocol service drive that port through the
 * interface. findDeviceId adds a device scan on top of the plain forwarding.
 */
package ch.weltador.comm.tools.iecterm;

import android.content.Context;

import ch.weltador.comm.phy.device.PhyDevice;
import ch.weltador.comm.phy.port.driver.PhyPort;
import ch.weltador.comm.protocols.iec.IECPhyIo;

public class IecPortAdapter implements IECPhyIo {

    private PhyPort port;

    public IecPortAdapter(Context context) {
        port = new PhyPort(context);
    }

    @Override
    public boolean open(String addr) {
       return port.open(addr);
    }

    @Override
    public void close() {
        port.close();
    }

    @Override
    public boolean setBaudRate(int baudRate) {
        return port.setBaudRate(baudRate);
    }

    @Override
    public boolean isOpen() {
        return port.isOpen();
    }

    @Override
    public byte[] getBuffer() {
        return port.getBuffer();
    }

    @Override
    public int read(byte[] b) {
        return port.read(b);
    }

    @Override
    public void writeByte(int singleByte) {
        port.writeByte(singleByte);
    }

    @Override
    public int readByte(int timeout) {
        return port.readByte(timeout);
    }

    /**
     * Runs a fresh scan, then returns the name of the first device in list order whose name starts
     * with "ZEH". If none matches it returns an empty string, not null.
     */
    public String findDeviceId() {
        String devId = "";
        port.scanDevices();
        for (PhyDevice device : port.getDevices()) {
            if (device.getName().startsWith("ZEH")) {
                devId = device.getName();
                break;
            }
        }
        return devId;
    }
}
