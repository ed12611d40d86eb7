/*
 * Holds at most one CopyBuffer along with a flag saying whether this container must return it to
 * CopyBufferManager. Setting a new buffer frees any owned one first, Remove hands the buffer out
 * without freeing it, and FreeIfNeeded frees it at most once.
 */
package MeltaNix.Imaging;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

public class ImagingBufferContainer {
    private CopyBuffer __CopyBuffer;
    private boolean __NeedsToBeFree;

    public void SetAllocatedBuffer(CopyBuffer buffer){
        if(buffer == null)
            throw new IllegalArgumentException("buffer");

        FreeIfNeeded();
        __CopyBuffer = buffer;
        __NeedsToBeFree = true;
    }

    public CopyBuffer Remove(){
        // Clearing the flag before handing the buffer out means a later FreeIfNeeded never frees a
        // buffer that now belongs to the caller.
        __NeedsToBeFree = false;
        CopyBuffer buffer = __CopyBuffer;
        __CopyBuffer = null;
        return buffer;
    }

    public void FreeIfNeeded(){
        if(__NeedsToBeFree && __CopyBuffer != null){
            __NeedsToBeFree = false;
            // The reference is kept after freeing; only the flag stops a second free.
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
    }

    public CopyBuffer Buffer(){
        return __CopyBuffer;
    }
}
