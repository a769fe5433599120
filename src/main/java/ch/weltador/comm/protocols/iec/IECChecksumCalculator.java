package ch.weltador.comm.protocols.iec;

/**
 * Computes a simple XOR checksum, either over a whole byte array or blockwise.
 */
class IECChecksumCalculator
{
    private int checksum;
    final IECProtocolService service;

    public IECChecksumCalculator(IECProtocolService service)
    {
        this.service = service;
        reset();
    }

    /**
     * Computes a simple XOR checksum of the provided data.
     * 
     * If the provided byte array contains <SOH|STX> as first byte, they are not included in the checksum.
     * 
     * @param data The data for which the checksum will be computed
     * @return The checksum of the provided byte array
     */
    public byte computeChecksum(byte[] data)
    {
        byte chk = 0x00;
        int startIdx = 0;

        // SOH (0x01) or STX (0x02)
        if ((data[0] == 0x01) || (data[0] == 0x02))
        {
            startIdx = 1;
        }

        for (int i = startIdx; i < data.length; i++)
        {
            chk ^= data[i];
        }

        return chk;
    }

    public int getChecksum()
    {
        return checksum;
    }

    /**
     * Running XOR that is independent of computeChecksum. Feeding the same value twice cancels it
     * out.
     */
    public int updateChecksum(int value)
    {
        this.checksum ^= value;
        return checksum;
    }

    public void reset()
    {
        checksum = 0x00;
    }
}
