/*
 * Runs one protocol command on its own thread. It first asks the service for the IO lock with the
 * binder's current settings, then dispatches by command type to read, write or readout. Any
 * exception is reported to the front end as message 2999, and the physical IO is closed afterwards
 * in every case.
 */
package ch.weltador.comm.protocols.iec;

class IECCommandThread extends Thread
{
    private final IECProtocolCommand command;
    final IECProtocolBinder binder;

    IECCommandThread(IECProtocolBinder binder, IECProtocolCommand command)
    {
        super();
        this.binder = binder;
        this.command = command;
    }

    @Override
    public void run()
    {
        // When the lock is refused nothing runs and nothing is closed, so the command is not
        // executed at all.
        if (binder.service.ioLock(binder.settings))
        {
            try
            {
                CommandType type = command.getCommand();

                switch (type)
                {
                case R1:
                case R2:
                    binder.service.performRead(binder.settings, command);
                    break;
                case W1:
                case W2:
                case E2:
                    binder.service.performWrite(binder.settings, command);
                    break;
                case ROUT:
                    binder.service.performReadout(binder.settings, command);
                default:
                    break;
                }
            }
            catch (Exception e)
            {
                // Report the failure to the front end.
                binder.service.sendMessage(2999, "iec-error", e.getMessage(), binder.settings);
            }
            finally
            {
                binder.service.closePhyIo(binder.settings);
            }
        }
    }
}
