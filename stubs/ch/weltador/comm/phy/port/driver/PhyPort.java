/*
 * Stand-in for the probe vendor's port driver (not the vendor's code). The line to the probe is a
 * raw serial-over-TCP connection on this machine. The paired devices come from the system property
 * phy.devices, NAME=host:port pairs separated by commas, e.g. ZEH01=localhost:9600.
 */
package ch.weltador.comm.phy.port.driver;

import android.content.Context;

import ch.weltador.comm.phy.device.PhyDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class PhyPort {
    public static final String DEVICES_PROPERTY = "phy.devices";

    private final List<PhyDevice> devices = new ArrayList<>();
    private final byte[] buffer = new byte[1];
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int baudRate;

    public PhyPort(Context context) {
    }

    /**
     * Fills the device list from the phy.devices setting.
     */
    public void scanDevices() {
        devices.clear();
        for (String pair : System.getProperty(DEVICES_PROPERTY, "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) devices.add(new PhyDevice(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
        }
    }

    public List<PhyDevice> getDevices() {
        return devices;
    }

    /**
     * Connects to a listed device name or to host:port.
     */
    public boolean open(String endpoint) {
        close();
        String address = endpoint;
        for (PhyDevice device : devices) {
            if (device.getName().equals(endpoint)) address = device.getAddress();
        }
        int colon = address.lastIndexOf(':');
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 2000);
            s.setTcpNoDelay(true);
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
        }
        socket = null;
    }

    public boolean isOpen() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * A TCP line has no baud rate: the rate is only recorded.
     */
    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return isOpen();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Fills b with the bytes that have arrived and returns their count.
     */
    public int read(byte[] b) {
        try {
            int n = Math.min(in.available(), b.length);
            return n > 0 ? in.read(b, 0, n) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public void writeByte(int data) {
        try {
            out.write(data);
        } catch (Exception e) {
        }
    }

    /**
     * Waits up to timeout ms for one byte and puts it in the buffer: 1 when read, 0 on timeout.
     */
    public int readByte(int timeout) {
        try {
            socket.setSoTimeout(Math.max(timeout, 1));
            int b = in.read();
            if (b < 0) return 0;
            buffer[0] = (byte) b;
            return 1;
        } catch (Exception e) {
            // SocketTimeoutException: no byte in time
            return 0;
        }
    }
}
