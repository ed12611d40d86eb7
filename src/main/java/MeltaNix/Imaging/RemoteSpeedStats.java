/*
 * Records which controller, channel and device a time in microseconds belongs to. For an AHCI
 * channel the GPIO index is stored as the channel index, and the channel value is narrowed to a
 * byte.
 */
package MeltaNix.Imaging;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.ATAChannel;
import DalmeTix.ReadWritable;

public class RemoteSpeedStats {
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final long __TimeInMcs;

    public RemoteSpeedStats(ReadWritable device, long timeInMcs, byte controllerIndex) {
        __ControllerIndex = controllerIndex;
        ATAChannel ch = device.Channel();
        __ChannelIndex = (byte) ((ch instanceof AHCIChannel) ? ch.GPIOIndex() : ch.Index());
        __DeviceIndex = device.Index();
        __TimeInMcs = timeInMcs;
    }
}
