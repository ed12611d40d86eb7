/*
 * Holds the parameters of one imaging pass: timeout, jump length, maximum block size, look-ahead
 * flag, I/O mode and direction. ImagerState reads them through package-level getters.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;

import com.google.common.base.Preconditions;

public class Pass {
    private int __Timeout;
    private int __JumpSectors;
    private short __MaxBlockSize;
    private boolean __DisableReadLookAhead;
    private IOMode __IOMode;
    private boolean __IsReverseDirection;

    /**
     * Leaves every field at its Java default: zero numbers, false flags and a null I/O mode.
     */
    public Pass(){}

    /**
     * Validates a timeout above 0 and a block size from 1 to 4096, and defaults to forward DMA
     * reads with look-ahead left on. The jump length is stored unchecked.
     */
    Pass(int maxBlockSize, int timeout, int jump){
        Preconditions.checkArgument(timeout>0);
        Preconditions.checkArgument(maxBlockSize>0 && maxBlockSize<=4096);
        __Timeout = timeout;
        __JumpSectors = jump;
        // The narrowing is lossless because 4096 fits in a short.
        __MaxBlockSize = (short) maxBlockSize;
        __IsReverseDirection = false;
        __DisableReadLookAhead = false;
        __IOMode = IOMode.DMA;
    }

    int Timeout(){
        return __Timeout;
    }

    int JumpSectors(){
        return __JumpSectors;
    }

    short MaxBlockSize(){
        return __MaxBlockSize;
    }

    boolean DisableReadLookAhead(){
        return __DisableReadLookAhead;
    }

    IOMode IOMode(){
        return __IOMode;
    }

    boolean IsReverseDirection(){
        return __IsReverseDirection;
    }

    void SetDisableReadLookAhead(boolean value){
        __DisableReadLookAhead = value;
    }

    void SetIOMode(IOMode mode){
        // Rejects null, so only the no-argument constructor can leave the mode null.
        Preconditions.checkNotNull(mode);
        __IOMode = mode;
    }

    void SetReverseDirection(boolean value){
        __IsReverseDirection = value;
    }
}
