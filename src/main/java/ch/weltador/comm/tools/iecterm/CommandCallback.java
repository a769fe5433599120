package ch.weltador.comm.tools.iecterm;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;

// methods which the host activity has to implement to receive the commands of the fragments
public interface CommandCallback {
    // when a fragment's button has built a command for the device
    void onCommandReceived(IECProtocolCommand command);
}
