package Common.Enums;

/**
 * Outcome of a low-level ATA command or ready wait on a channel.
 * Ordinals are sent to the client, so the order must not change: ataOk first, then the codes in
 * the order of the native FIS results -1..-4 (see AHCIChannel.ConvertToAtaResult), then
 * ataHangUp.
 */
public enum ATAResult
{
    ataOk,
    ataERR,
    ataUserAborted,
    ataDRQTimeout,
    ataRDYTimeout,
    ataHangUp;
}
