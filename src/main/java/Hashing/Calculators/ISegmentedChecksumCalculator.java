package Hashing.Calculators;

import Common.Buffers.CopyBuffer;

import Hashing.ChecksumSegment;

public interface ISegmentedChecksumCalculator {

    /**
     * Calculates checksum
     *  @param copyBuffer   buffer in which data placed
     * @param lba         lba of data in buffer
     * @param sectorCount count of sectors in buffer
     */
    void Update(final CopyBuffer copyBuffer, final long lba,
                final int sectorCount, boolean isError);

    /**
     * Closes the current segment and begins a new one. How lba and isError are used depends on the
     * implementation.
     */
    void StartNextSegment(final long lba, boolean isError);

    /**
     * Returns calculated segmented checksums, and resets hash
     *
     * @param isFinalFlush is final flush
     * @return calculated segmented checksums
     */
    ChecksumSegment[] FlushHashes(final boolean isFinalFlush);

    /**
     * Returns how many sectors later should be updated, upwards to hashblock limit
     *
     * @return how many sectors later should be updated, upwards to hashblock limit
     */
    long MaxPossibleUpdateSize();

    long GetCurrentStartLba();

    /**
     * Matches Thread.start, so implementations extending BaseChecksumCalculator satisfy it without
     * extra code.
     */
    void start();
    void Stop();
}
