/*
 * Runs the imager without a remote peer. Block lookups come from an in-memory RemoteImagingMapMock
 * covering StartLba to EndLba inclusive, and block reports mark ranges as copied in that map.
 * Error and timeout reports are also counted, data buffers are freed at once, and the write-error
 * answer is a flag the caller sets. Map access is synchronized because the base class's
 * FindNextBlock runs its background lookups on another thread.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.TransferSource;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Communication.LargeDataSender;

import java.util.ArrayList;
import java.util.List;

public class RemoteImagerMock extends RemoteImager {
    private final Settings __Settings;
    private final List<String> __FacedErrors;
    /**
     * Set by CreateImagerState, which must run before BlockSize is called.
     */
    private ImagerState __State;
    private boolean __ContinueAfterWriteError = false;

    private final RemoteImagingMapMock __Map;
    private final Object __MapLocker = new Object();


    public RemoteImagerMock(CommandPacketRouter router, Settings settings) {
        super(router, new TransferSource((byte) 0, (byte) 0, (byte) 0), new LargeDataSender(router, 0));
        __Settings = settings;
        __FacedErrors = new ArrayList<>();
        // The end is inclusive: StartLba 100 and EndLba 199 give a 100-sector range.
        __Map = new RemoteImagingMapMock(new Block(__Settings.StartLba(),
                __Settings.EndLba() - __Settings.StartLba() + 1));
    }

    private int BlockSize() {
        return __State.MaxBlockSize();
    }

    private void AddError(long lba, long sectorCount) {
        Block newError = new Block(lba, sectorCount);
        __FacedErrors.add(newError.toString());
    }


    @Override
    public Block FindNextBlockInternal(Block currentBlock, boolean isReverse) {
        // The same lock guards BlockProcessed's updates, so a background lookup never reads the
        // range list while it is being changed.
        synchronized (__MapLocker) {
            if (isReverse) {
                return __Map.FindBackwardBlock(currentBlock);
            }
            return __Map.FindForwardBlock(currentBlock);
        }
    }

    @Override
    public boolean CheckIfAnythingToRead(Block currentBlock, boolean isReverse) {
        return FindNextBlockInternal(currentBlock, isReverse) != null;
    }

    @Override
    public void BlockProcessed(DiskResult result, byte errorType, Block block, boolean isIndentedBlock, long time) {
        // Failed blocks count as errors. Only a one-sector failure is marked as copied, so a
        // larger failed block stays visible to later lookups. Results other than Error, Timeout
        // and Ok change nothing.
        if (result == DiskResult.Error || result == DiskResult.Timeout) {
            AddError(block.LBA(), block.Count());

            if (block.Count() == 1) {
                synchronized (__MapLocker) {
                    __Map.BlockProcessed(block);
                }
            }

        } else if (result == DiskResult.Ok) {

            synchronized (__MapLocker) {
                __Map.BlockProcessed(block);
            }
        }
    }

    @Override
    public void SendBlockRemote(Block block, CopyBuffer buffer) {
        // No data is sent anywhere, so the buffer goes back to the manager immediately.
        CopyBufferManager.Instance().Free(buffer);
    }

    @Override
    int FacedErrors() {
        return __FacedErrors.size();
    }

    @Override
    public void OnProceedToNextPass(ImagerState state) {
    }


    public void SetContinueAfterError(boolean val) {
        __ContinueAfterWriteError = val;
    }

    @Override
    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results) {
        return __ContinueAfterWriteError;
    }

    @Override
    ImagerState CreateImagerState(int sectorSize) {
        __State = new ImagerStateMock(this, sectorSize);
        return __State;
    }

    @Override
    public void ImagingFinished(IntermediateType additionalInfo) {
        // no remote instance
    }

    @Override
    public void OnJump(long fromLba, long toLba) {
        // nothing for mock
    }

    RemoteImagingMapMock GetMap()
    {
        return __Map;
    }


    @Override
    public boolean IsConnected() {
        return true;
    }
}
