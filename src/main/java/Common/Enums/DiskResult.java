package Common.Enums;

/**
 * Outcome of a disk operation as seen above the channel level.
 * Ordinals travel over the wire (DiskResult.values()[b], .ordinal()), so the order must not
 * change; it matches the int codes 0, -1, -2, -3 used for Ok, Error, Timeout and Aborted.
 */
public enum DiskResult
{
    Ok,
    Error,
    Timeout,
    Aborted;
}
