package Common;

/**
 * Address of the device a transferred block comes from: controller, channel and device indexes,
 * as they are put into the header of a command packet.
 */
public final class TransferSource
{
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;

    public TransferSource(byte controllerIndex, byte channelIndex, byte deviceIndex)
    {
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
    }

    public byte ControllerIndex()
    {
        return __ControllerIndex;
    }

    public byte ChannelIndex()
    {
        return __ChannelIndex;
    }

    public byte DeviceIndex()
    {
        return __DeviceIndex;
    }
}
