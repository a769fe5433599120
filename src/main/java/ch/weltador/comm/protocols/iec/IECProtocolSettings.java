/*
 * Holds the tunable parameters of the IEC protocol engine: timeouts, baud rates, retry count,
 * flags, and the physical IO and endpoint to use. The constructor applies the defaults through
 * reset. copy builds a separate settings object field by field. The setters store values without
 * any range check.
 */
package ch.weltador.comm.protocols.iec;

/**
 * Contains all settings for the IEC protocol engine.
 */
public class IECProtocolSettings
{
    private int firstByteTimeout;
    private int interByteTimeout;
    private int responseTime;
    private int startBaud;
    private int maxBaud;
    private int baudSwitchTime;
    private int retryCount;
    private boolean logOutput;
    private boolean extendedMode;
    private boolean echoEnabled;
    private boolean verbose;
    /**
     * The IO implementation is held by reference, and copy passes the same instance on, so a copy
     * and its source share one channel object.
     */
    private IECPhyIo phyIo;
    private String ioEndpoint;

    public IECProtocolSettings()
    {
        reset();
    }

    /**
     * Create a new copy of the given settings.
     * 
     * @param other Settings to copy
     * @return Copy of the settings
     */
    public static IECProtocolSettings copy(IECProtocolSettings other)
    {
        // Starting from a fresh instance means the reset defaults apply first; then all thirteen
        // fields are overwritten from other, which must not be null.
        IECProtocolSettings instance = new IECProtocolSettings();
        instance.setIoEndpoint(other.getIoEndpoint());
        instance.setBaudSwitchTime(other.getBaudSwitchTime());
        instance.setFirstByteTimeout(other.getFirstByteTimeout());
        instance.setInterByteTimeout(other.getInterByteTimeout());
        instance.setMaxBaud(other.getMaxBaud());
        instance.setResponseTime(other.getResponseTime());
        instance.setStartBaud(other.getStartBaud());
        instance.setRetryCount(other.getRetryCount());
        instance.setLogOutput(other.isLogOutput());
        instance.setExtendedMode(other.isExtendedMode());
        instance.setEchoEnabled(other.isEchoEnabled());
        instance.setVerbose(other.isVerbose());
        instance.setPhyIo(other.getPhyIo());
        return instance;
    }

    /**
     * Restores the defaults: an empty endpoint, first-byte timeout 4000, inter-byte timeout 1500,
     * response time 200, start baud 300, max baud 9600, baud switch time 33, three retries,
     * logging, extended mode and verbose off, and no IO implementation. echoEnabled is not
     * touched, so a new instance keeps Java's default of false for it.
     */
    public void reset()
    {
        ioEndpoint = "";
        setFirstByteTimeout(4000);
        setInterByteTimeout(1500);
        setResponseTime(200);
        setStartBaud(300);
        setMaxBaud(9600);
        setBaudSwitchTime(33);
        setRetryCount(3);
        setLogOutput(false);
        setExtendedMode(false);
        setVerbose(false);
        phyIo = null;
    }

    /**
     * Setters store any int, including zero or negative values; callers such as the
     * preference-based builder in the terminal activity decide what is sensible.
     */
    public void setFirstByteTimeout(int firstByteTimeout)
    {
        this.firstByteTimeout = firstByteTimeout;
    }

    public void setPhyIo(IECPhyIo phyIo)
    {
        this.phyIo = phyIo;
    }

    public void setIoEndpoint(String value)
    {
        ioEndpoint = value;
    }

    public void setLogOutput(boolean logOutput)
    {
        this.logOutput = logOutput;
    }

    public String getIoEndpoint()
    {
        return ioEndpoint;
    }

    public void setInterByteTimeout(int interByteTimeout)
    {
        this.interByteTimeout = interByteTimeout;
    }

    public void setExtendedMode(boolean extendedMode)
    {
        this.extendedMode = extendedMode;
    }

    public int getFirstByteTimeout()
    {
        return firstByteTimeout;
    }

    public void setResponseTime(int responseTime)
    {
        this.responseTime = responseTime;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    public int getInterByteTimeout()
    {
        return interByteTimeout;
    }

    /**
     * Start and max baud are independent fields, and nothing here compares them with each other.
     */
    public void setStartBaud(int startBaud)
    {
        this.startBaud = startBaud;
    }

    public void setEchoEnabled(boolean echoEnabled)
    {
        this.echoEnabled = echoEnabled;
    }

    public int getResponseTime()
    {
        return responseTime;
    }

    public void setMaxBaud(int maxBaud)
    {
        this.maxBaud = maxBaud;
    }

    public int getStartBaud()
    {
        return startBaud;
    }

    public void setBaudSwitchTime(int baudSwitchTime)
    {
        this.baudSwitchTime = baudSwitchTime;
    }

    public int getMaxBaud()
    {
        return maxBaud;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getBaudSwitchTime()
    {
        return baudSwitchTime;
    }

    public IECPhyIo getPhyIo()
    {
        return phyIo;
    }

    public boolean isLogOutput()
    {
        return logOutput;
    }

    public boolean isExtendedMode()
    {
        return extendedMode;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public boolean isEchoEnabled()
    {
        return echoEnabled;
    }
}
