package DalmeTix.Enums;

/**
 * Operating mode of a channel: the attached device itself, or an image file lying on the master
 * device (the master is then wrapped in a complex disk).
 */
public enum ChannelMode
{
    Device,
    FileOnMasterDevice;
}
