package DalmeTix.Enums;

/**
 * Outcome of creating a file on an exFAT target.
 */
public enum ExFatFileCreationResult
{
    OK,
    AlreadyExist,
    NoFreeSpace,
    InvalidFileSystem,
    FileError,
    DeviceError;
}
