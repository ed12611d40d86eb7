/*
 * Runs a set of start-of-match regexes over each block and reports, for every start position, the
 * longest match together with 20 bytes of context on each side. During a scan, each callback packs
 * a match's length and pattern index into __Matches, keyed by start offset relative to the current
 * block plus 65536. This lets matches that begin in the kept previous data be recorded too.
 * AfterFeed then walks the array, builds each context buffer from the current block or from
 * previous plus current data, and serializes it. It also clears the handled slots and restores the
 * buffer's position and limit saved by BeforeFeed.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class HyperscanSOMSearcher extends HyperscanSearcherBase
{
    /**
     * Each nonzero slot holds length in the low 16 bits and pattern index in the high 16 bits;
     * index 65536 is the block's first byte.
     */
    private final int[] __Matches = new int[(4224 * 512)];
    private boolean __AtLeastOneMatch = false;
    private int __Pos;
    private int __Lim;
    private final SomSerializer __Serializer;

    private class SomSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        short RegexNumber;
        long FromByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte)ArtifactType.SOMRegex.ordinal());
            dest.putShort(RegexNumber);
            dest.putLong(FromByte);
            dest.putInt(Match.remaining());
            dest.put(Match);
        }

        @Override
        int MatchSize()
        {
            // Uses Match.remaining(), which Serialize consumes by putting Match, so the size must
            // be taken before serializing.
            return 1 + 2 + 8 + 4 + Match.remaining();
        }
    }

    HyperscanSOMSearcher(ArrayList<String> regexes, ArtifactsDeque artifacts, int sectorSize) throws HyperscanException
    {
        super(artifacts, 65536, sectorSize);

        Preconditions.checkNotNull(regexes);
        Preconditions.checkNotNull(artifacts);
        // The pattern index is stored as a short and in 16 bits of a slot, so the count must stay
        // below Short.MAX_VALUE.
        Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);

        __Patterns = regexes.toArray(new String[regexes.size()]);

        int size = __Patterns.length;
        __Regex = HyperscanRegex.Create(
                __Patterns,
                CreateCallbacks(size),
                HyperscanExpressionExtensions.Empty(size),
                GetRegexFlags(size)
        );

        __Regex.Compile();
        __Serializer = new SomSerializer();
    }

    static int[] GetRegexFlags(int size)
    {
        int[] flags = new int[size];
        HyperscanHelpers.SetSOMFlags(flags);

        return flags;
    }

    private HyperscanCallback [] CreateCallbacks(int count)
    {
        HyperscanCallback[] callbacks = new HyperscanCallback[count];
        for(int i = 0; i < callbacks.length; i++)
        {
            final int callbackNum = i;
            callbacks[i] = new HyperscanCallback(){
                @Override
                public boolean OnMatch(long from, long toExclusive)
                {
                    // A start of -1 carries no start position, so nothing can be stored.
                    if(from == -1)
                        return false;

                    __AtLeastOneMatch = true;

                    // Stream offsets count from the start of continuous data; subtracting the gap
                    // to the current block gives block-relative positions. For example, with bases
                    // 0 and 1,048,576, a match from 1,048,570 to 1,048,580 gives relativeTo 4 and
                    // relativeFrom -6, slot 65530.
                    int relativeTo = (int)(toExclusive  - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset));
                    int relativeFrom = relativeTo - (int)(toExclusive - from);

                    //matches starting before the kept previous data can't be stored
                    if(relativeFrom + 65536 < 0)
                    {
                        AtolaLogger.WriteError(String.format("HyperscanSOM past horizon. from: %d, to:%d, __CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d",
                                from, toExclusive, __CurrentDataBaseOffset, __ContinuousDataBaseOffset));
                        return false;
                    }

                    short length = (short)(toExclusive - from);
                    int previousValue = __Matches[65536+relativeFrom];
                    int previousLength = previousValue  & 0x0000FFFF;

                    // Only the longest match per start offset is kept, so a later shorter match
                    // from another pattern does not replace it.
                    if(length > previousLength)
                    {
                        __Matches[65536+relativeFrom] = length  | (callbackNum << 16);
                    }

                    return false;
                }
           };
        }

        return callbacks;
    }

    @Override
    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        super.BeforeFeed(data, dataRange, isLastBlock, artifacts);

        __AtLeastOneMatch = false;
        // Saved so that AfterFeed can reset the buffer after slicing and repositioning it.
        __Pos = data.position();
        __Lim = data.limit();

        return true;
    }

    @Override
    protected void AfterFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException
    {
        if(__AtLeastOneMatch)
        {
            int length, patternNumber;
            long realOffset;
            int relativeOffset;
            ByteBuffer match;

            // Slots not handled in this pass keep their value.
            for (int i = 0; i < __Matches.length; i++)
            {
                if (__Matches[i] == 0)
                    continue;

                data.position(__Pos).limit(__Lim);
                relativeOffset = i - 65536;
                length = __Matches[i]  & 0x0000FFFF;

                // 20 bytes of context on each side: a 10-byte match at relative offset 100 gives a
                // 50-byte buffer covering 80 to 130.
                int fromOffset = relativeOffset  - 20;
                int lengthOverlapped = length + 2 * 20;

                // Matches whose context would reach the block's limit are not reported.
                if (__Pos + lengthOverlapped + fromOffset >= data.limit())
                    continue;

                // Context that starts before the kept previous data (first block, after a gap)
                // cannot be built, so the match is dropped, as HyperscanSearcher does.
                if (fromOffset + __PreviousData.Size() < 0)
                {
                    __Matches[i] = 0;
                    continue;
                }

                patternNumber = (__Matches[i] >> 16)  & 0x0000FFFF;

                // The context starts in previous data, so it is copied into a new buffer:
                // |fromOffset| bytes from previous data, then the rest from the current block.
                if(fromOffset < 0)
                {
                    if(__PreviousData.IsEmpty() || __CurrentDataBaseOffset <= 0)
                        throw new HyperscanException("Negative offset on first block or after reset!");

                    match = ByteBuffer.allocateDirect(lengthOverlapped);
                    match.limit(Math.abs(fromOffset)); //go to the middle - allow for the one before
                    __PreviousData.CopyToMatch(match, fromOffset);
                    data.position(__Pos).limit(__Pos + lengthOverlapped + fromOffset);
                    match.limit(lengthOverlapped);
                    match.put(data);
                    // Resets position to 0 and limit to capacity so the whole context is
                    // serialized.
                    match.clear();
                }
                else
                {
                    data.position(__Pos + fromOffset).limit(data.position() + lengthOverlapped);
                    // The slice shares the block's memory; serializing advances only the slice.
                    match = data.slice();
                }

                // Converts to an absolute byte offset; the log below splits it into LBA and
                // in-sector offset, for example 1,049,000 with 512-byte sectors gives LBA 2048,
                // offset 424.
                realOffset = relativeOffset + __CurrentDataBaseOffset;

                try
                {
                    __Serializer.FromByte = realOffset;
                    __Serializer.RegexNumber = (short)patternNumber;
                    __Serializer.Match = match;

                    __Dequeue.AddOne(__Serializer);
                }
                catch (Throwable e)
                {
                    AtolaLogger.Write(String.format("Match handler failed. PatternNumber: %s, LBA: %d, offset: %d", patternNumber, realOffset / __SectorSize, realOffset % __SectorSize));
                    AtolaLogger.WriteError(e);
                }

                // Clearing the slot keeps the match from being reported again on the next block.
                __Matches[i] = 0;
            }
        }

        data.position(__Pos).limit(__Lim);
    }

    @Override
    public void close() throws Exception
    {
        __Regex.close();
    }
}
