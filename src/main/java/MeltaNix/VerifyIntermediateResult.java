/*
 * IntermediateResult with constructors only. The copy constructor rebuilds the disk result from
 * DiskResultAsInt as an ordinal of DiskResult, so that value must be a valid ordinal.
 */
package MeltaNix;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.ATAStatus;
import Common.Enums.DiskResult;

public class VerifyIntermediateResult extends IntermediateResult
{
    public VerifyIntermediateResult(IntermediateType type, DiskResult diskResult, long lba, int lbCount, ATAStatus status)
    {
        // Passes 0 as the additional-info byte.
        super(type, diskResult, lba, lbCount, status, (byte)0);
    }
    public VerifyIntermediateResult(IntermediateType type, long lba, int lbCount)
    {
        super(type, lba, lbCount);
    }
    public VerifyIntermediateResult(IntermediateResult intermediateResult)
    {
        super(intermediateResult.Type(), DiskResult.values()[intermediateResult.DiskResultAsInt()], 
                intermediateResult.Lba(), intermediateResult.LbCount(), intermediateResult.Status(), 
                intermediateResult.AdditionalInfo());
    }
}
