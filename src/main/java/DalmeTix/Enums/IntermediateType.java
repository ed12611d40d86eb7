package DalmeTix.Enums;

/**
 * Kind of a line in the log a long job (imaging, hashing, compare, scan) sends to the client:
 * None for a plain block result, the other values for events of the job.
 */
public enum IntermediateType
{
    None,
    PassCompleted,
    TestPassCompleted,
    ManualJump,
    TestJump,
    WaitingReady,
    DeviceHangs,
    DeviceNotAttached,
    DiskPoweredOff,
    ConnectionLost,
    PowerCycle,
    PowerCycleAfterErrors,
    MaxPowerCyclesWereMade,
    TooManyConsecutiveErrors,
    ActionOnErrorsTerminateImaging,
    ActionOnErrorsResetDevice,
    ActionOnErrorsChangeImagingDirection,
    HashingStoppedOnFirstBad,
    StopProcess,
    UnlockedUntilPowerCycle,
    HpaSetUntilPowerCycle,
    BitlockedSector;
}
