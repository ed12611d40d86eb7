/*
 * Callbacks for channel power changes, channel busy queries and IDE state.
 */
package DalmeTix.GPIO;

public interface GPIOEventHandler
{
	void OnPowerChange(int channelIndex, boolean isOn);

	boolean IsChannelBusy(int channelIndex);

	void InIdeStateChange(boolean isInIde);
}
