package Common.Enums;

/**
 * Kind of data written by the fill/erase operations.
 * The client sends the ordinal as a byte (FillType.values()[typeByte]), so the order must not
 * change.
 */
public enum FillType
{
    Pattern,
    Random,
    LBANumber,
    SecurityErase,
    NIST,
    DoD,
    Gost;
}
