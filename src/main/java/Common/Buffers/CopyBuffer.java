package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Data buffer that carries one disk transfer: a direct little-endian ByteBuffer, the number of
 * valid bytes in it (Size), the result of the operation that filled it and whether the data is
 * LZ4-compressed. Buffers of the CopyBufferManager pools also keep their allocation state, owner
 * and allocation count: an allocation with a count of 2 needs two Free calls before the buffer is
 * free again. Native buffers wrap a DMA buffer of a controller port and are known by their
 * external index; other buffers have an external index of -1. A buffer built from a result alone
 * has no ByteBuffer at all. Closing a buffer gives it back to CopyBufferManager.
 */
public class CopyBuffer implements AutoCloseable
{
    private static final int NOT_NATIVE_INDEX = -1;
    private static final int FILL_CHUNK_SIZE = 64 * 1024;

    private final ByteBuffer    __Buffer;
    private final String        __AliasName;
    private final int           __ExternalIndex;

    private int                 __Size;
    private DiskResultWithData  __Result;
    private boolean             __IsByteBufferCompressed;

    private CopyBufferState     __State;
    private Object              __Owner;
    private int                 __AllocationCount;

    /* Constructors */

    private CopyBuffer(ByteBuffer buffer, String aliasName, int externalIndex, DiskResultWithData result)
    {
        __Buffer = buffer;
        __AliasName = aliasName;
        __ExternalIndex = externalIndex;
        __Size = (buffer == null) ? 0 : buffer.capacity();
        __Result = result;
        __IsByteBufferCompressed = false;
        __State = CopyBufferState.Free;
        __Owner = null;
        __AllocationCount = 0;
    }

    /**
     * Stand-alone buffer of the given capacity; its size starts equal to the capacity.
     */
    public CopyBuffer(int size)
    {
        this(size, "");
    }

    /**
     * Buffer of the given capacity with a name for the log, e.g. its index in a pool.
     */
    public CopyBuffer(int size, String aliasName)
    {
        this(AllocateDirect(size), Preconditions.checkNotNull(aliasName, "aliasName"), NOT_NATIVE_INDEX, null);
    }

    /**
     * Wraps a native (DMA) buffer; externalIndex is the index the native side knows it by. The
     * byte order of the given buffer is set to little-endian.
     */
    public CopyBuffer(ByteBuffer nativeBuffer, int externalIndex)
    {
        this(
                Preconditions.checkNotNull(nativeBuffer, "nativeBuffer").order(ByteOrder.LITTLE_ENDIAN),
                "N" + externalIndex,
                CheckExternalIndex(externalIndex),
                null
        );
    }

    /**
     * Buffer without data that only carries the result of an operation (for example a failed
     * read); Buffer() returns null and Size() 0.
     */
    public CopyBuffer(DiskResultWithData result)
    {
        this(null, "", NOT_NATIVE_INDEX, Preconditions.checkNotNull(result, "result"));
    }

    /**
     * Buffer without data carrying the given disk result with no bytes processed.
     */
    public CopyBuffer(DiskResult diskResult)
    {
        this(new DiskResultWithData(Preconditions.checkNotNull(diskResult, "diskResult"), 0));
    }

    /* Class Methods */

    private static ByteBuffer AllocateDirect(int size)
    {
        Preconditions.checkArgument(size >= 0, "size < 0");
        return ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int CheckExternalIndex(int externalIndex)
    {
        Preconditions.checkArgument(externalIndex >= 0, "externalIndex < 0");
        return externalIndex;
    }

    /**
     * View of the whole buffer (position 0, limit = capacity) sharing the data, so the absolute
     * operations below neither depend on nor change the position and limit of __Buffer.
     */
    private ByteBuffer WholeView()
    {
        Preconditions.checkState(__Buffer != null, "CopyBuffer has no ByteBuffer");
        ByteBuffer view = __Buffer.duplicate();
        view.clear();
        return view;
    }

    /* Allocation */

    /**
     * Marks the buffer allocated to owner; count is how many Free calls release it. The size is
     * reset to the capacity, the position and limit are reset and the previous result is
     * dropped. The compressed flag is left as it is.
     */
    public synchronized void Allocate(int count, Object owner)
    {
        Preconditions.checkArgument(count > 0, "count <= 0");
        Preconditions.checkNotNull(owner, "owner");
        Preconditions.checkState(__State == CopyBufferState.Free, "CopyBuffer %s is already allocated", __AliasName);

        __Owner = owner;
        __AllocationCount = count;
        __State = CopyBufferState.Allocated;
        __Result = null;
        __Size = (__Buffer == null) ? 0 : __Buffer.capacity();
        if (__Buffer != null)
        {
            __Buffer.clear();
        }
    }

    /**
     * Takes back one allocation; the buffer becomes free, without owner, once the last one is
     * taken back. Does nothing on a free buffer.
     */
    public synchronized void Free()
    {
        if (__State == CopyBufferState.Free)
        {
            return;
        }

        --__AllocationCount;
        if (__AllocationCount <= 0)
        {
            __AllocationCount = 0;
            __Owner = null;
            __State = CopyBufferState.Free;
        }
    }

    public synchronized CopyBufferState State()
    {
        return __State;
    }

    public synchronized boolean IsFree()
    {
        return __State == CopyBufferState.Free;
    }

    /**
     * The object the buffer is allocated to, null while free.
     */
    public synchronized Object Owner()
    {
        return __Owner;
    }

    public String AliasName()
    {
        return __AliasName;
    }

    public boolean IsNative()
    {
        return __ExternalIndex >= 0;
    }

    /**
     * Index of the native buffer on the native side, -1 for a buffer that is not native.
     */
    public int ExternalIndex()
    {
        return __ExternalIndex;
    }

    /**
     * Gives the buffer back to CopyBufferManager (one allocation), so it can be used in
     * try-with-resources. A free or stand-alone buffer is left as it is.
     */
    @Override
    public void close()
    {
        CopyBufferManager.Instance().Free(this);
    }

    /* Data */

    /**
     * The underlying ByteBuffer, null for a buffer that only carries a result.
     */
    public ByteBuffer Buffer()
    {
        return __Buffer;
    }

    /**
     * Count of valid bytes in the buffer.
     */
    public int Size()
    {
        return __Size;
    }

    public void SetSize(int size)
    {
        Preconditions.checkArgument(size >= 0, "size < 0");
        Preconditions.checkArgument(__Buffer == null || size <= __Buffer.capacity(), "size > capacity");
        __Size = size;
    }

    public boolean IsByteBufferCompressed()
    {
        return __IsByteBufferCompressed;
    }

    public void SetByteBufferCompressed(boolean isCompressed)
    {
        __IsByteBufferCompressed = isCompressed;
    }

    /**
     * Makes the whole buffer writable from its start: position 0, limit = capacity.
     */
    public void EnsurePositionLimit()
    {
        if (__Buffer != null)
        {
            __Buffer.clear();
        }
    }

    /**
     * Writes data at the start of the buffer and leaves the position at 0. The size is not
     * changed.
     */
    public void FillBuffer(byte[] data)
    {
        Preconditions.checkNotNull(data, "data");
        WholeView().put(0, data);
        __Buffer.position(0);
    }

    /**
     * Sets length bytes from offset to value.
     */
    public void Fill(int offset, int length, byte value)
    {
        Preconditions.checkArgument(offset >= 0 && length >= 0, "offset < 0 || length < 0");
        ByteBuffer view = WholeView();
        Preconditions.checkArgument(offset + length <= view.capacity(), "offset + length > capacity");

        byte[] chunk = new byte[Math.min(length, FILL_CHUNK_SIZE)];
        if (value != 0)
        {
            Arrays.fill(chunk, value);
        }

        for (int done = 0; done < length; done += chunk.length)
        {
            view.put(offset + done, chunk, 0, Math.min(chunk.length, length - done));
        }
    }

    /**
     * Sets the whole capacity to zero.
     */
    public void FillWithZeroes()
    {
        Fill(0, WholeView().capacity(), (byte) 0);
    }

    /**
     * Copies destination.length bytes starting at offset of this buffer into destination. The
     * position of the buffer is not changed.
     */
    public void Get(byte[] destination, int offset)
    {
        Preconditions.checkNotNull(destination, "destination");
        WholeView().get(offset, destination);
    }

    /**
     * Copies the first length bytes of this buffer into target, starting at targetOffset of
     * target. Positions, limits and sizes are not changed.
     */
    public void CopyWithTargetOffset(CopyBuffer target, int targetOffset, int length)
    {
        Preconditions.checkNotNull(target, "target");
        target.WholeView().put(targetOffset, WholeView(), 0, length);
    }

    /**
     * Copies length bytes starting at thisOffset of this buffer to the start of target.
     * Positions, limits and sizes are not changed.
     */
    public void CopyWithThisOffset(CopyBuffer target, int thisOffset, int length)
    {
        Preconditions.checkNotNull(target, "target");
        target.WholeView().put(0, WholeView(), thisOffset, length);
    }

    /**
     * Moves length bytes starting at offset to the start of the buffer, e.g. to bring the next
     * portion of the data to offset 0 before it is sent. The bytes after the moved ones are
     * left as they are.
     */
    public void ShiftData(int offset, int length)
    {
        Preconditions.checkArgument(offset >= 0 && length >= 0, "offset < 0 || length < 0");
        ByteBuffer view = WholeView();
        view.position(offset).limit(offset + length);
        // compact copies position..limit to the start, also when the two ranges overlap.
        view.compact();
    }

    /* Result */

    /**
     * Result of the operation that filled the buffer, null when none was set.
     */
    public DiskResultWithData Result()
    {
        return __Result;
    }

    /**
     * The disk result of Result(); Error when no result is set.
     */
    public DiskResult DiskResult()
    {
        return (__Result == null) ? DiskResult.Error : __Result.DiskResult();
    }

    /**
     * True for every result other than Ok, including a missing result.
     */
    public boolean IsErrorDiskResult()
    {
        return DiskResult() != DiskResult.Ok;
    }

    /**
     * Operation time of Result() in microseconds, 0 when no result is set.
     */
    public long OperationTimeInMicroseconds()
    {
        return (__Result == null) ? 0 : __Result.OperationTime();
    }

    public void SetResultAndSize(DiskResultWithData result, int size)
    {
        SetSize(size);
        __Result = result;
    }

    /**
     * Prepares the buffer for a new operation: position 0 and limit = capacity, not compressed,
     * then the given result and size.
     */
    public void Setup(DiskResultWithData result, int size)
    {
        EnsurePositionLimit();
        __IsByteBufferCompressed = false;
        SetResultAndSize(result, size);
    }

    @Override
    public String toString()
    {
        Object owner;
        CopyBufferState state;
        int allocationCount;
        synchronized (this)
        {
            owner = __Owner;
            state = __State;
            allocationCount = __AllocationCount;
        }

        DiskResultWithData result = __Result;

        return String.format(
                "CopyBuffer '%s': %s, owner: %s, allocations: %d, size: %d, capacity: %d, native index: %d, compressed: %b, result: %s",
                __AliasName,
                state,
                owner,
                allocationCount,
                __Size,
                (__Buffer == null) ? 0 : __Buffer.capacity(),
                __ExternalIndex,
                __IsByteBufferCompressed,
                (result == null) ? "none" : result.DiskResult()
        );
    }
}
