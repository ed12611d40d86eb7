/*
 * Per-channel view in which power and fault state are read from the shared UnitState by this
 * channel's index, while power changes go through the GPIOMediator singleton.
 */
package DalmeTix.GPIO;

public class ChannelState implements IChannelState
{
	public ChannelState(UnitState unitState, byte channelIndex)
	{
		__ChannelIndex = channelIndex;
		__UnitState = unitState;
	}

	private final int __ChannelIndex;

	private final UnitState __UnitState;

	@Override
	public boolean GetPower()
	{
		return __UnitState.GetPower(__ChannelIndex);
	}

	@Override
	public boolean GetPowerFault()
	{
		return __UnitState.GetPowerFault(__ChannelIndex);
	}

	@Override
	public void SetPower(boolean value)
	{
		GPIOMediator.Instance().SetPower(__ChannelIndex, value);
	}
}
