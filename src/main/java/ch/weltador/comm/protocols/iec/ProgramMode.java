package ch.weltador.comm.protocols.iec;

/**
 * The program mode defines the access level for communication with the device.
 */
public enum ProgramMode {
    /** No password is sent after entering the programming mode. */
    P0,
    /** The password is sent after entering the programming mode. */
    P1
}
