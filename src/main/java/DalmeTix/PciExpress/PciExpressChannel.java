/*
 * Drives one PCI Express disk on the secondary controller port and reaches it through Linux SCSI
 * block devices. WaitRDY resolves the Linux device id from the sysfs folder path, and it must run
 * before CreateDisk, which returns null until an id has been found. IdentifyDevice runs WaitRDY
 * and then InitializeDisk, which identifies the disk through a throwaway disk object. The resolved
 * id and the disk letters are the state that every disk created by this channel shares. Status
 * reads, attach checks and resets go straight to Native calls on the secondary controller port.
 */
package DalmeTix.PciExpress;

import DalmeTix.AHCI.Native;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ExtensionSCSIChannel;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.System.AppleSSDRecognizer;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

public class PciExpressChannel extends ExtensionSCSIChannel
{
    
    /**
     * Both string arguments are required: a null letter string or path raises
     * IllegalArgumentException, while an empty letter string is accepted here and only rejected
     * later by InitializeDisk.
     */
    public PciExpressChannel(final PciExpressController controller, String diskLetters, String pathToDeviceFolderInLinux)
    {
        super(controller, PortCommutation.PCI);
        if (diskLetters == null)
        {
            throw new IllegalArgumentException("diskLetters");
        }
        if (pathToDeviceFolderInLinux == null)
        {
            throw new IllegalArgumentException("pathToDeviceFolderInLinux");
        }
        __DiskLetters = diskLetters;
        __PathToDeviceFolderInLinux = pathToDeviceFolderInLinux;
        
    }
    
    /**
     * Создает временный диск, выполняет Identify и возвращает полученные данные.
     */
    public Object InitializeDisk() throws SCSIDeviceException{
        if (__DiskLetters != null && !__DiskLetters.isEmpty()){
            // The temporary disk takes whatever id the last WaitRDY stored, so it is given -1 if
            // no id was found.
            PciExpressDisk device = new PciExpressDisk(this, __DiskLetters, __LinuxDeviceId);
            try{
                Result identifyResult = device.Identify();
                if (identifyResult.IsNotOK()){
                    throw new SCSIDeviceException("Initialization error: Identification error");
                }
                else{
                    return device.IdentifyData();
                }                
            }
            finally{
                // Stop is called on every exit path, both after a successful return and after the
                // identify-failure exception.
                device.Stop();
            }
        }
        else{
            throw new SCSIDeviceException("Initialization error: Device letter is empty");
        }
    }
    
    /**
     * Путь к папке устройства в системе linux, например:  "/sys/block/sdc/device"
     */
    private String __PathToDeviceFolderInLinux = null;
    
    /**
     * Идентификатор устройства в системе, полученный по пути __PathToDeviceFolderInLinux.
     * Обновляется в WaitRDY.
     */
    private int __LinuxDeviceId = -1;
    
    
    
    
    /**
     * Если диск физически подключен, то проходит попытка определения параметров диска
     * @param location
     * @param timeout
     * @return 
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        // A timeout of zero or less falls back to 20000 ms, the same value the controller passes
        // explicitly.
        if (timeout <= 0)
        {
            timeout = 20000;
        }
        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;
        
        // A failed WaitRDY only marks the result as not detected; identification is still
        // attempted afterwards, and a later success does not restore the detected status.
        ATAResult waitRes = WaitRDY(location, timeout);
        if (waitRes != ATAResult.ataOk){
            status = ATAIdentifyStatus.idsNotDetected;
        }
        
        // When InitializeDisk throws, an empty array, not null, is returned together with the
        // not-detected status.
        byte[] identifyData = new byte[0];
        
        try{
            identifyData = (byte[])InitializeDisk();
        }
        catch(SCSIDeviceException ex){
            status = ATAIdentifyStatus.idsNotDetected;
        }
        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(status, identifyData);
        return result;
    }
    
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        // The id is re-read from sysfs on every call, so a disk that has disappeared resets it to
        // -1 and makes CreateDisk return null.
        __LinuxDeviceId = AppleSSDRecognizer.GetDeviceId(__PathToDeviceFolderInLinux);
        if (__LinuxDeviceId == -1){
            return ATAResult.ataERR;
        }
        // Only an attached PciExpressDisk is refreshed with the new id and letters; with no device
        // or a device of another type, only the field changes.
        if (this.Device() instanceof PciExpressDisk){
            this.PciDevice().UpdateScsiData(__LinuxDeviceId, __DiskLetters);
        }
        return ATAResult.ataOk;        
    }
    
    public PciExpressDisk CreateDisk(byte[] identifyData)
    {
        // Null here means WaitRDY has not yet found the device.
        if (__LinuxDeviceId == -1)
        {
            return null;
        }
        PciExpressDisk device = new PciExpressDisk(this, __DiskLetters, __LinuxDeviceId);
        device.UpdateIdentifyData(identifyData);
        return device;
    }
    
    public PciExpressDisk PciDevice()
    {
        return (PciExpressDisk) Device();
    }   
    
    @Override    
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // младший байт - статус, старший - ошибка
        short status = Native.GetSecondaryControllerPortStatus();
        // For example, a native value of 0x0451 gives a real status of 0x51 and a real error of
        // 0x04.
        __LastRealStatus = (byte) (status & 255);
        if (IsCommandRunning()) 
        {
            // Bit 0x80 is forced on while a command is still running, whatever the port reports.
            __LastRealStatus |= 128;
        }
        __LastRealError = (byte)((status & 65280) >> 8);
        // The last-status and last-error fields accumulate by OR, so their bits stay set across
        // reads; the returned ATAStatus carries only this read's values.
        __LastStatus |= __LastRealStatus;
        __LastError |= __LastRealError;
        return ATAStatus.Create(__LastRealStatus, __LastRealError);
    }
    
    @Override
    public boolean IsDeviceAttached()
    {
        // A device counts as attached only when both of the two lowest bits of the native SATA
        // status are set, so a value of 1 or 2 counts as absent.
        return (Native.GetSecondaryControllerSataStatus() & 3) == 3;
    }
    
    @Override
    public void Reset() {
        this.HardReset();
    }
        
    
    /**
     * @param location 
     */
    @Override
    public synchronized void Reset(ATADeviceLocation location) {
        // The location is not consulted, and both Reset overloads perform the same hard reset.
        this.HardReset();
    }
        
    @Override
    public void HardReset() {
        // The command engine is stopped before the port reset and restarted only after it, with
        // pauses of 100 ms and 50 ms between the steps.
        Native.StopSecondaryCommandEngine();
        Helper.ThreadSleep(100);
        Native.HardResetSecondaryControllerPort();
        Helper.ThreadSleep(50);
        Native.StartSecondaryCommandEngine();
    }
}
