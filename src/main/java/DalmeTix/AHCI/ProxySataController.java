/*
 * Presents a source and an optional target AHCI controller as one HDDController. Both constructors
 * fill the inherited channel list with the source's channels, then the target's, if any. A
 * combined index below the source's channel count therefore names a source channel, and later
 * indices name target channels. Map converts both ways, and NativeBuffers joins buffer pairs in
 * the same order. The one-argument constructor leaves the target null, which NativeBuffers checks
 * for.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.HDDController;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;

public class ProxySataController extends HDDController
{

    private final SourceSataController __Source;
    private final TargetSataController __Target;
    protected final HashMap<Integer, AHCIChannel> __IndexToChannelMap;

    public ProxySataController(SourceSataController source, TargetSataController target)
    {
        super((byte) 0, "SATA AHCI Controller", "SATA Controller", true);
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(target);

        __Source = source;
        __Target = target;
        
        __Channels = new ArrayList<>();
        // The source is added first, which fixes the combined index order used by both Map
        // overloads.
        __Channels.addAll(__Source.Channels());
        __Channels.addAll(__Target.Channels());
        
        __IndexToChannelMap = new HashMap<>();
    }
    
    public ProxySataController(SourceSataController source)
    {
        super((byte) 0, "SATA AHCI Controller", "SATA Controller", true);
        Preconditions.checkNotNull(source);

        __Source = source;
        __Target = null;
        
        __Channels = new ArrayList<>();
        __Channels.addAll(__Source.Channels());
        
        __IndexToChannelMap = new HashMap<>();
    }

    public AHCIChannel Map(int allSataIndex)
    {
        // An index outside 0..size-1 raises IllegalArgumentException.
        Preconditions.checkArgument(allSataIndex >= 0 && allSataIndex < __Channels.size());

        return (AHCIChannel) __Channels.get(allSataIndex);
    }

    public AHCIChannel Channel(int allSataIndex)
    {
        return Map(allSataIndex);
    }

    public int Map(AHCIChannel channel)
    {
        Preconditions.checkNotNull(channel);

        // Compares by identity and returns the first match. With three source channels, the
        // target's first channel maps to 3; a channel that is not in the list gives -1.
        for (int i = 0; i < __Channels.size(); i++)
        {
            if (__Channels.get(i) == channel)
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public ATADisk FindSourceDisk()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte Index()
    {
        return 0;
    }
    
    @Override
    public AHCIChannel ChannelByGpioIndex(int gpioIndex)
    {
        // Narrows the inherited result with a cast.
        return (AHCIChannel)super.ChannelByGpioIndex(gpioIndex);
    }
    
    public ImmutableList<CopyBuffer[]> NativeBuffers()
    {
        ArrayList<CopyBuffer[]> allBuffers = new ArrayList<>();
        
        // Source pairs come first, matching the channel order.
        for (CopyBuffer[] buffers: __Source.NativeBuffers())
        {
            allBuffers.add(buffers);
        }
        
        if (__Target != null)
        {
            for (CopyBuffer[] buffers: __Target.NativeBuffers())
            {
                allBuffers.add(buffers);
            }
        }
        
        return ImmutableList.copyOf(allBuffers);
    }

    @Override
    public boolean ContainsIndex(int index)
    {
        // Calls the superclass method directly; a null result means no channel has that index.
        return super.ChannelByGpioIndex(index) != null;
    }

    @Override
    public ATAChannel GetChannelByIndex(int index)
    {
        // The index is treated as a GPIO index.
        return ChannelByGpioIndex(index);
    }
    
}
