package MeltaNix.Communication;

import Communication.Tcp.TcpCommunicationException;

import MeltaNix.DrivesMediator;
import MeltaNix.DrivesMediatorStub;

/**
 * Test router that does not connect anywhere; it only records that ConnectionEstablished was
 * received.
 */
public class CommandPacketRouterStub extends CommandPacketRouter
{
    public CommandPacketRouterStub()
    {
        super();
        // The parameterless form swaps the mediator for a DrivesMediatorStub after the base
        // constructor has run.
        __DrivesMediator = new DrivesMediatorStub();
    }

    /** 
     Creates the stub router for the given mediator without any connection.
     
     @param mediator Drives mediator to route commands to.
    */
    public CommandPacketRouterStub(DrivesMediator mediator) throws TcpCommunicationException
    {
        super(mediator, null, null);
    }

    /**
     Set once ConnectionEstablished has been received.
    */
    public boolean __IsConnectionEstablished = false; 
    /**
     * The base class handling is not run; only the flag is set.
     */
    @Override
    public void ConnectionEstablished()
    {
        __IsConnectionEstablished = true;
    }
}
