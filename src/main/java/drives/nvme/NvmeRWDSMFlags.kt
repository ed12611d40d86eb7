/*
 * Holds DSM bit fields that are meant to be ORed together: access frequency in bits 0-3 (values
 * 0-8), latency in bits 4-5 (0, 16, 32, 48), then bit 6 (64) and bit 7 (128).
 */
package drives.nvme

enum class NvmeRWDSMFlags(val Flag: Int) {
    AccessFrequencyUnspec(0),
    AccessFrequencyTypical(1),
    AccessFrequencyRare(2),
    AccessFrequencyReads(3),
    AccessFrequencyWrites(4),
    AccessFrequencyRW(5),
    AccessFrequencyOnce(6),
    AccessFrequencyPrefetch(7),
    AccessFrequencyTemp(8),

    /**
     * Both AccessLatencyNone and AccessFrequencyUnspec are 0, so neither one adds any bits.
     */
    AccessLatencyNone(0),
    AccessLatencyIdle(1 shl 4),
    AccessLatencyNorm(2 shl 4),
    AccessLatencyLow(3 shl 4),

    SequentialRequest(1 shl 6),
    Incompressible(1 shl 7)
}
