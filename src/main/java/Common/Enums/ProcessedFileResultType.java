package Common.Enums;

/**
 * Kind of result a file processor attaches to a processed file.
 */
public enum ProcessedFileResultType
{
    Checksum;
}
