/*
 * Tracks the moving state of one imaging run: the active pass's parameters copied out of Settings,
 * two block cursors (the current position and the far end where the run turns around), counters
 * for errors, resets and power cycles, and a log of intermediate results. Start, Resume and
 * ProceedToNextPass load a pass through ApplySettings before placing the cursors, and one of them
 * must run before any cursor getter returns a block. AdvanceCursor moves the cursor after each
 * imaged block, and ApplyNewSettings and ReverseDirection swap the two cursors when the direction
 * flips. AddLogLine fills the log and FlushLog drains it under one shared lock.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.Loggable;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"FieldCanBeLocal", "InnerClassFieldHidesOuterClassField"})
class ImagerState implements Loggable{
    private final int __SourceSectorSize;
    private final Queue<IntermediateResult> __Log;
    private final Object __LogLock;
    private final RemoteImager __Remote;
    // Set whenever the cursors are repositioned other than by normal stepping, and
    // read-and-cleared by IsIndentedCursor, so each repositioning is reported once.
    private final AtomicReference<Boolean> __IsIndentedCursor;
    // Held in sectors and capped by ApplySettings to 2097152 bytes' worth of sectors.
    private int __MaxBlockSize;
    private int __Timeout;
    private IOMode __IoMode;
    private int __JumpSectors;
    private boolean __IsReverseDirection;
    private boolean __DisableReadLookAhead;
    private int __PassNumber;
    private Block __CurrentCursor;
    // The block at the opposite end of the range; it trades places with the current cursor when
    // the direction flips.
    private Block __LastBlockBeforeDirectionChange;
    private int __ConsecutiveErrors;
    // Cleared by ClearAllConsecutiveCounters, unlike the running total in the power-cycle count
    // below.
    private int __ConsecutivePowerCycles;
    private int __ResetCount;
    private int __PowerCycleCount;
    // Shows the last pass,
    // after when segmented hashes was calculated
    private int __LastSegmentedHashPassNumber;

    // The log structures are allocated before the arguments are checked, and the sector size must
    // be at least 512 bytes.
    ImagerState(RemoteImager remote, int sectorSize){
        __Log = new LinkedList<>();
        __LogLock = new Object();
        __IsIndentedCursor = new AtomicReference<>(false);
        if(remote == null)
            throw new IllegalArgumentException("remote == null");
        if(sectorSize < 512)
            throw new IllegalArgumentException("sectorSize < CommonConstants.STANDARD_SECTOR_SIZE: " + sectorSize);

        __Remote = remote;
        __SourceSectorSize = sectorSize;
    }

    // Copies the parameters of the pass at the current pass number, so that number must be set
    // first. The block-size cap depends on sector size: with 512-byte sectors the cap is 2097152 /
    // 512 = 4096 sectors, and with 4096-byte sectors it is 512.
    private void ApplySettings(Settings settings){
        Pass pass = settings.Passes()[__PassNumber];
        // This reads the freshly capped __MaxBlockSize, so it must run after ApplySettings.
        __MaxBlockSize = Math.min(pass.MaxBlockSize(), 2097152 / __SourceSectorSize);
        __DisableReadLookAhead = pass.DisableReadLookAhead();
        __Timeout = pass.Timeout();
        __IoMode = pass.IOMode();
        __IsReverseDirection = pass.IsReverseDirection();
        __JumpSectors = pass.JumpSectors();
    }

    // A reverse pass starts its cursor one past EndLba and keeps StartLba as the turnaround end,
    // while a forward pass uses the mirror image. For example, StartLba 0 and EndLba 999 in
    // reverse give a cursor at 1000 and a turnaround block at 0.
    private void ResetBlocks(Settings settings){
        long endLbaForReverse = settings.EndLba() + 1;
        if (settings.Passes()[__PassNumber].IsReverseDirection()) {
            __LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
            __CurrentCursor = new Block(endLbaForReverse, __MaxBlockSize);
        } else {
            __CurrentCursor = new Block(settings.StartLba(), __MaxBlockSize);
            __LastBlockBeforeDirectionChange = new Block(endLbaForReverse, __MaxBlockSize);
        }
        // Every block pointer when reset changed in this class
        __IsIndentedCursor.getAndSet(true);
    }

    // Rebuilds only the turnaround block from the pass direction and leaves the current cursor
    // untouched.
    private void ResetBlockBeforeDirectionChange(Settings settings){
        if (settings.Passes()[__PassNumber].IsReverseDirection()) {
            __LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
        } else {
            __LastBlockBeforeDirectionChange = new Block(settings.EndLba() + 1, __MaxBlockSize);
        }
    }

    // Swapping, rather than recomputing, keeps the position reached at the old end as the new
    // turnaround point.
    private void SwapBlocks(){
        Block tmp = __CurrentCursor;
        __CurrentCursor = __LastBlockBeforeDirectionChange;
        __LastBlockBeforeDirectionChange = tmp;

        // Every block pointer when swapped changed in this class
        __IsIndentedCursor.getAndSet(true);
    }

    // Takes Cursor and get nextCursor, considering reverse direction
    static Block GetNextCursor(Block block, long maxBlockSize, boolean isReverse){
        // A reverse step builds the next block from the given block's own LBA, and a forward step
        // starts right after its last LBA. Both take the new maximum size.
        return isReverse ? new Block(block.LBA(), maxBlockSize)
                : new Block(block.NextAfterLastLBA(), maxBlockSize);
    }


    //region Properties
    Block Cursor(){
        return __CurrentCursor;
    }

    Block GetLastBlockBeforeDirectionChange(){
        return __LastBlockBeforeDirectionChange;
    }

    void SetLastBlockBeforeDirectionChange(Block block){
        __LastBlockBeforeDirectionChange = block;
    }

    int MaxBlockSize(){
        return __MaxBlockSize;
    }

    int Timeout(){
        return __Timeout;
    }

    IOMode IoMode(){
        return __IoMode;
    }

    int JumpSectors(){
        return __JumpSectors;
    }

    boolean IsReverseDirection(){
        return __IsReverseDirection;
    }

    boolean DisableReadLookAhead(){
        return __DisableReadLookAhead;
    }

    int PassNumber(){
        return __PassNumber;
    }

    int ConsecutivePowerCycles(){
        return __ConsecutivePowerCycles;
    }

    int ConsecutiveErrors() {
        return __ConsecutiveErrors;
    }
    //endregion

    void Start(Settings settings){
        // Always restarts at pass 0 with freshly computed cursors, ignoring any saved position.
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(settings.Passes().length >= 1);

        __PassNumber = 0;
        ApplySettings(settings);
        ResetBlocks(settings);
    }

    // Restores the cursor, turnaround block and pass number saved in Settings before applying that
    // pass's parameters.
    void Resume(Settings settings){
        Preconditions.checkNotNull(settings);
        Preconditions.checkArgument(settings.Passes().length >= 1);

        __CurrentCursor = settings.LastBlock();
        __LastBlockBeforeDirectionChange = settings.LastBlockBeforeDirectionChange();
        __PassNumber = settings.CurrentPass();

        ApplySettings(settings);
        // A saved turnaround block with a count of 0 is treated as absent and rebuilt from the
        // current pass direction.
        if (__LastBlockBeforeDirectionChange.Count() == 0)
            ResetBlockBeforeDirectionChange(settings);

        // Every block pointer when settings resumed changed in this class
        __IsIndentedCursor.getAndSet(true);
    }

    void ProceedToNextPass(Settings settings){
        Preconditions.checkNotNull(settings);
        // Requires a following pass to exist, so with 3 passes this only succeeds while the pass
        // number is 0 or 1.
        Preconditions.checkArgument(settings.Passes().length > __PassNumber + 1);
        __PassNumber++;
        ApplySettings(settings);
        ResetBlocks(settings);
    }

    // The direction check must come before ApplySettings, because ApplySettings overwrites
    // __IsReverseDirection; done in the other order, the cursors would never swap.
    void ApplyNewSettings(Settings settings){
        Preconditions.checkNotNull(settings);
        if (settings.Passes()[__PassNumber].IsReverseDirection() != __IsReverseDirection)
            SwapBlocks();
        ApplySettings(settings);
    }

    void AdvanceCursor(Block lastImagedBlock, ImagingJump jump){
        // Cursor advancing conditions
        // 1) Jump not null, not from previous passes
        // 2) Jump origin == pass number - cursor advancing from current pass
        Block result;
        // Jumps from earlier passes fall through to ordinary stepping from the last imaged block.
        if(jump != null && jump.OriginPassNumber() == __PassNumber){
            // we need to log this jump
            OnJump(lastImagedBlock.LBA(), jump.Lba());

            // In reverse, the cursor lands one block size above the jump target. For example, a
            // jump to 1000 with a block size of 256 gives 1256, and 1257 if the jump is manual.
            long cursorLba = __IsReverseDirection ? jump.Lba() + __MaxBlockSize : jump.Lba();
            if(jump.IsManualJump()){
                if(__IsReverseDirection)
                    cursorLba += 1; // Specific: cursor is pointed to the last block
                AddLogLine(new IntermediateResult(IntermediateType.ManualJump, jump.Lba()));

                // Only manual jumps flag the cursor as repositioned; automatic jumps do not.
                __IsIndentedCursor.getAndSet(true);
            }
            result = new Block(cursorLba, __MaxBlockSize);
        } else{
            result = GetNextCursor(lastImagedBlock, __MaxBlockSize, __IsReverseDirection);
        }

        __CurrentCursor = result;
    }

    void OnPowerCycleMade(){
        __ConsecutivePowerCycles++;
    }

    // The copy and the clear share one lock with AddLogLine, so no entry is added between them and
    // lost.
    IntermediateResult[] FlushLog(){
        synchronized (__LogLock){
            IntermediateResult[] logsSofar = __Log.toArray(new IntermediateResult[__Log.size()]);
            __Log.clear();
            return logsSofar;
        }
    }

    @Override
    public void AddLogLine(IntermediateResult result){
        // A null result is rejected here, before the lock is taken.
        Preconditions.checkNotNull(result);
        synchronized (__LogLock){
            __Log.offer(result);
        }
    }

    @Override
    public void AddLogLine(IntermediateType type, int sectorCount) {
        AddLogLine(new IntermediateResult(type, DiskResult.Ok, sectorCount, ATAStatus.ReadyStatus()));
    }

    // The current cursor is first rebuilt at the last block's LBA (reverse) or one past it
    // (forward), keeping its count. The swap then parks that position as the turnaround block and
    // resumes from the previous turnaround block. The direction flag flips last.
    void ReverseDirection(Block lastBlock) {
        __CurrentCursor = new Block(
                __IsReverseDirection ? lastBlock.LBA() : lastBlock.LBA() + 1,
                __CurrentCursor.Count()
        );
        SwapBlocks();
        __IsReverseDirection = !__IsReverseDirection;
    }

    // Intentionally does nothing here; the test subclass overrides it to capture the exception.
    void ImagingWasExceptional(Throwable e){
        // just for testability
    }

    void OnReset(){
        __ResetCount++;
    }

    void OnPowerCycle(){
        __PowerCycleCount++;
    }

    int ResetCount(){
        return __ResetCount;
    }

    int PowerCycleCount(){
        return __PowerCycleCount;
    }

    void OnPassCompleted(int passNumber){
        // Logs the pass number plus one, so pass 0 is reported as 1.
        AddLogLine(new IntermediateResult(IntermediateType.PassCompleted, passNumber + 1));
    }

    void OnJump(long fromLba, long toLba){
        // Delegated to the remote side rather than logged locally.
        __Remote.OnJump(fromLba, toLba);
    }

    void ClearAllConsecutiveCounters(){
        __ConsecutivePowerCycles = 0;
        __ConsecutiveErrors = 0;
    }

    void IncrementConsecutiveErrors(){
        __ConsecutiveErrors++;
    }

    // Read-and-clear: it returns true at most once per repositioning, then false until the cursors
    // are moved again.
    boolean IsIndentedCursor(){
        return __IsIndentedCursor.getAndSet(false);
    }

    // Example: a block size of 256 with a jump of 128 sectors returns true, while a jump of 256 or
    // more returns false.
    boolean IsRereadOnNonLastPass(){
        // A block size larger than the jump step means the source has to be reread
        return __MaxBlockSize > __JumpSectors;
    }

    int LastSegmentedHashPassNumber(){
        return __LastSegmentedHashPassNumber;
    }

    void UpdateLastSegmentHashPassNumber(){
        // Records the pass that is active when this is called, not the last completed one.
        __LastSegmentedHashPassNumber = __PassNumber;
    }
}
