package DalmeTix.Information;

/**
 * A controller in the drives configuration sent to the client: its channels, description and
 * friendly name. The packet serializer reads the fields.
 */
public class ATAControllerInfo
{
	private final ATAChannelInfo[] __Channels;
	private final String __Description;
	private final String __FriendlyName;

	public ATAControllerInfo(ATAChannelInfo[] channels, String description, String friendlyName)
	{
		if (channels == null)
			throw new IllegalArgumentException("channels");

		__Channels = channels;
		__Description = description;
		__FriendlyName = friendlyName;
	}
}
