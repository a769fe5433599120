package ch.weltador.comm.protocols.iec;

/**
 * Interface for the bit-level communication operations of the IEC protocol 
 * engine.
 *
 */
public interface IECPhyIo
{
    /**
     * Reads data from the IO endpoint into a byte array 
     * @param buffer The data goes in here
     * @return Number of bytes available
     */
    public abstract int read(byte[] buffer);

    /**
     * Closes the communication channel.
     */
    public abstract void close();

    /**
     * Opens the communication channel.
     * 
     * @param ioEndpoint The endpoint, e.g. a serial port or other physical 
     * endpoint identifier.
     * @return true on success, false otherwise
     */
    public abstract boolean open(String ioEndpoint);

    /**
     * Sets the baud rate of the physical communication channel.
     * 
     * @param baudrate Desired baud rate.
     * @return true on success, false otherwise
     */
    public abstract boolean setBaudRate(int baudrate);

    /**
     * Writes a single byte to the communication channel.
     * 
     * @param data The byte to be sent
     */
    public abstract void writeByte(int data);

    /**
     * Checks if the communication channel is successfully opened.
     * @return true if the channel is ready for communication, else false
     */
    public abstract boolean isOpen();

    /**
     * Attempt to read a single byte from the communication channel, or until a
     * timeout occurs.
     * 
     * @param timeout Timeout in milliseconds.
     * @return 1 when a byte was read into the buffer (see getBuffer), 0 on timeout
     */
    public abstract int readByte(int timeout);

    /**
     * Gets a shortcut reference to the internal data buffer.
     * @return reference to the internal data buffer
     */
    public abstract byte[] getBuffer();
}
