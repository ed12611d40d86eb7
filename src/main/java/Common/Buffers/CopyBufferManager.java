/*
 * Hands out reusable copy buffers from fixed pools through one shared instance: a common pool that
 * Configure creates, and optional per-port native pools that the caller passes in. Allocation
 * picks a pool, where a negative port means the common pool. It then polls that pool under a
 * single lock for the first free buffer, sleeping between empty rounds until a cap is passed.
 * Buffers are freed either by matching a pool slot or by owner, and every freeing path then logs
 * the names of buffers still allocated. Configure must run before any allocation.
 */
package Common.Buffers;

import Common.AtolaLogger;
import Common.CopyBufferAllocationException;
import Common.Enums.AtolaLogType;
import Common.Helper;
import Common.Native;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public final class CopyBufferManager
{
    /**
     * The check is attempts > MAX, so 2501 rounds run, each empty one followed by
     * Helper.ThreadSleep(1), before the timeout exception is thrown on the next round.
     */
    private static final int MAX_ALLOCATION_ATTEMPTS = 2500;

    /**
     * Common pool, rebuilt by each Configure call. It stays null until then, which
     * AllocateInternal reports as not configured and FreeAll treats as nothing to free.
     */
    private CopyBuffer[]                __CommonBuffers;
    /**
     * One buffer array per port, indexed by the port number given to native allocation. It holds
     * whatever Configure received, including null.
     */
    private ImmutableList<CopyBuffer[]> __NativeBuffers;

    private static final CopyBufferManager  __Instance = new CopyBufferManager();
    /**
     * Guards pool searches, claims, frees and pool replacement, so two threads cannot both claim
     * the same free buffer.
     */
    private final        Object             __BuffersLock = new Object();

    // SINGLETON
    private CopyBufferManager()
    {
    }

    /**
     * The name list is only built while Buffers logging is on, so the loops over both pools cost
     * nothing otherwise.
     */
    private void LogAllocatedBuffers()
    {
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Buffers))
        {
            StringBuilder in_Message = new StringBuilder();
            for (final CopyBuffer __CommonBuffer : __CommonBuffers)
            {
                if (!(__CommonBuffer.IsFree() ))
                {
                    in_Message.append(__CommonBuffer.AliasName()).append(", ");
                }
            }

            if (__NativeBuffers != null)
            {
                for (final CopyBuffer[] __NativeBuffer : __NativeBuffers)
                {
                    for (final CopyBuffer aNativeBuffer : __NativeBuffer)
                    {
                        if (!(aNativeBuffer.IsFree() ))
                        {
                            in_Message.append(aNativeBuffer.AliasName()).append(", ");
                        }
                    }
                }
            }

            AtolaLogger.Write(AtolaLogType.Buffers, "[STA] %s", in_Message);
        }
    }

    /**
     * The search and the claim happen inside the same locked block, so the buffer found cannot be
     * taken by another thread in between. The lock is released between rounds so that Free can get
     * in while a caller waits.
     */
    private CopyBuffer AllocateInternal( int           count,
                                         Object        owner,
                                         int           portNumber ) throws CopyBufferAllocationException
    {
        if( __CommonBuffers == null )
        {
            throw new CopyBufferAllocationException( "CopyBufferManager is not configured" );
        }

        CopyBuffer __Buffer = null;

        int attempts = 0;
        while (__Buffer == null)
        {
            if (attempts > MAX_ALLOCATION_ATTEMPTS)
            {
                throw new CopyBufferAllocationException("CopyBuffer allocation timeout: " + Thread.currentThread().getName());
            }

            synchronized (__BuffersLock)
            {
                __Buffer = SearchBuffer(CopyBufferState.Free, portNumber);
                if (__Buffer != null)
                {
                    // Clears any compressed flag left from a previous use, because
                    // AllocateCompressedBuffer sets it on buffers that later go back to the pool.
                    __Buffer.SetByteBufferCompressed(false);
                    __Buffer.Allocate(count, owner);
                }
            }

            if (__Buffer == null)
            {
                // The sleep happens outside the lock, so waiting does not block threads that are
                // freeing buffers.
                Helper.ThreadSleep(1);
            }

            ++attempts;
        }

        return __Buffer;
    }

    /**
     * Linear scan that returns the first buffer in the given state, so lower indices are reused
     * first, or null when none match. Callers hold __BuffersLock.
     */
    private CopyBuffer SearchBuffer(CopyBufferState state, int portNumber)
    {
        CopyBuffer[] __BuffersPool = (portNumber < 0 ) ? __CommonBuffers : __NativeBuffers.get( portNumber );

        for (final CopyBuffer __Buffer : __BuffersPool)
        {
            if (__Buffer.State().equals(state)) return (__Buffer);
        }

        return null;
    }

    private void FreeInternal(CopyBuffer buffer, Object owner)
    {
        // Calls Free repeatedly until the buffer reports Free or its owner no longer equals owner,
        // so buffers of other owners are left untouched.
        while (buffer.State() != CopyBufferState.Free && owner.equals(buffer.Owner()))
        {
            buffer.Free();
        }
    }

    /**
     * Frees only when buffer equals this pool slot, and reports the match so the caller's scan can
     * stop at the first hit.
     */
    private boolean FreeInternal(CopyBuffer poolBuffer, CopyBuffer buffer)
    {
        if (poolBuffer.equals(buffer))
        {
            buffer.Free();
            return (true);
        }
        return (false);
    }

    public static CopyBufferManager Instance()
    {
        return(__Instance);
    }

    /**
     * Configures copy buffers; a repeated call replaces the common buffers with newly created ones
     *
     * @param count         count of buffers
     * @param bufferSize    size of each buffer
     * @param nativeBuffers native buffers, one set per port
     */
    public void Configure(int count,
                          int bufferSize,
                          ImmutableList<CopyBuffer[]> nativeBuffers)
    {
        if (bufferSize <= 0)
        {
            throw new IllegalArgumentException( "bufferSize <= 0" );
        }
        if (count <= 0)
        {
            throw new IllegalArgumentException( "count <= 0" );
        }

        synchronized (__BuffersLock)
        {
            __NativeBuffers = nativeBuffers;

            __CommonBuffers = new CopyBuffer[count];
            for (int idx = 0; idx < __CommonBuffers.length; idx ++)
            {
                // The second argument is the index as text, so the fourth buffer is created with
                // "3".
                __CommonBuffers[idx] = new CopyBuffer(bufferSize, Integer.toString(idx));
            }
        }
    }

    public CopyBuffer AllocateCommonBuffer( int           allocationCount,
                                            Object        owner ) throws CopyBufferAllocationException
    {
        if ( allocationCount < 1   )
        {
            throw new IllegalArgumentException( "allocationCount < 1" );
        }
        if ( owner  == null        )
        {
            throw new IllegalArgumentException( "owner" );
        }

        // A port of -1 selects the common pool in AllocateInternal.
        return( AllocateInternal( allocationCount, owner, -1 ) );
    }

    public CopyBuffer Allocate(CopyBufferAllocatable allocateble) throws CopyBufferAllocationException
    {
        // A port of 0 or more selects that port's native pool and any negative port selects the
        // common pool. Either way the allocatable itself is recorded as the owner.
        return (allocateble.NativePortNumber() >= 0) ?
                AllocateNativeBuffer(1, allocateble, allocateble.NativePortNumber()) :
                AllocateCommonBuffer( 1, allocateble );
    }

    public CopyBuffer AllocateNativeBuffer( int           allocationCount,
                                            Object        owner,
                                            int           portNumber ) throws CopyBufferAllocationException
    {
        Preconditions.checkArgument( allocationCount > 0                               );
        Preconditions.checkNotNull ( owner                                             );
        Preconditions.checkNotNull ( __NativeBuffers                                              );
        // The port must index an existing native set; with three sets, for example, valid ports
        // are 0 to 2.
        Preconditions.checkArgument( ( portNumber >= 0 && portNumber < __NativeBuffers.size() ) );

        final CopyBuffer buffer = AllocateInternal( allocationCount, owner, portNumber );
        // Native buffers always get size 2097152 after the claim, whatever allocationCount was.
        buffer.SetSize( 2097152 );
        return( buffer );
    }

    public CopyBuffer AllocateNativeBuffer( Object        owner,
                                            int           portNumber ) throws CopyBufferAllocationException
    {
        return( AllocateNativeBuffer( 1, owner, portNumber ) );
    }

    /**
     * Releases one buffer by finding the pool slot equal to it, without checking the owner. Null
     * or already free buffers return at once and skip the logging.
     */
    public void Free( CopyBuffer __Buffer )
    {
        if (
                ( __Buffer == null ) ||
                        ( __Buffer.IsFree() )
                )
        {
            return;
        }

        try
        {
            synchronized (__BuffersLock)
            {
                // The buffer's own native flag decides which pool family is searched.
                if( __Buffer.IsNative() )
                {
                    for (final CopyBuffer[] copyBuffers : __NativeBuffers)
                    {
                        for (final CopyBuffer poolBuffer : copyBuffers)
                        {
                            if (FreeInternal(poolBuffer, __Buffer)) return;
                        }
                    }
                }
                else
                {
                    for (final CopyBuffer poolBuffer : __CommonBuffers)
                    {
                        if (FreeInternal(poolBuffer, __Buffer)) return;
                    }
                }
            }
        }
        finally
        {
            // Runs even when a match returns early from inside the lock.
            LogAllocatedBuffers();
        }
    }

    /**
     * Releases every buffer in both pools whose owner equals owner, so a holder can drop all its
     * buffers without tracking each one.
     */
    public void FreeAll( Object owner )
    {
        if ( owner  == null )
        {
            throw new IllegalArgumentException( "owner" );
        }

        if ( __CommonBuffers == null )
        {
            return;
        }

        synchronized (__BuffersLock)
        {
            for (final CopyBuffer buffer : __CommonBuffers)
            {
                FreeInternal(buffer, owner);
            }

            if (__NativeBuffers != null)
            for (final CopyBuffer[] buffers : __NativeBuffers)
            {
                for (final CopyBuffer buffer : buffers)
                {
                    FreeInternal(buffer, owner);
                }
            }
        }

        // This message is written with no log type, unlike the Buffers-typed list that follows.
        AtolaLogger.Write("[FRE] All copy buffers made FREE for owner: " + owner.toString());
        LogAllocatedBuffers();
    }

    /**
     * Warning - use with caution: frees every buffer regardless of its owner, so threads
     * still holding these buffers keep using buffers that are no longer allocated to them
     */
    public void FreeAllIgnoringOwners()
    {
        synchronized (__BuffersLock)
        {
            for (final CopyBuffer buffer : __CommonBuffers)
            {

                // Same repeat-until-free loop as FreeInternal, but with no owner condition.
                while (buffer.State() != CopyBufferState.Free)
                {
                    buffer.Free();
                }
            }

            for (final CopyBuffer[] nativeBufferPort : __NativeBuffers)
            {
                for (final CopyBuffer buffer  : nativeBufferPort)
                {
                    while (buffer.State() != CopyBufferState.Free)
                    {
                        buffer.Free();
                    }
                }
            }
        }

        AtolaLogger.Write(AtolaLogType.Buffers,"[FRE] All copy buffers made FREE ignoring owner");
        LogAllocatedBuffers();
    }

    /**
     * The report lists the common pool summary first, then a Native header, then one summary per
     * port in port order.
     */
    public String GetBuffersState()
    {
        final StringBuilder result = new StringBuilder();

        synchronized (__BuffersLock)
        {
            result.append(GetBuffersStateInternal( __CommonBuffers ));

            result.append("\n");
            result.append("--- Native ---");
            result.append("\n");
            result.append("\n");

            for (final CopyBuffer[] nativeBufferSet : __NativeBuffers)
            {
                result.append( GetBuffersStateInternal( nativeBufferSet ));
            }
        }

        return(result.toString());
    }

    /**
     * Only buffers in Allocated state are counted. For example, 2 allocated out of 8 with aliases
     * 1 and 5 gives "[2/8] 1 5 ", then a blank line, then each of those buffers' toString
     * separated by blank lines.
     */
    private String GetBuffersStateInternal( CopyBuffer[] buffers )
    {
        StringBuilder ids = new StringBuilder();
        StringBuilder add = new StringBuilder();
        int locked = 0;

        for ( CopyBuffer buffer : buffers )
        {
            if (buffer.State() == CopyBufferState.Allocated)
            {
                locked++;
                ids.append( buffer.AliasName() ).append( " " );
                add.append( buffer.toString() ).append( "\n\n" );
            }
        }

        return(
                String.format(
                        "[%d/%d] %s\n\n%s",

                        locked,
                        buffers.length,
                        ids.toString(),
                        add.toString()
                )
        );
    }

    /**
     * Compresses bufferToCompress into a fresh common buffer owned by owner, and returns whichever
     * buffer holds the data afterwards. That is either the compressed buffer, with the source
     * freed, or the source itself, flagged uncompressed. Callers must keep the returned buffer,
     * not the argument.
     */
    public CopyBuffer AllocateCompressedBuffer( CopyBuffer bufferToCompress,
                                                Object     owner              ) throws CopyBufferAllocationException
    {
        if ( owner  == null )
        {
            throw new IllegalArgumentException( "owner" );
        }

        if ( bufferToCompress  == null )
        {
            throw new IllegalArgumentException( "bufferToCompress" );
        }

        if ( bufferToCompress.Buffer()  == null )
        {
            throw new IllegalArgumentException( "bufferToCompress.ByteBuffer()" );
        }

        CopyBuffer __CompressedBuffer = AllocateCommonBuffer( 1, owner );

        int         in_CompressionPercent       = 75;
        int         in_UncompressedDataLength   = bufferToCompress.Size();
        int         in_CompressedBufferSize     = Native.CompressBufferLZ4 (
                bufferToCompress.Buffer         (),
                in_UncompressedDataLength   ,
                __CompressedBuffer.Buffer       (),
                in_CompressionPercent
        );

        // A result of zero, or one not smaller than the input, means nothing was gained; 4096
        // bytes in and 4096 out, for example, takes this branch and returns the extra buffer to
        // the pool.
        if (
                ( in_CompressedBufferSize == 0                         ) ||
                        ( in_CompressedBufferSize >= in_UncompressedDataLength )
                )
        {
            // ничего не вышло с компрессией:
            // эти данные не подлежат упаковке или выходной буфер меньше входного
            Free(__CompressedBuffer);

            bufferToCompress.SetByteBufferCompressed( false );
            return( bufferToCompress );
        }

        __CompressedBuffer.SetByteBufferCompressed( true );
        // The compressed buffer takes the source's result and the compressed length as its size
        // before the source is freed, since freeing may clear the source.
        __CompressedBuffer.SetResultAndSize( bufferToCompress.Result(), in_CompressedBufferSize );

        // освобождаем несжатый буфер
        Free( bufferToCompress );

        // возвращаем сжатый
        return(__CompressedBuffer);
    }

    /**
     * Searches every port in port order and returns the first native buffer whose external index
     * matches, or null when none does.
     */
    public CopyBuffer NativeBuffer( int externalBufferId )
    {
        Preconditions.checkArgument( externalBufferId >= 0                    );

        for ( int portIdx = 0; portIdx < __NativeBuffers.size(); portIdx ++ )
        {
            CopyBuffer[] portBuffers = __NativeBuffers.get( portIdx );
            for( int idx = 0; idx < portBuffers.length; idx ++ )
            {
                if ( portBuffers[ idx ].ExternalIndex() == externalBufferId )
                {
                    return ( portBuffers[ idx ] );
                }
            }
        }

        return ( null );
    }
}
