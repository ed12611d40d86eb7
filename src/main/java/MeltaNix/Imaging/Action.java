package MeltaNix.Imaging;

/**
 * Actions an imaging run can take after consecutive errors.
 */
public enum Action
{
    ChangeImagingDirection,
    PowerCycle,
    ResetDevice,
    TerminateImaging;
}
