package ch.weltador.comm.protocols.iec;

import android.os.Binder;
import android.os.Handler;

/**
 * Binder for interaction with the IECProtocolService.
 */
public class IECProtocolBinder extends Binder
{
    /**
     * Holds a copy, so later changes to the caller's object do not reach commands. It stays null
     * until setSettings is called.
     */
    IECProtocolSettings settings;
    final IECProtocolService service;

    public IECProtocolBinder(IECProtocolService service)
    {
        super();
        this.service = service;
    }

    public void setHandler(Handler handler)
    {
        service.handler = handler;
    }

    /**
     * Executes the given command.
     * 
     * @param task
     *            Command to be executed.
     */
    public void execute(IECProtocolCommand task)
    {
        new IECCommandThread(this, task).start();
    }

    /**
     * Sets the communication parameters.
     * 
     * @param settings
     *            Parameters to be set.
     */
    public void setSettings(IECProtocolSettings settings)
    {
        this.settings = IECProtocolSettings.copy(settings);
    }

    /**
     * Sets the physical IO.
     * 
     * @param phyIo
     *            Implementation of the physical IO.
     */
    public void setPhyIo(IECPhyIo phyIo)
    {
        service.physicalIo = phyIo;
    }
}
