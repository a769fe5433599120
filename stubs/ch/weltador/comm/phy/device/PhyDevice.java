/*
 * Stand-in for the probe vendor's PhyDevice (not the vendor's code): a paired device as the
 * PhyPort stand-in lists it, a name and the host:port of its serial-over-TCP line.
 */
package ch.weltador.comm.phy.device;

public class PhyDevice {
    private final String name;
    private final String address;

    public PhyDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
