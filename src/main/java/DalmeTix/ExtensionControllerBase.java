package DalmeTix;

/**
 * Base class for extension controllers
 */
public abstract class ExtensionControllerBase extends HDDController {

    /**
     * Index of GPIO for external extensions
     */
    public static final int GPIO_INDEX = 9;

    /**
     * Initializes instance of extensin controller base
     * @param description Controller full description
     * @param friendlyName Controller friendly name
     */
    public ExtensionControllerBase(
            String description, String friendlyName) {
        super(0, description, friendlyName, true);
    }

    /**
     * Returns GPIO index to use for the specified ATA channel
     *
     * @param channel ATA channel belonged to the adapter
     * @return GPIO index
     */
    public int GpioIndexByChannel(ATAChannel channel) {
        // Every channel gets the same index, 9. Subclasses override this to give channels
        // different indexes.
        return GPIO_INDEX;
    }
}
