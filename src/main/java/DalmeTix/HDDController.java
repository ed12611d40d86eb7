package DalmeTix;

/**
 * This abstract class allows to control ATA HDD controller.
 * Inherit its classes to support some specific HDD controllers.
 * The class manage attached HDD via controller's channels, etc.
 */
public abstract class HDDController extends ATAController
{
    //True if the controller has a built-in source port; FindSourceDisk() serves it.
    protected final boolean __HasSourcePort;

    /**
     * hasSourcePort is fixed for the controller's lifetime.
     */
    public HDDController(int index,
                         String description,
                         String friendlyName,
                         boolean hasSourcePort)
    {
        super(index, description, friendlyName);
        __HasSourcePort = hasSourcePort;
    }

    /**
     * If HDDController has integrated source port
     */
    public boolean HasSourcePort()
    {
        return __HasSourcePort;
    }

    /**
     * Finds the disk attached to the controller's source port.
     */
    public abstract ATADisk FindSourceDisk();
}
