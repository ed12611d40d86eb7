/*
 * Drives a remote imaging job from the unit's side by forwarding each step to a
 * RemoteImagerCommandPacketRouter built over the given router, transfer source and large-data
 * sender. FindNextBlock asks the remote side for the next block to read. Once it has an answer, it
 * starts an asynchronous lookup for the block after it, so a following call with the matching
 * cursor can take that result instead of waiting. Block reports go through a single-thread
 * executor, so they leave in submission order without blocking the caller. ImagingFinished drains
 * that queue before it sends the finish notice. Most other methods pass their arguments straight
 * to the router.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.TransferSource;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;
import MeltaNix.Communication.RemoteImagerCommandPacketRouter;
import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RemoteImager {

    protected final RemoteImagerCommandPacketRouter __Router;
    /**
     * Lookup started ahead of time by FindNextBlock. It is used only when the next call's cursor
     * equals __FindNextBlockTaskParameter.
     */
    private Future<Block> __NextBlockTask;
    /**
     * Cursor the pending lookup was started for. ClearCachedNextBlock sets it to null, which makes
     * the next FindNextBlock ignore the pending task.
     */
    private Block __FindNextBlockTaskParameter;
    /**
     * Written on the report executor's thread and read by WaitLastBlockProcessed.
     */
    private Block __LastImagedBlock;
    /**
     * A single thread runs reports one at a time, in the order BlockProcessed queued them.
     * ImagingFinished relies on that order.
     */
    private final ExecutorService __BlockProcessedThread = Executors.newSingleThreadExecutor();

    public RemoteImager(CommandPacketRouter router, TransferSource source, LargeDataSender largeDataSender) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(router);
        Preconditions.checkNotNull(largeDataSender);
        __Router = new RemoteImagerCommandPacketRouter(router, source, largeDataSender);
    }

    private void BlockProcessedInternal(DiskResult result, byte errorType, Block block, boolean isIndentedBlock, long time)
            throws CommunicationException {
        __Router.ImagingBlockProcessed(result, errorType, block, isIndentedBlock, time);
    }

    /**
     * The router answers with LBA -1 or a count of 0 when there is nothing to read, and both
     * become null here. A failed query is repeated once, and a second failure propagates.
     */
    private Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException {
        Block block;
        try {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        } catch (Exception e) {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        }
        if (block.LBA() == -1) {
            return null;
        }
        if (block.Count() == 0) {
            return null;
        }
        return block;
    }

    /**
     * Only the cursor is cleared, not the task. With no matching cursor, FindNextBlock discards
     * the pending result and queries synchronously.
     */
    private void ClearCachedNextBlock() {
        __FindNextBlockTaskParameter = null;
    }

    /**
     * FindNextBlock and its background lookup both call this overload. A subclass that overrides
     * it, such as RemoteImagerMock, therefore replaces the remote lookup in both places.
     */
    public Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection) throws CommunicationException {
        return FindNextBlockInternal(currentBlock, isReverseDirection, false);
    }

    /**
     * Uses the pass-check form of the query and reports only whether a block exists.
     */
    public boolean CheckIfAnythingToRead(Block cursor, boolean isReverseDirection) throws CommunicationException {
        return FindNextBlockInternal(cursor, isReverseDirection, true) != null;
    }

    public Block FindNextBlock(Block currentBlock, boolean isReverseDirection) throws CommunicationException {
        if (currentBlock == null) {
            throw new IllegalArgumentException("currentBlock");
        }

        Block nextBlock;

        // Reuse the pending lookup only if it was started for exactly this cursor. If waiting on
        // it fails, the error is logged and the lookup is redone synchronously.
        if (__NextBlockTask != null && currentBlock.equals(__FindNextBlockTaskParameter)) {
            try {
                nextBlock = __NextBlockTask.get();

            } catch (InterruptedException | ExecutionException ex) {
                AtolaLogger.Write(ex);
                nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
            }

        } else {
            nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
        }

        // On every path the old lookup is consumed or abandoned before a new one may start.
        __NextBlockTask = null;
        ClearCachedNextBlock();

        if (nextBlock == null) {
            return null;
        }

        // The next background lookup starts from the cursor that follows nextBlock, computed from
        // the caller's block count and direction.
        __FindNextBlockTaskParameter =  ImagerState.GetNextCursor(nextBlock, currentBlock.Count(), isReverseDirection);

        __NextBlockTask = UnitCore.Instance().RunAsync(new Callable<Block>() {
            @Override
            public Block call() throws Exception {
                try {
                    // Errors here are logged and rethrown, so FindNextBlock falls back to a
                    // synchronous query.
                    return FindNextBlockInternal(__FindNextBlockTaskParameter, isReverseDirection);
                } catch (Exception e) {
                    AtolaLogger.Write(e);
                    throw e;
                }
            }
        });

        return nextBlock;
    }

    /**
     * Returns at once, and the report is sent later on __BlockProcessedThread. A
     * CommunicationException gets one retry. If the retry also fails, the block is only logged and
     * the caller never hears of it.
     */
    public void BlockProcessed(DiskResult result, byte errorType, Block block, boolean isIndentedBlock, long time) {
        __BlockProcessedThread.submit(() -> {
            __LastImagedBlock = block;
            try {
                BlockProcessedInternal(result, errorType, block, isIndentedBlock, time);
            } catch (CommunicationException e) {
                try {
                    AtolaLogger.Write("BlockProcessedInternal retry. Block: "
                            + " - " + block);
                    BlockProcessedInternal(result, errorType, block, isIndentedBlock, time);
                } catch (CommunicationException e1) {
                    AtolaLogger.Write(block + " - " + e1.getMessage());
                }
            }
        });
    }

    public void SendBlockRemote(Block block, CopyBuffer buffer) {
        __Router.SendToLargeDataSenderAsync(block, buffer);
    }

    /**
     * A communication failure counts as a refusal to continue.
     */
    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results) {
        try {
            return __Router.ImagingWriteError(block, results);
        } catch (CommunicationException e) {
            return false;
        }
    }

    public void NotifyGrowingProgress(byte targetNumber, byte progress, long requiredSizeInBytes) {
        __Router.ImagingNotifyGrowingProgress(targetNumber, progress, requiredSizeInBytes);
    }


    /**
     * Flattens the pass state into scalar arguments. IoMode travels as its ordinal, so both sides
     * must share the enum order.
     */
    public void OnProceedToNextPass(ImagerState state) {
        var block = state.GetLastBlockBeforeDirectionChange();
        __Router.OnProceedToNextPass(state.MaxBlockSize(), state.Timeout(), state.IoMode().ordinal(),
                state.JumpSectors(), state.IsReverseDirection(), state.DisableReadLookAhead(),
                state.ConsecutivePowerCycles(), state.ConsecutiveErrors(), state.ResetCount(), state.PowerCycleCount(),
                state.PassNumber(), state.Cursor().LBA(), state.Cursor().Count(), block.LBA(), block.Count());
    }

    /**
     * Drops the cached cursor first, because a lookup started in the old direction does not apply
     * after the change.
     */
    public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange) {
        ClearCachedNextBlock();
        __Router.OnDirectionChange(isReverse, lastBlockBeforeDirectionChange);
    }

    public void OnJump(long fromLba, long toLba) {
        __Router.OnImagingJump(fromLba, toLba);
    }


    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException {
        return __Router.WriteRemoteTargets(block);
    }

    public void ImagingFinished(IntermediateType additionalInformation) {
        // The job's block reports go to the client before its end, not after it on the client's next connection.
        try {
            // An empty task on the single-thread executor finishes only after every report queued
            // before it, so waiting on it drains the queue.
            __BlockProcessedThread.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            AtolaLogger.Write(e);
        }
        __Router.ImagingFinished(additionalInformation);
    }

    public void BitlockerGUIDFound(String[] guids) {
        __Router.BitlockerGUIDFound(guids);
    }

    /**
     * Asks the router about the last block handed to the report executor, which may still be
     * queued or in flight. Does nothing before the first report.
     */
    void WaitLastBlockProcessed() {
        if (__LastImagedBlock != null) {
            __Router.ImagingIsSectorProcessed(__LastImagedBlock.LBA(), true);
        }
    }

    /**
     * Reports "not connected" when the query itself fails.
     */
    public boolean IsConnected() {
        try {
            return __Router.ImagingIsImagerConnected();
        } catch (CommunicationException e) {
            return false;
        }
    }

    int FacedErrors() {
        return 0;
    }

    ImagerState CreateImagerState(int sectorSize) {
        return new ImagerState(this, sectorSize);
    }

}
