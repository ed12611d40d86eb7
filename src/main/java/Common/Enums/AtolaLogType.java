package Common.Enums;

/**
 * Optional log categories that can be switched on and off at run time in AtolaLogger.
 * Sent by name, so the order does not matter.
 */
public enum AtolaLogType
{
    Hashes,
    Buffers,
    FIS;
}
