package DalmeTix.Enums;

/**
 * Outcome of reading a file preview from an exFAT target.
 */
public enum ExFatFilePreviewResult
{
    OK,
    NotExists,
    InvalidFileSystem,
    FileSystemError,
    DeviceError;
}
