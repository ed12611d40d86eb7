package DalmeTix.Enums;

/**
 * Order in which a media scan walks the disk. The client sends the ordinal as a byte
 * (MediaScanType.values()[b]), so the order must not change.
 */
public enum MediaScanType
{
    Linear,
    Backward,
    Fast;
}
