/*
 * Brings a disk back after it stops responding. CheckTimeout resets the disk and waits for ready,
 * then tries an identify, and escalates to RunPowerCycleWhenDiskHungUp, which repeats
 * MakePowerCycle until one succeeds or the limit is reached. MakePowerCycle spins the disk down,
 * keeps power off for five seconds, powers it on, resets it and calls RecoverState. RecoverState
 * waits for ready, identifies the disk, handles spin-up after power-up in standby, and for ATA
 * disks unlocks security and restores the previous sector count. Each stage polls MustStop, which
 * honours the optional stop checker and, on ports with power management, the GPIO power state.
 */
package MeltaNix;

import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWritable;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

import iscsi.IScsiDisk;

/**
 * Every operation that has timeouted or can be timeouted outside of port will go here
 */
public class TimeoutRecoverySystem
{
    /**
     * Timeout passed to every IdentifyDevice call in RecoverState.
     */
    private static final int IDENTIFY_TIMEOUT = 40000;
    private final ReadWritable __Disk;
    /**
     * Failed power cycles so far. It starts from the constructor value, grows only on failure in
     * RunPowerCycleWhenDiskHungUp and is never reset here, so the limit counts across calls.
     */
    private int __ConsecutivePowerCycles;
    /**
     * With zero, MakePowerCycle called during timeout recovery returns true at once, and
     * RunPowerCycleWhenDiskHungUp makes no attempt and returns false.
     */
    private final short __MaxPowerCycles;
    private final int __ReadyTimeoutAfterReset;
    private final int __ReadyTimeoutAfterPowerCycle;
    private final Loggable __ClientLogger;
    /**
     * False on USB, PCI and Thunderbolt ports. CheckTimeout then gives up instead of power
     * cycling, and MustStop skips the GPIO power check.
     */
    private final boolean __HasPowerManagement;
    private final GPIOMediator __Gpio;
    
    /**
     * Optional; while null, IsStopped is always false.
     */
    private StopCheckable __StopChecker;
    
    /**
     * Preconditions reject null objects and negative counts or timeouts. The disk must provide a
     * Channel, because its port is read here.
     */
    public TimeoutRecoverySystem(ReadWritable disk, int consecutivePowerCycles, short maxPowerCycles, int readyTimeoutAfterReset, int readyTimeoutAfterPowerCycle, Loggable clientLogger, GPIOMediator gpio)
    {
        Preconditions.checkNotNull(gpio);
        Preconditions.checkNotNull(disk);
        Preconditions.checkNotNull(clientLogger);
        Preconditions.checkArgument(consecutivePowerCycles >= 0);
        Preconditions.checkArgument(maxPowerCycles >= 0);
        Preconditions.checkArgument(readyTimeoutAfterReset >= 0);
        Preconditions.checkArgument(readyTimeoutAfterPowerCycle >= 0);
        
        __Disk = disk;
        __ConsecutivePowerCycles = consecutivePowerCycles;
        __MaxPowerCycles = maxPowerCycles;
        __ReadyTimeoutAfterReset = readyTimeoutAfterReset;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
        __ClientLogger = clientLogger;
        PortCommutation port = __Disk.Channel().Port();
        __HasPowerManagement = (port != PortCommutation.USB) && (port != PortCommutation.PCI) && (port != PortCommutation.Thunderbolt);
        __Gpio = gpio;
    }
    private boolean RunPowerCycleWhenDiskHungUp()
    {
        boolean result = false;
        while((!result) && (__ConsecutivePowerCycles < __MaxPowerCycles))
        {
            result = MakePowerCycle(0, true);
            if(!result)
            {
                // A stop is checked before counting, so an abandoned attempt does not use up one
                // of the allowed cycles.
                if(MustStop())
                    return false;
                __ConsecutivePowerCycles++;
            }
        }
        if(__MaxPowerCycles > 0 && __ConsecutivePowerCycles >= __MaxPowerCycles)
        {
            __Disk.SetPower(false);
            __ClientLogger.AddLogLine(IntermediateType.MaxPowerCyclesWereMade, 0);
            return false;
        }
        return result;
    }
    private boolean RecoverState()
    {
        // Disk must become ready within the post-power-cycle timeout, otherwise recovery fails.
        // The sector count is captured before identifying; it is 0 for non-ATA disks.
        if(__Disk.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk)
        {
            ATADisk ataDisk = __Disk instanceof ATADisk ? (ATADisk)__Disk : null;
            long sectorsCountBefore = ataDisk == null ? 0 : ataDisk.SectorCount();
            ATAIdentifyStatusWithData idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT);
            boolean isDiskDetected = (idStatus.Status() == ATAIdentifyStatus.idsDiskDetected);
            if(idStatus.IsPuisActive()) //check if PUIS (Power Up In Standby) feature enabled
            {
                if(MustStop())
                    return false;
                HDDChannel channel = (HDDChannel)ataDisk.Channel();
                channel.SpinUp(ataDisk.Location()); //try spinning up disk
                //try identifying device again
                channel.WaitRDY(ataDisk.Location(), __ReadyTimeoutAfterPowerCycle);
                isDiskDetected = __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT).Status() == ATAIdentifyStatus.idsDiskDetected;
                if(!isDiskDetected)
                {
                    //if still no disk detected then reset the device
                    channel.Reset();
                    channel.WaitRDY(ataDisk.Location(), __ReadyTimeoutAfterPowerCycle);
                    isDiskDetected = __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT).Status() == ATAIdentifyStatus.idsDiskDetected;
                }
            }
            // Unlock and sector-count restore apply only to ATA disks, so other disks report
            // detection alone.
            if(ataDisk == null) //that's all we can to for SCSI Disk
                return isDiskDetected;

            // Lock state is captured before unlocking, so UnlockedUntilPowerCycle is logged only
            // when the disk really was locked.
            boolean wasLocked = ataDisk.IsLocked();
            if((isDiskDetected) && (ataDisk.TrySecurityUnlock()))
            {
                if(wasLocked)
                    __ClientLogger.AddLogLine(IntermediateType.UnlockedUntilPowerCycle, 0);
                // If identify reports a different count, the max address is set back: 1000 sectors
                // before gives TrySetMaxAddress(999) and restores 1000 addressable sectors.
                if(sectorsCountBefore != ataDisk.SectorCount())
                {
                    if(ataDisk.TrySetMaxAddress(sectorsCountBefore - 1, true))
                        __ClientLogger.AddLogLine(IntermediateType.HpaSetUntilPowerCycle, 0);
                }
                // Result is ignored; the return value is still the detection found above.
                __Disk.Channel().IdentifyDevice(__Disk.Location(), IDENTIFY_TIMEOUT); //reidentify in order to receive correct information from IdentifyDevice
            }
            return isDiskDetected;
        }
        return false;
    }
    //return false if stopped or the drive could not be recovered after the power cycle
    public boolean MakePowerCycle(int errorCount, boolean timeoutRecoveryInProgress)
    {
        // Zero allowed cycles during recovery means no power cycle is attempted, and true lets the
        // caller carry on.
        if((timeoutRecoveryInProgress) && (__MaxPowerCycles == 0))
            return true;   //the drive is hung and we cannot fix it - continue TestingThread operation
        // Status is read before power is touched and decides whether to spin down first.
        ATAStatus status = __Disk.Channel().ReadStatusImmediate(__Disk.Location());
        // PowerCycle is logged when errorCount is 0; otherwise PowerCycleAfterErrors is logged
        // with the count.
        __ClientLogger.AddLogLine(errorCount == 0 ? IntermediateType.PowerCycle : IntermediateType.PowerCycleAfterErrors, errorCount);
        if(MustStop())
            return false;
        if(status.IsReady())   //spindle must be put to zero speed before power cycling
            __Disk.Channel().SpinDown(__Disk.Location(), 3000);
        __Disk.SetPower(false);
        
        // Only IsStopped is polled here, because MustStop would report a stop on ports with power
        // management once GPIO shows the power off.
        for(int sec = 0; sec < 5; sec++)
        {
            Helper.ThreadSleep(1000); //keep power off for 5 seconds (time to check if user aborted operation)
            if(IsStopped())   //wait for 5 seconds max
                return false;
        }
        __Disk.SetPower(true);
        
        Helper.ThreadSleep(1000);
        if(MustStop())
            return false;   //OK, we already have switched the drive on
        __ClientLogger.AddLogLine(IntermediateType.WaitingReady, 0);
        // Reset after power-on, then RecoverState decides success.
        __Disk.Reset();
        if(MustStop())
            return false;  //OK, we already have made hardware reset
        return RecoverState();
    }
    private boolean IsStopped()
    {
        return (__StopChecker != null) && (__StopChecker.IsStopped());
    }
    private boolean MustStop()
    {
        if(IsStopped())
            return true;
        if(!__HasPowerManagement)
            return false;
        return !(__Gpio.DevicePower(__Disk.Channel().GPIOIndex())); //stop if the device power is off
    }
    public int ConsecutivePowerCycles()
    {
        return __ConsecutivePowerCycles;
    }
    //return if testing thread could continue operation after this answer
    public boolean CheckTimeout(Block block)
    {
        Preconditions.checkNotNull(block);
        if(__Disk instanceof IScsiDisk) //we do not handle such situation on iSCSI
            return false;
    
        boolean result = true;
        boolean powerCycleWasMade = false;
        
        __Disk.Reset();
        // SCSI disks also have their device closed after the reset.
        if(__Disk instanceof SCSIDisk)
            ((SCSIDisk)__Disk).CloseDevice();
        ATAResult waitReadyRes = __Disk.WaitRDY(3000); //wait for 3 seconds maximum
        if(MustStop())
            return false;
        if(waitReadyRes == ATAResult.ataUserAborted)
            result = false;
        else if(waitReadyRes == ATAResult.ataRDYTimeout)
        {
            __ClientLogger.AddLogLine(new IntermediateResult(IntermediateType.DeviceHangs, block.LBA(), block.CountAsInt()));
            __Disk.Reset();
            Helper.ThreadSleep(500); //wait for 0.5 second
            waitReadyRes = __Disk.WaitRDY(__ReadyTimeoutAfterReset);
            if(MustStop())
                return false;
            if(waitReadyRes == ATAResult.ataUserAborted)
                result = false;
            else if(waitReadyRes == ATAResult.ataRDYTimeout)
            {
                if(!__HasPowerManagement)
                    return false;
                result = RunPowerCycleWhenDiskHungUp();
                powerCycleWasMade = true;
            }
        }
        // A disk that answered ready is still identified, so one that reports ready but does not
        // identify also ends in a power cycle, or in false without power management; after a user
        // abort the identify result is ignored.
        if(!powerCycleWasMade)
        {
            //check for LazySlowHang
            ATAIdentifyStatusWithData idStatus = __Disk.Channel().IdentifyDevice(__Disk.Location(), __ReadyTimeoutAfterReset);
            if((idStatus.Status() != ATAIdentifyStatus.idsDiskDetected) && (waitReadyRes != ATAResult.ataUserAborted))
            {
                if(!__HasPowerManagement)
                {
                    __ClientLogger.AddLogLine(new IntermediateResult(IntermediateType.DeviceHangs, block.LBA(), block.CountAsInt()));
                    return false;
                }
                result = RunPowerCycleWhenDiskHungUp();
            }
        }
        return result;
    }
    /**
     * May be called at any time; passing null turns off stop checks.
     */
    public void SetStopChecker(StopCheckable stopChecker)
    {
        __StopChecker = stopChecker;
    }
}
