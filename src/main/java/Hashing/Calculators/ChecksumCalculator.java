package Hashing.Calculators;

import Common.Buffers.CopyBuffer;

import Hashing.HashType;

public final class ChecksumCalculator extends BaseChecksumCalculator {

    public ChecksumCalculator(final int hashObjectIndex, final HashType hashType) {
        super(hashObjectIndex, hashType);
    }

    public ChecksumCalculator(final int hashObjectIndex, final HashType hashType,
                              final boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
    }

    /**
     * Calculates checksum
     *
     * @param copyBuffer   buffer in which data placed
     * @param size         size of data in buffer
     * @param lba          LBA of data
     */
    public void Update(final CopyBuffer copyBuffer, final int size, final long lba) {
        // Data always starts at offset 0, and the buffer may be freed after hashing, subject to
        // the auto-free setting.
        super.Update(copyBuffer, 0, size, lba, true);
    }

    /**
     * Overridden only to make Reset public.
     */
    @Override
    public void Reset() {
        super.Reset();
    }
}
