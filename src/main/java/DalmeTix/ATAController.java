package DalmeTix;

import java.util.ArrayList;

/**
 * Class encapsulating IDE (ATA) controller functionality
 */
public abstract class ATAController
{
	/**
	 * Maximum allowed number of channels per controller.
	 */
	public final static int MAX_CHANNEL_COUNT_PER_CONTROLLER = 6;

	/**
	 * Channel collection
	 */
	protected ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();

	/**
	 * Created empty in the constructor and returned as the live list, not a copy.
	 */
	private final ArrayList<ATAController> __SubControllers;

	protected final String __Description;
	protected final String __FriendlyName;
	/**
	 * Multiplied by MAX_CHANNEL_COUNT_PER_CONTROLLER in ATAChannel.UniqueIndex, so each controller
	 * must get a different base.
	 */
	protected final int __UniqueIndexBase;

	/**
	 * Constructs ATA controller
	 * @param uniqueIndexBase sequential 'virtual' index
	 * @param description controller description
	 * @param friendlyName friendly controller name
	 */
	public ATAController(int uniqueIndexBase, String description, String friendlyName)
	{
		__Description = description;
		__FriendlyName = friendlyName;
		__SubControllers = new ArrayList<ATAController>();
		__UniqueIndexBase = uniqueIndexBase;
	}

	public int UniqueIndexBase()
	{
		return __UniqueIndexBase;
	}

	public String FriendlyName()
	{ return __FriendlyName; }

	public String Description()
	{ return __Description; }

	public final ArrayList<ATAChannel> Channels()
	{ return  __Channels; }

	public boolean ContainsIndex(int index)
	{
		// Compares the channel's byte index, so indexes above 127 never match.
		return __Channels.stream().anyMatch(it -> it.Index() == index);
	}

	public ATAChannel GetChannelByIndex(int index)
	{
			// Returns the first channel with this index, or null if there is none.
			return __Channels.stream().filter(it -> it.Index() == index).findFirst().orElse(null);
	}

	public ArrayList<ATAController> SubControllers()
	{
		return __SubControllers;
	}

	/**
	 * Called when connection is established
	 */
	public void OnConnectionEstablished()
	{
	}

	/**
	 * Returns the position in the list, not the channel's own index, and -1 if the channel is not
	 * present.
	 */
	public int ChannelIndex(ATAChannel channel)
	{
		if (channel == null)
			throw new IllegalArgumentException("channel");

		for (int i = 0; i < __Channels.size(); i++)
		{
			if (channel == __Channels.get(i))
				return i;
		}

		return -1;
	}

	/**
	 * Returns the first match, or null if there is none. GPIOIndex defaults to the channel index.
	 */
	public ATAChannel ChannelByGpioIndex(int gpioIndex)
	{
		for (final ATAChannel channel : __Channels)
		{
			if(channel.GPIOIndex() == gpioIndex)
				return channel;
		}
		return  null;
	}

	/**
	 * Closes the controller
	 */
	public void Close()
	{

	}
}
