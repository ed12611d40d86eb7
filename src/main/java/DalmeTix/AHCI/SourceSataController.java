/*
 * Source-side AHCI controller: it passes true and the base address to AHCIController. Its native
 * buffers are grouped as pairs (0,1), (2,3) and (4,5).
 */
package DalmeTix.AHCI;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

public class SourceSataController extends AHCIController
{   
    public SourceSataController(long baseAddress)
    {
        super(true, baseAddress);
    }

    @Override
    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        ImmutableList result;
        
        try
        {
            // With fewer than six buffers the array access throws, and the catch falls back to
            // UnpairedNativeBuffers.
            result = ImmutableList.of(
            new CopyBuffer[]{__NativeBuffers[0], __NativeBuffers[1]},
            new CopyBuffer[]{__NativeBuffers[2], __NativeBuffers[3]},
            new CopyBuffer[]{__NativeBuffers[4], __NativeBuffers[5]}
        );
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            result = UnpairedNativeBuffers();
        }
        
        return result;
    }
    
}
