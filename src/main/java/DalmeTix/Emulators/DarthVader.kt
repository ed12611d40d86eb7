package DalmeTix.Emulators

import DalmeTix.ATAChannel

import Common.ATAResultWithData
import Common.ATAStatus
import Common.Enums.ATAResult
import Common.Enums.DiskResult
import Common.Helper
import Common.Result

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Bad-sector emulator of a channel. The client describes ranges of sectors (MFBAD), switches
 * them on (AFBAD) and off (DFBAD) or clears them (CFBAD); while they are on, every read and write
 * path asks GetDestructionStatus or GetDestructionATAStatus before it reaches the device and
 * fails on a hit as a bad sector would: after the range's delay, with an error (status 0x51 and
 * the range's error byte) or a timeout. A channel without ranges, or whose ranges are off,
 * answers OK, so the emulator does nothing until the client activates it.
 */
class DarthVader private constructor() {

    /**
     * Sectors first..last. Reads always fail on it; writes only when failsWrites is set.
     */
    private class BadRange(
        val first: Long,
        val last: Long,
        val failsWrites: Boolean,
        val delayMs: Long,
        val isTimeout: Boolean,
        val errorByte: Byte
    ) {
        fun Intersects(lba: Long, count: Long): Boolean = count > 0 && lba <= last && lba + count - 1 >= first
    }

    @Volatile
    private var __IsActive = false
    private var __Ranges: List<BadRange> = emptyList()

    @Synchronized
    private fun FindRange(lba: Long, count: Long, toRead: Boolean): BadRange? {
        if (!__IsActive)
            return null
        return __Ranges.firstOrNull { it.Intersects(lba, count) && (toRead || it.failsWrites) }
    }

    /**
     * Status a device would report after failing a read of the given sectors: DRDY, DSC and ERR
     * with the error byte of the first range they touch, or a ready status when they touch none.
     */
    fun ReadError(lba: Long, count: Int): ATAStatus {
        val range = FindRange(lba, count.toLong(), true) ?: return ATAStatus.ReadyStatus()
        return ATAStatus.Create(ERROR_STATUS, range.errorByte)
    }

    companion object {
        private const val ERROR_STATUS: Byte = 0x51

        private val __Emulators = ConcurrentHashMap<ATAChannel, DarthVader>()

        private fun Emulator(channel: ATAChannel): DarthVader = __Emulators.computeIfAbsent(channel) { DarthVader() }

        /**
         * Replaces the channel's ranges: range i covers sectors startSectors[i]..endSectors[i],
         * fails writes too when modifiers[i] is set, waits timeouts[i] ms, then reports a timeout
         * when timeoutModifiers[i] is set and an error with errorBytesModifiers[i] in the error
         * register otherwise. Whether the ranges are on is left as it was.
         */
        @JvmStatic
        fun Destroy(
            channel: ATAChannel,
            startSectors: LongArray,
            endSectors: LongArray,
            modifiers: BooleanArray,
            timeouts: LongArray,
            timeoutModifiers: BooleanArray,
            errorBytesModifiers: ByteArray
        ) {
            val ranges = startSectors.indices.map {
                BadRange(startSectors[it], endSectors[it], modifiers[it], timeouts[it], timeoutModifiers[it], errorBytesModifiers[it])
            }
            val emulator = Emulator(channel)
            synchronized(emulator) {
                emulator.__Ranges = ranges
            }
        }

        @JvmStatic
        fun Activate(channel: ATAChannel) {
            Emulator(channel).__IsActive = true
        }

        /**
         * Switches the ranges off but keeps them for a later Activate.
         */
        @JvmStatic
        fun Deactivate(channel: ATAChannel) {
            __Emulators[channel]?.__IsActive = false
        }

        /**
         * Forgets the channel's ranges, so its sectors read and write normally again.
         */
        @JvmStatic
        fun Restore(channel: ATAChannel) {
            __Emulators.remove(channel)
        }

        /**
         * True while the channel's ranges are on.
         */
        @JvmStatic
        fun GetStatus(channel: ATAChannel): Boolean = __Emulators[channel]?.__IsActive ?: false

        /**
         * The emulator acting on the channel, or null when its ranges are off or it has none.
         */
        @JvmStatic
        fun GetCurrent(channel: ATAChannel): DarthVader? = __Emulators[channel]?.takeIf { it.__IsActive }

        private fun Hit(channel: ATAChannel, lba: Long, count: Long, toRead: Boolean): BadRange? {
            val range = GetCurrent(channel)?.FindRange(lba, count, toRead) ?: return null
            if (range.delayMs > 0)
                Helper.ThreadSleep(range.delayMs)
            return range
        }

        /**
         * ataOk when the sectors touch no active range; otherwise, after the range's delay,
         * ataRDYTimeout or ataERR with the error and status bytes in Feature (as a failed verify
         * reports them) and the first bad sector as LBA.
         */
        @JvmStatic
        fun GetDestructionATAStatus(channel: ATAChannel, lba: Long, sectorCount: Int, hostRead: Boolean): ATAResultWithData {
            val range = Hit(channel, lba, sectorCount.toLong(), hostRead) ?: return ATAResultWithData(ATAResult.ataOk, 0L)
            val result = ATAResultWithData(
                if (range.isTimeout) ATAResult.ataRDYTimeout else ATAResult.ataERR,
                TimeUnit.MILLISECONDS.toNanos(range.delayMs)
            )
            result.SetFeature(((range.errorByte.toInt() and 0xFF) shl 8) or (ERROR_STATUS.toInt() and 0xFF))
            result.SetLBA(maxOf(lba, range.first))
            return result
        }

        @JvmStatic
        fun GetDestructionATAStatus(channel: ATAChannel, lba: Long, sectorCount: Short, hostRead: Boolean): ATAResultWithData =
            GetDestructionATAStatus(channel, lba, sectorCount.toInt(), hostRead)

        /**
         * The same check as GetDestructionATAStatus, as a disk result: Ok, or Timeout or Error
         * with the status and error bytes and the delay as elapsed time.
         */
        @JvmStatic
        fun GetDestructionStatus(channel: ATAChannel, lba: Long, sectorCount: Int, hostRead: Boolean): Result {
            val range = Hit(channel, lba, sectorCount.toLong(), hostRead) ?: return Result(DiskResult.Ok)
            val result = Result(if (range.isTimeout) DiskResult.Timeout else DiskResult.Error)
            result.SetStatus(ERROR_STATUS, range.errorByte)
            result.SetElapsedTime(range.delayMs, TimeUnit.MILLISECONDS)
            return result
        }
    }
}
