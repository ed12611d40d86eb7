package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import Hashing.AbstractDigest;
import Hashing.DigestState;
import Hashing.HashType;
import Hashing.NativeDigest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for calculator, that can calculate checksum in parallel thread
 */
public abstract class BaseChecksumCalculator extends Thread {

    //------------
    private volatile boolean __Stopped;
    /**
     * Is calculation running at the moment
     */
    private final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    //------------
    private final Object __UpdateMonitor = new Object();
    private final Object __CurrentCalculationMonitor = new Object();
    //------------
    /**
     * Type of current hash
     */
    private final HashType __Type;
    private long __CurrentLba;
    /**
     * If set, then after each update current CopyBuffer will be freed
     */
    protected boolean __AutoFreeCopyBufferAfterUpdate;
    /**
     * If set, then current buffer will be freed automatically after update.
     */
    protected boolean __FreeCurrentCopyBuffer;
    //------------
    /**
     * Current buffer data
     */
    protected volatile CopyBuffer __CopyBuffer;
    /**
     * Current buffer data offset
     */
    protected volatile int __DataOffset;
    /**
     * Current buffer data size
     */
    protected volatile int __DataSize;
    //------------
    protected AbstractDigest __Digest;
    //------------   

    /**
     * Can be called only by other derived classes
     *
     * @param hashObjectIndex Hash object index
     * @param hashType        Hash Type
     */
    protected BaseChecksumCalculator(final int hashObjectIndex, final HashType hashType) {
        this(hashObjectIndex, hashType, true);
    }

    /**
     * Can be called only by other derived classes
     *
     * @param hashObjectIndex               Hash object index
     * @param hashType                      Hash Type
     * @param autoFreeBufferAfterCalculation If set, then buffer will be returned to the pool automatically after update. Otherwise, you must do it (Free()) yourself.
     */
    protected BaseChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                                     final boolean autoFreeBufferAfterCalculation) {
        // The thread name is built before the null check because the superclass call must come
        // first. A null type shows as "null" in the name.
        super("ChecksumCalculator " + hashObjectIndex + ": " + hashType);
        //------------
        __AutoFreeCopyBufferAfterUpdate = autoFreeBufferAfterCalculation;
        //------------
        if (hashType == null) {
            throw new IllegalArgumentException("hashType");
        }
        __Type = hashType;
        // Passing no state creates a fresh digest of the given type.
        __Digest = NativeDigest.INSTANCE.Create(hashType, null);
    }

    private void NotifyUpdateMonitor() {
        synchronized (__UpdateMonitor) {
            __UpdateMonitor.notify();
        }
    }

    private void Log(final HashType type, final long lba, final String logSubName, final String message) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s [LBA] %11s %11s | %s", logSubName, lba, type, message);
    }

    private void Log(final HashType type, final String logSubName, final String message) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s %11s | %s", logSubName, type, message);
    }

    private void Log(final Throwable ex) {
        AtolaLogger.WriteError(ex, AtolaLogType.Hashes);
    }

    /**
     * The buffer and the flag are cleared together under this monitor. Waiters and Update can then
     * treat a false flag as meaning that no buffer is held.
     */
    private void NotifyCurrentCalculationMonitor() {
        synchronized (__CurrentCalculationMonitor) {
            __CopyBuffer = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    /**
     * Signals, was it stoped or not
     *
     * @return true if stop
     */
    public boolean Stopped() {
        return __Stopped;
    }

    /**
     * Waits, while calculation of the last hash won't be ready
     */
    public void WaitForHashCalculation() {
        // On interrupt this logs and returns with the calculation possibly still running. The
        // interrupt status is not restored.
        try {
            synchronized (__CurrentCalculationMonitor) {
                while (__IsRunning.get()) {
                    __CurrentCalculationMonitor.wait();
                }
            }
        } catch (InterruptedException ex) {
            Log(ex);
        }
    }

    /**
     * Returns current digest state
     * @return current digest state
     */
    public DigestState GetState() {
        // Waiting first keeps the digest from being read while the worker is still feeding it.
        WaitForHashCalculation();
        DigestState state = __Digest.GetState();
        Log(__Type, "GetState", state.toString());
        return state;
    }

    /**
     * Returns calculated checksum
     *
     * @return calculated checksum
     */
    public String GetChecksum() {
        WaitForHashCalculation();
        final String finalDigest = __Digest.GetFinalDigest();
        Log(__Type, "GetChecksum", finalDigest);
        return finalDigest;
    }

    /**
     * Get type of Hash
     */
    public HashType GetHashtype() {
        return __Type;
    }

    /**
     * If set, then after each update current CopyBuffer will be freed
     */
    public void SetFreeCopyBufferAfterCalculation(final boolean free) {
        __AutoFreeCopyBufferAfterUpdate = free;
    }

    /**
     * Resets hash and sets it to the given state
     * @param state state
     */
    public void SetState(DigestState state) {
        //---------
        if (state == null) {
            throw new IllegalArgumentException("state");
        }
        //---------
        WaitForHashCalculation();
        // Logs the digest being replaced. The new digest takes its type from the state, not from
        // this calculator's type.
        Log(__Type, __CurrentLba, "[SetState]", __Digest.GetFinalDigest());
        //---------
        __Digest = NativeDigest.INSTANCE.Create(state.Type(), state);
    }

    /**
     * Resets hash
     */
    protected void Reset() {
        WaitForHashCalculation();
        __Digest.Reset();
    }

    /**
     * Starts calculation of hash
     *
     * @param copyBuffer   copy buffer with data
     * @param bufferOffset data offset in copy buffer
     * @param size         size of data in copy buffer
     * @param lba          LBA of data
     * @param canFree      can free buffer
     */
    protected void Update(final CopyBuffer copyBuffer, final int bufferOffset, final int size,
                          final long lba, final boolean canFree) {
        // Blocks until the previous update has been hashed, so only one buffer is in flight. A
        // buffer that is still set is rejected below even after that wait.
        WaitForHashCalculation();
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        } else if (__CopyBuffer != null) {
            //now we can process only one update simultaniously
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        }
        //Try to get monitor lock
        synchronized (__UpdateMonitor) {
            // All request fields are written under the update monitor and before the running flag.
            // The worker therefore sees a complete request when it wakes.
            __CopyBuffer = copyBuffer;
            __FreeCurrentCopyBuffer = canFree;
            __DataSize = size;
            __DataOffset = bufferOffset;
            __CurrentLba = lba;
            //------------
            __IsRunning.set(true);
            //------------
            __UpdateMonitor.notify();
        }
    }

    /**
     * Update byte buffer
     * @param free free buffer
     */
    protected void UpdateByteBuffer(final boolean free) {
        //---------
        __Digest.UpdateByteBuffer(__CopyBuffer.Buffer(), __DataOffset, __DataSize);
        //---------
        if (free) {
            // The buffer goes back to the pool only when the caller allows it, this request
            // allowed it and auto-free is on. Otherwise its owner must free it.
            if (__FreeCurrentCopyBuffer && __AutoFreeCopyBufferAfterUpdate) {
                CopyBufferManager.Instance().Free(__CopyBuffer);
            }
        }
    }

    /**
     * Stops current Thread of Calculation
     */
    public void Stop() {
        // Waits for the running update so the buffer freed below is no longer in use by the
        // worker.
        WaitForHashCalculation();
        //---------
        __Stopped = true;
        if (__CopyBuffer != null) {
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
        // Both monitors are signalled: result waiters are released, and the worker leaves its wait
        // and exits.
        NotifyCurrentCalculationMonitor();
        NotifyUpdateMonitor();
        //---------
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
            Log(__Type, __CurrentLba, "[CCSTOPPED]", __Digest.GetFinalDigest());
        }
    }

    /**
     * Worker loop: it waits on the update monitor until Update sets the running flag, then hashes
     * the queued buffer. Afterwards it clears the buffer and the flag and wakes any waiters. It
     * returns once Stop sets the stopped flag, which is checked both before and after each wait.
     */
    @Override
    public void run() {
        try {
            while (!__Stopped) {
                try {
                    synchronized (__UpdateMonitor) {
                        // Wait until an update is queued, leave if stopped meanwhile
                        while (!__IsRunning.get()) {
                            if (__Stopped) {
                                return;
                            }
                            __UpdateMonitor.wait();
                            if (__Stopped) {
                                return;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // An error while waiting is logged, and the loop still goes on to process
                    // whatever buffer is set.
                    Log(ex);
                }
                try {
                    if (__CopyBuffer != null) {
                        UpdateByteBuffer(true);
                        // The digest is read for the log only when hash logging is on.
                        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
                            Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
                        }
                    }
                } catch (Throwable ex) {
                    Log(ex);
                } finally {
                    NotifyCurrentCalculationMonitor();
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so threads blocked in
            // WaitForHashCalculation are released.
            NotifyCurrentCalculationMonitor();
        }
    }
}
