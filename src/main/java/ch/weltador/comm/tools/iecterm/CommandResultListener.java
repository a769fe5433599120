package ch.weltador.comm.tools.iecterm;

// methods which the command fragments have to implement to update the results
public interface CommandResultListener {
    // when the command result is back from the device
    void onResult(boolean resultState);
}
