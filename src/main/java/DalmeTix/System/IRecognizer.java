/*
 * Probe contract; shown implementations may return null or an empty array.
 */
package DalmeTix.System;

import DalmeTix.ATAController;

public interface IRecognizer
{
    ATAController[] FindDrives();        
}
