/*
 * Runs a surface scan over an LBA range of one disk on its own thread and keeps each block's
 * result in a concurrent map keyed by the block's first LBA, from which a consumer thread pulls
 * results. run() sends Fast scans to ScanFast and all other types to ScanLinearOrBackward. Both
 * loops share the block-size helper, the bounded cache put and timeout handling, and any of these
 * can set __Stopped. The consumer must keep taking results out: each take-out resets an idle
 * clock, the scan stops itself after 40 seconds without one, and the producer blocks while 1000
 * results wait. Stop aborts the disk and waits for run to finish.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBDevice;
import DalmeTix.USB.USBFlash;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MediaScanner implements IDiskWorker, Runnable
{
    private static final int BLOCK_SIZE = 2048; // 1 MB (1 MB = 2048 * 512 bytes)
    /**
     * In Fast mode the jump between sampled spots is the whole disk's SectorCount divided by this.
     * For example, 2,000,000 sectors gives a skip of 1000.
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000;
    /**
     * Also used as the RDY wait in ProcessTimeout.
     */
    private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000; //millis
    /**
     * Bounds both the cache size, beyond which PutResultToCache waits, and how many results one
     * TakeOutAllResults call returns.
     */
    private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;

    //<editor-fold defaultstatec="collapsed" desc="Fields">

    private final long __StartLBA;
    private final long __EndLBA;
    private final int __Timeout; //millis
    private final MediaScanType __Type;
    private final ATADisk __Disk;
    /**
     * Set by Stop from another thread, and by the scan itself on consumer idle timeout, device
     * loss or hang. Every loop polls it.
     */
    private volatile boolean __Stopped;
    /**
     * The scan thread writes here and the consumer drains it. The key is the first LBA of the
     * block, so a second put at the same LBA replaces the earlier entry.
     */
    private final ConcurrentHashMap<Long, ATAResultWithData> __LBAToVerifyResultMap;
    private long __LastTakeOutTime;
    /**
     * Set only in run's finally. Stop spins until it is true.
     */
    private volatile boolean __Completed;

    //</editor-fold>

    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout)
    {
        // endLBA equal to startLBA is allowed and scans a single sector. The timeout is not
        // checked.
        if (endLBA < startLBA)
        {
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }

        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }
        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Timeout = timeout;
        __Type = type;
        __Stopped = false;
        __LBAToVerifyResultMap = new ConcurrentHashMap<>();
        __Completed = false;
    }

    /**
     * Back-pressure: sleeps 1 ms at a time until the consumer has drained the cache below 1000
     * entries. If the scan is stopped while it waits, the result is dropped instead of stored.
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res)
    {
        while (__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
        {
            if (__Stopped)
            {
                return;
            }
            Helper.ThreadSleep(1);
        }

        __LBAToVerifyResultMap.put(currentLBA, res);
    }

    /**
     * Forward scans end once the position passes __EndLBA, and Backward scans end once it falls
     * below __StartLBA. Any other type throws, so run must only reach this for those three.
     */
    private boolean IsEndReached(long currentLBA)
    {
        boolean result;
        if (__Type == MediaScanType.Linear || __Type == MediaScanType.Fast)
        {
            result = currentLBA > __EndLBA;
        } else if (__Type == MediaScanType.Backward)
        {
            result = currentLBA < __StartLBA;
        } else
        {
            throw new UnsupportedOperationException("MediaScanType: " + __Type);
        }

        return result;
    }

    /**
     * Returns the next step, signed, capped at 256 sectors for sectors larger than 512 bytes and
     * at 2048 otherwise. Forward counts inclusively: current 1000 and last 1999 give 1000.
     * Backward treats currentLBA as an exclusive upper bound: current 5000 and start 0 give 5000,
     * which is capped to 2048 and returned as -2048. It returns 0 when nothing remains.
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA)
    {
        long maxBlockSize = __Disk.SectorSize() > 512 ? 256 : BLOCK_SIZE;
        long lbaDifference = __Type.equals(MediaScanType.Backward) ? currentLBA - lastLBA : lastLBA - currentLBA + 1;
        long size = lbaDifference < maxBlockSize ? lbaDifference : maxBlockSize;
        return __Type.equals(MediaScanType.Backward) ? -size : size;
    }

    private void ScanLinearOrBackward()
    {

        // Backward starts one past the end so that the first subtraction lands on the start of the
        // top block. For example, with range 0..4999 the first read is 2952..4999, then 904..2951,
        // then 0..903.
        long currentLBA = __Type.equals(MediaScanType.Backward) ? __EndLBA + 1 : __StartLBA;
        long lastLBA = __Type.equals(MediaScanType.Backward) ? __StartLBA : __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        if (__Type.equals(MediaScanType.Backward))
        {
            currentLBA += verifyChange;
        }
        __LastTakeOutTime = System.nanoTime();
        boolean isDiskHangUp = false;

        boolean readSectorsInstead = false;
        ATAResultWithData res;
        try
        {
            while (!IsEndReached(currentLBA))
            {
                if (__Stopped)
                {
                    break;
                }

                long verifySize = Math.abs(verifyChange);
                if (__Stopped)
                {
                    break;
                }

                if (readSectorsInstead)
                {
                    res = ReadSectors(currentLBA, verifySize);
                } else
                {
                    // The cast to short is lossless because verifySize never exceeds 2048.
                    res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);
                    // Once a verify on an SSD or USB flash device returns too quickly, the flag
                    // stays set and every later block is read for real.
                    if (IsSSDWithUnrealVerifySpeed(res))
                    {
                        readSectorsInstead = true;
                    }
                }
                // Stores the block length so the consumer can tell which LBA follows this result.
                res.SetSectorCount((int) verifySize);
                PutResultToCache(currentLBA, res);

                if (res.IsError() && __Disk instanceof IDEBridgeDisk)
                {
                    //Выходим потихоньку на гладкую воду.
                    Helper.ThreadSleep(1000);
                }

                // ProcessTimeout may reset the channel and stop the scan. The hang flag it returns
                // decides the terminal marker written in finally.
                if (res.Result() == ATAResult.ataRDYTimeout)
                {
                    isDiskHangUp = ProcessTimeout();

                }
                if (__Stopped)
                {

                    break;
                }

                // Linear moves before recomputing the step, while Backward recomputes from the new
                // position and then moves. The extra ±1 when the step is 0 ensures the position
                // leaves the range, so IsEndReached ends the loop, for example at -1 after the
                // block at 0 in the range above.
                if (__Type == MediaScanType.Linear)
                {
                    currentLBA += verifyChange;

                    if (verifyChange == 0)
                    {
                        currentLBA++;
                    }

                }
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                if (__Type == MediaScanType.Backward)
                {
                    currentLBA += verifyChange;
                    if (verifyChange == 0)
                    {
                        currentLBA--;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / 1000000);

                // The scan stops itself when the consumer has not taken out results for 40
                // seconds.
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                {
                    __Stopped = true;
                }
            }
        } catch (ATADeviceException ex)
        {
            AtolaLogger.Write(ex);

            // We must put this result because without this result scan will be frozen
            // when try to take out next result
        } finally
        {
            // A terminal marker is always posted at the final position, ataHangUp if the disk hung
            // and otherwise ataOk, so a consumer waiting at that LBA receives something even after
            // an exception.
            if (isDiskHangUp)
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
    }

    private boolean IsSSDWithUnrealVerifySpeed(ATAResultWithData res)
    {
        return (__Disk.IsSSD() || __Disk instanceof USBFlash) && res.Result() == ATAResult.ataOk && res.Time() < 1000000;
    }

    /**
     * Reads the block in DMA mode into a buffer that try-with-resources closes, and keeps only the
     * status.
     */
    private ATAResultWithData ReadSectors(long currentLBA, long verifySize) throws ATADeviceException
    {
        try (CopyBuffer buffer = __Disk.ReadSectors(currentLBA, (int) verifySize, IOMode.DMA, __Timeout))
        {
            return Helper.ConvertToATAResultWithData(buffer.Result());
        }
    }

    /**
     * Samples the disk instead of reading all of it. Each pass caches up to two blocks, jumps
     * ahead by skipChange, then verifies up to three more blocks whose results are never cached.
     * Sectors covered by the jump are never checked.
     */
    private void ScanFast()
    {
        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        ATAResultWithData res;
        __LastTakeOutTime = System.nanoTime();

        // Based on the whole disk's size, not the scanned range. A disk of fewer than 2000 sectors
        // gives 0, and the scan then works through the range without gaps.
        long skipChange = __Type.equals(MediaScanType.Fast) ? __Disk.SectorCount() / SKIP_SECTORS_DIVIDER : 0;

        boolean isDiskHangUp = false;
        boolean readSectorsInstead = false;
        try
        {
            loop:
            while (!IsEndReached(currentLBA))
            {
                if (__Stopped)
                {
                    break;
                }

                for (int i = 0; i < 2; i++)
                {
                    long verifySize = Math.abs(verifyChange);
                    __Disk.ReadStatusImmediate();

                    if (__Stopped)
                    {
                        break loop;
                    }
                    if (readSectorsInstead)
                    {
                        res = ReadSectors(currentLBA, verifySize);
                    } else
                    {
                        res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);
                        if (IsSSDWithUnrealVerifySpeed(res))
                        {
                            readSectorsInstead = true;
                        }
                    }
                    res.SetSectorCount((int) verifySize);
                    PutResultToCache(currentLBA, res);

                    if (res.Result() == ATAResult.ataRDYTimeout)
                    {
                        isDiskHangUp = ProcessTimeout();
                    }

                    if (__Stopped)
                    {
                        break loop;
                    }
                    currentLBA += verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                    // Leaves the two-block burst early once the range is used up.
                    if (verifyChange == 0)
                    {
                        break;
                    }
                }

                currentLBA += skipChange;

                // A jump past the range ends the scan. Otherwise the step is recomputed, because
                // the jump may have left less than a full block.
                if (currentLBA <= lastLBA)
                {
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                } else
                {
                    break;
                }

                if (verifyChange == 0)
                {
                    break;
                }

                for (int i = 0; i < 3; i++)
                {
                    if (verifyChange == 0)
                    {
                        break;
                    }

                    long verifySize = Math.abs(verifyChange);

                    __Disk.ReadStatusImmediate();

                    if (__Stopped)
                    {
                        break loop;
                    }

                    // The result is checked only for RDY timeout and is never put in the cache or
                    // converted to a read.
                    res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);

                    if (res.Result() == ATAResult.ataRDYTimeout)
                    {
                        isDiskHangUp = ProcessTimeout();
                    }

                    if (__Stopped)
                    {
                        break loop;
                    }

                    currentLBA += verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                }

                long currentTakeOutTime = System.nanoTime();
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / 1000000);

                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                {
                    __Stopped = true;
                }
            }
        } catch (ATADeviceException ex)
        {
            AtolaLogger.Write(ex);

            // We must put this result because without this result scan will be frozen
            // when try to take out next result
        } finally
        {
            if (isDiskHangUp)
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else
            {
                // The ok marker uses the fixed key __EndLBA + 1, not the current position, so the
                // consumer can find the end at a known LBA. The hang marker still uses the
                // position where the disk hung.
                PutResultToCache(__EndLBA + 1, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }

    }

    /**
     * Returns false without resetting if the scan is already stopped. Otherwise it resets the
     * channel at the disk's location. A device that is gone stops the scan without a hang, and a
     * disk that does not report RDY within 40 seconds counts as hung and also stops the scan.
     */
    private boolean ProcessTimeout()
    {
        if (__Stopped)
        {
            return false;
        }
        boolean isDiskHangUp = false;

        __Disk.Channel().Reset(__Disk.Location());

        if (!__Disk.Channel().IsDeviceAttached())
        {
            //Возможно брик был извлечен или ATABridge был выключен
            __Stopped = true;
        } else if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT) != ATAResult.ataOk)
        {
            //Диск завис.
            isDiskHangUp = true;
            __Stopped = true;
        }
        return isDiskHangUp;
    }

    @Override
    public void run()
    {
        try
        {
            // Clears any pending abort before the scan so a request left over from earlier does
            // not cancel the first command, and clears it again in finally.
            __Disk.CancelAbortCurrentOperation();
            if (__Type.equals(MediaScanType.Fast))
            {
                ScanFast();
            } else
            {
                ScanLinearOrBackward();
            }
        } catch (Throwable e)
        {
            AtolaLogger.WriteError(e);
        } finally
        {
            __Completed = true;
            __Disk.CancelAbortCurrentOperation();
        }
    }

    @Override
    public void Stop()
    {
        __Disk.AbortCurrentOperation();
        __Stopped = true;
        int counter = 0;
        boolean isUsb = __Disk.Channel().Port() == PortCommutation.USB;
        while (!__Completed)
        {
            Helper.ThreadSleep(1);
            if (counter >= 0)
            {
                counter++;
            }
            if (isUsb && counter >= 1000)
            {
                counter = -1;
                USBChannel channel = (USBChannel) __Disk.Channel();
                USBDevice device = channel.USBDevice();
                if (device != null)
                {
                    device.HardAbortOperation();
                }
            }
        }

        __Disk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsStopped()
    {
        return __Stopped;
    }

    @Override
    public ReadWritable Device()
    {
        return __Disk;
    }

    /**
     * Removes and returns the result stored at exactly this starting LBA, or null if it has not
     * been posted yet. Each call, even one that finds nothing, resets the idle clock.
     */
    public ATAResultWithData TakeOutResult(long LBA)
    {

        __LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);
        if (result != null)
        {
            __LBAToVerifyResultMap.remove(LBA);
        }

        return result;
    }

    /**
     * Takes a snapshot of the keys, sorts them ascending, or descending for Backward, and moves up
     * to 1000 results into an array in scan order. Each result gets its LBA through SetSectorInfo
     * and has its Time divided by 1000 once, at this point. The early break only fires if a key
     * disappears between the snapshot and the get.
     */
    public ATAResultWithData[] TakeOutAllResults()
    {

        __LastTakeOutTime = System.nanoTime();

        int currentResultCount = 0;
        List<Long> sortedKeys = new ArrayList<>(__LBAToVerifyResultMap.keySet());
        int size = sortedKeys.size();
        // The capped size only sets the list's starting capacity. The 1000 limit itself is
        // enforced inside the loop.
        if (size > MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
        {
            size = MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT;
        }

        Collections.sort(sortedKeys);

        if (__Type == MediaScanType.Backward)
        {
            Collections.reverse(sortedKeys);
        }

        ArrayList<ATAResultWithData> result = new ArrayList<>(size);

        for (long value : sortedKeys)
        {
            ATAResultWithData ataRes = __LBAToVerifyResultMap.get(value);
            if (ataRes == null)
            {
                break;
            }
            ataRes.SetSectorInfo(value);
            ataRes.SetTime(ataRes.Time() / 1000);
            result.add(ataRes);

            currentResultCount++;
            __LBAToVerifyResultMap.remove(value);

            if (currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
            {
                break;
            }
        }

        return Helper.ConvertToArray(result, ATAResultWithData.class);
    }

    /**
     * True once run has exited, whether it finished, stopped or failed.
     */
    public boolean IsCompleted()
    {
        return __Completed;
    }

}
