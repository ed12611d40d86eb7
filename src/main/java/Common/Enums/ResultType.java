package Common.Enums;

/**
 * Selects which payload of a Common.Result is meaningful.
 */
public enum ResultType
{
    Nothing,
    Text,
    Number,
    Bytes,
    Strings,
    Blocks;
}
