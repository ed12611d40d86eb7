package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

abstract class HyperscanSearcherBase extends ArtifactsSearcher implements AutoCloseable {
  /**
   * Window = 20 + 62 + 20 = 102 bytes, which is also the history length the subclass passes.
   */
  public static final int MATCH_OVERLAP = 20;
  public static final int MATCH_MAX_LENGTH = 62;
  public static final int MATCH_ACTUAL_LENGTH = MATCH_OVERLAP * 2 + MATCH_MAX_LENGTH;

  /**
   * Byte offset where the current gap-free run began; stream offsets count from here.
   */
  protected long __ContinuousDataBaseOffset;//no gaps between ranges
  //byte offset of the data range currently being fed
  protected long __CurrentDataBaseOffset;
  //LBA expected at the start of the next feed; negative before the first feed
  protected long __ExpectedNextLba = -1;
  //stores data from the previous feeds necessary to produce the next match.
  protected final PreviousData __PreviousData;

  protected String[] __Patterns;
  protected final ArtifactsDeque __Dequeue;

  protected HyperscanRegex __Regex;

  //<editor-fold desc="helper functions">

  /**
   * При разрыве между дейтаранжами очищает предыдущие данные и сбрасывает поток Hyperscan.
   */
  private void ProcessDataGap(Block dataRange) throws HyperscanException {
    // Example: LBA 8 with 512-byte sectors gives 4096.
    __CurrentDataBaseOffset = dataRange.LBA() * __SectorSize;
    // On the first feed a run starts without a reset.
    if (__ExpectedNextLba < 0) {
      __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
    } else if (dataRange.LBA() != __ExpectedNextLba) {
      __PreviousData.Clear();
      __Regex.Reset();
      __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
    }
  }

  protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock,
                               ArtifactsDeque artifacts) throws HyperscanException {
    ProcessDataGap(dataRange);
    return true;
  }

  protected void AfterFeed(ByteBuffer data, Block dataRange, boolean isLastBlock,
                           ArtifactsDeque artifacts) throws HyperscanException {
  }
  //</editor-fold>

  protected HyperscanSearcherBase(ArtifactsDeque artifacts,int previousDataLength
  ,int sectorSize) {
    super(sectorSize);
    __Dequeue = artifacts;
    __PreviousData = new PreviousData(previousDataLength);

  }



  //<editor-fold defaultstate="collapsed" desc="Main Feed">

  @Override
  public final void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts)
      throws HyperscanException {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(dataRange);
    Preconditions.checkNotNull(artifacts);
    // The buffer must hold exactly the range's sectors.
    Preconditions.checkArgument(data.remaining() == dataRange.Count() * __SectorSize);
    try {

      if (!BeforeFeed(data, dataRange, isLastBlock, artifacts)) {
        return;
      }

      __Regex.Feed(data, isLastBlock);

      AfterFeed(data, dataRange, isLastBlock, artifacts);

    } catch (Throwable ex) {
      AtolaLogger.Write(String.format("Hyperscan feed failed. %s", dataRange));
      AtolaLogger.WriteError(ex);
    } finally {
      // Runs even after a failure, so the next contiguous range is not mistaken for a gap. History
      // is pushed only after Feed because callbacks must see the bytes before this buffer, not the
      // buffer itself.
      __ExpectedNextLba = dataRange.NextAfterLastLBA();
      __PreviousData.PushData(data);
    }
  }

  @Override
  public void close() throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
//</editor-fold>
