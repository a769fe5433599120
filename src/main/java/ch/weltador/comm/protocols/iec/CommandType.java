package ch.weltador.comm.protocols.iec;

/**
 * The command type is used in the IECProtocolCommand when specifying the messages.
 */
public enum CommandType {
    /**
     * performRead builds a payload only for R1 and R2; other types send an empty one.
     */
    ROUT,
    /** Read command, the data is sent as a two-digit hex number. */
    R1,
    /** Read command, the data is sent as given. */
    R2,
    W1,
    W2,
    E2
}
