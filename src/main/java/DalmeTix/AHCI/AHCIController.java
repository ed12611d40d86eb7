/*
 * Maps one AHCI controller through Native when the object is built, wraps the port DMA buffers
 * that Native creates in CopyBuffer objects, and unmaps the controller in Close. Index() gives 0
 * for the source controller and 1 for the other, and every Native call receives that index, so
 * mapping, buffer creation and unmapping all address the same controller. FindSourceDisk walks the
 * channels inherited from HDDController, identifies the master device on each, and attaches an
 * AHCIDisk to the first channel that reports a disk. NativeBuffers hands the wrapped buffers out
 * in pairs.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;

public class AHCIController extends HDDController {
    /**
     * The number of port buffers that the pairing in NativeBuffers expects. A different count is
     * only logged as an error and does not stop construction.
     */
    private static final int DMA_BUFFER_COUNT = 6;

    protected final long __BaseAddress;
    /**
     * Wrappers for the buffers returned by Native.CreatePortBuffers, each given its position in
     * that array. The array length follows whatever count Native returned.
     */
    protected final CopyBuffer[] __NativeBuffers;
    protected final Boolean __IsSource;

    /**
    * Protected constructor; the class is supposed to be inherited and shouldn't be instantiated directly.
    */
    protected AHCIController( boolean isSourceController, long baseAddress ) {
        super( 0,
                "SATA AHCI Controller",
                DeviceRecognizer.AddUnitTypeToName( "SATA AHCI Controller" ), true );

        // Must be assigned before the Index() calls below, because Index() unboxes this Boolean
        // and a null value would throw a NullPointerException.
        __IsSource = isSourceController;
        __BaseAddress = baseAddress;

        //Map all controller
        int mapResult = Native.MapController( Index(), __BaseAddress );
        // A negative result means the mapping failed. The constructor then throws, so no
        // controller object exists without a mapping and there is nothing to unmap.
        if( mapResult < 0 ) {
            String message = "AHCIController mapping failed";
            AtolaLogger.WriteCritical( message );
            throw new IllegalStateException( message );
        }

        // Create port buffers
        ByteBuffer[] dmaBuffers = Native.CreatePortBuffers( Index() );
        if( dmaBuffers.length != DMA_BUFFER_COUNT ) {
            AtolaLogger.WriteError( "DMA buffers creation. Quantity is " + dmaBuffers.length );
        }

        __NativeBuffers = new CopyBuffer[dmaBuffers.length];
        for( int i = 0 ; i < dmaBuffers.length ; i++ ) {
            __NativeBuffers[i] = new CopyBuffer( dmaBuffers[i], i );
        }
    }

    /**
     * The cast is unchecked, so every entry in Channels() must be an AHCIChannel. An index out of
     * range fails inside the list's get.
     */
    public AHCIChannel Channel( int index ) {
        return (AHCIChannel)Channels().get( index );
    }

    /**
    * Find source disk.
    */
    @Override
    public AHCIDisk FindSourceDisk() {
        return FindSourceDisk(-1);
    }

    /**
     * A negative channelIndex searches all channels in order, and a non-negative one restricts the
     * search to the channel whose Index() matches. Each channel probed gets an identify of its
     * master with a 2000 timeout. The first channel that detects a disk gets a new AHCIDisk as its
     * master, and that disk is returned. Null is returned when no channel matches or none reports
     * a disk.
     */
    public AHCIDisk FindSourceDisk(int channelIndex) {
        for( ATAChannel ataChannel : __Channels ) {
        	if(channelIndex >= 0 && channelIndex != ataChannel.Index()) continue;
            AHCIChannel channel = (AHCIChannel)ataChannel;
            ATAIdentifyStatusWithData status = channel.IdentifyDevice( ATADeviceLocation.dlMaster, 2000 );
            if( status.Status() == ATAIdentifyStatus.idsDiskDetected ) {
                channel.SetMasterDevice( new AHCIDisk( channel, status.DeviceInfo() ) );
                return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.AHCIDisk() : null;
            }
        }
        return null;
    }

    @Override
    public void Close() {
        // Uses the same Index() and base address as the MapController call in the constructor.
        Native.UnmapController( Index(), __BaseAddress );
    }

    /**
     * With six buffers the result is [0,1], [2,3], [4,5]. With more than six, the extra buffers
     * are left out. With fewer than six, UnpairedNativeBuffers is used instead.
     */
    public ImmutableList<CopyBuffer[]> NativeBuffers() {
        ImmutableList result;
        try {
            // Groups the buffers in pairs. When the array is too short for all pairs, the indexing
            // throws and each buffer is returned in its own single-element array.
            result = ImmutableList.of( new CopyBuffer[] { __NativeBuffers[0], __NativeBuffers[1] },
                                       new CopyBuffer[] { __NativeBuffers[2], __NativeBuffers[3] },
                                       new CopyBuffer[] { __NativeBuffers[4], __NativeBuffers[5] } );

        }
        catch( java.lang.ArrayIndexOutOfBoundsException ex ) {
            result = UnpairedNativeBuffers();
        }
        return result;
    }

    /**
     * Each native buffer in its own single-element array, one entry per port. The fallback of
     * NativeBuffers when there are too few buffers to pair.
     */
    protected ImmutableList<CopyBuffer[]> UnpairedNativeBuffers() {
        ImmutableList.Builder<CopyBuffer[]> builder = ImmutableList.builder();
        for( CopyBuffer buffer : __NativeBuffers ) {
            builder.add( new CopyBuffer[] { buffer } );
        }
        return builder.build();
    }

    /**
     * This byte is the controller id passed to every Native call in this class.
     */
    public byte Index() {
        if( __IsSource ) { return 0; } else { return 1; }
    }
}
