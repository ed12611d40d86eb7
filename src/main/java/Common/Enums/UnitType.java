package Common.Enums;

/**
 * Kind of unit reported to the client together with the server version.
 */
public enum UnitType
{
    DiskSenseForensic;
}
