package DalmeTix.Enums;

/**
 * Drive family set by the client for the current disk; it picks the family-specific S.M.A.R.T.
 * attribute names (keys SMARTAttribute_&lt;id&gt;_&lt;family name&gt;), so the names must match
 * those keys.
 */
public enum DriveFamily
{
    SeagateSt3,
    SeagatePost2010,
    Wdm,
    SsdApacer,
    SsdCrucial,
    SsdHP,
    SsdIntel,
    SsdIntenso,
    SsdKingston,
    SsdSamsung,
    SsdSandisk,
    SsdSiliconPower,
    SsdToshiba,
    SsdTranscend,
    SsdWd;
}
