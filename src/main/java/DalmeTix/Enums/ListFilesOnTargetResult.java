package DalmeTix.Enums;

/**
 * Outcome of listing the files of an exFAT target.
 */
public enum ListFilesOnTargetResult
{
    OK,
    InvalidFileSystem,
    DeviceError;
}
