package Common.Enums;

/**
 * Kind of processing applied to each file found by ProcessWithFilesWorker.
 */
public enum ProcessWithFilesType
{
    CalculateHash;
}
