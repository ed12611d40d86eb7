package Common.Buffers;

/**
 * Something that CopyBufferManager.Allocate can serve a buffer to: a device reports the native
 * port whose DMA buffers it should use, or a negative number for the common pool.
 */
public interface CopyBufferAllocatable
{
    /**
     * @return index of the native buffer set for this device, or a negative value when the
     *         device has no native port and the common pool must be used
     */
    int NativePortNumber();
}
