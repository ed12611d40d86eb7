/*
 * A source-side SATA controller whose NativeBuffers pairs twelve buffers into six entries, [0,1]
 * through [10,11], instead of the three pairs of AHCIController. With fewer than twelve buffers
 * the indexing throws and UnpairedNativeBuffers returns each buffer alone, and buffers beyond
 * twelve are left out. Construction is handed to SourceSataController with the given base address.
 */
package DalmeTix.AHCI;

import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

public class DevboardSataController extends SourceSataController {
    public DevboardSataController( final long baseAddress ) {
        super( baseAddress );
    }

    @Override
    public ImmutableList<CopyBuffer[]> NativeBuffers() {
        ImmutableList result;
        try {
            result = ImmutableList.of( new CopyBuffer[] { __NativeBuffers[0], __NativeBuffers[1] },
                                       new CopyBuffer[] { __NativeBuffers[2], __NativeBuffers[3] },
                                       new CopyBuffer[] { __NativeBuffers[4], __NativeBuffers[5] },
                                       new CopyBuffer[] { __NativeBuffers[6], __NativeBuffers[7] },
                                       new CopyBuffer[] { __NativeBuffers[8], __NativeBuffers[9] },
                                       new CopyBuffer[] { __NativeBuffers[10], __NativeBuffers[11] } );
        }
        catch( java.lang.ArrayIndexOutOfBoundsException ex ) {
            result = UnpairedNativeBuffers();
        }
        return result;
    }
}
