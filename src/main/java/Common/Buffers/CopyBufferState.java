package Common.Buffers;

/**
 * Allocation state of a CopyBuffer inside the CopyBufferManager pools.
 */
public enum CopyBufferState
{
    /** Not owned by anyone; the manager may hand it out. */
    Free,
    /** Owned by an allocator until every allocation has been freed. */
    Allocated
}
