/*
 * Routes requests from a caller to the drive controllers found at startup and to the device each
 * calling thread has selected. SelectDevice stores a device per thread in a concurrent map, and
 * CurrentDevice, CurrentDisk and Channel read it back. A thread must therefore select a device
 * before calling the disk, exFAT, EWF, NVMe or raw-register methods, which mostly validate
 * arguments and delegate to that device or its channel. Files on an exFAT target, or extents on a
 * source, are opened as image-file devices and installed as the channel's master device, so later
 * reads and writes go through them. IdentifyDevice rebuilds that wrapping after re-detection,
 * using the channel's last image file or extents. Long jobs such as scans, hashing, comparing and
 * fill/erase are started, flushed and stopped through the UnitCore singleton, and GPIO busy, power
 * and IDE events are mapped to channels.
 */
package MeltaNix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.AHCI.ProxySataController;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATADiskHelper;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.ComplexAtaDisk;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.ExFatFilePreviewResult;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ListFilesOnTargetResult;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.ExtensionControllerBase;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.GPIO.GPIOEventHandler;
import DalmeTix.HDDChannel;
import DalmeTix.IComplexDisk;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.ImageFile.ExtentList;
import DalmeTix.ImageFile.FragmentedImageFile;
import DalmeTix.ImageFile.ImageFile;
import DalmeTix.ImageFile.LastImageFile;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.PatternBuffer;
import DalmeTix.ReadWritable;
import DalmeTix.SmartProccesor;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.DeviceRecognizer;
import DalmeTix.USB.USBChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockComparisonResult;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferComparer;
import Common.CopyBufferWithoutResultComparer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.Native;
import Common.ProcessedFile;
import Common.ReadModel;
import Common.Require;
import Common.Result;

import Communication.BinaryDataFormatter;

import FileSystems.EWFExFatFile.EWFExFatFile;
import FileSystems.ExFat.ExFATDiskTooSmallException;
import FileSystems.ExFat.ExFATFileExistsOtherSizeException;
import FileSystems.ExFat.ExFATFileNameTooLongException;
import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFATNoFreeClustersException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileAlreadyExists;
import FileSystems.ExFat.ExFatFileCreationException;
import FileSystems.ExFat.Format.ExFatFormatter;
import FileSystems.ExFat.VeraCrypt.VeracryptDisk;
import FileSystems.ExFatImageFile;

import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;

import com.google.common.collect.Maps;

import common.DigestType;
import common.dataSources.IWritableDataSourceHashSaver;
import common.fileSystems.IEntryInfo;

import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.exfat.NodeFile;

import drives.nvme.FormatNvmeMode;
import drives.nvme.NvmeChannel;
import drives.nvme.NvmeController;
import drives.nvme.NvmeDisk;
import drives.nvme.SanitizeAction;

import imageFiles.ewf.EWFFileFactory;
import imageFiles.ewf.EWFSave;
import imageFiles.ewf.MaxSegmentSize;
import imageFiles.ewf.enums.EWFType;
import imageFiles.ewf.fileInfo.E01ImageFileInfo;
import imageFiles.ewf.fileInfo.EWFImageFileInfo;
import imageFiles.ewf.l01.L01LogicalFile;
import imageFiles.ewf.l01.L01LogicalImagingTargetContainer;
import imageFiles.ewf.l01.exceptions.L01Exception;

import iscsi.ISCSIConnetionException;
import iscsi.IScsiChannel;
import iscsi.IScsiConnection;
import iscsi.IScsiController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kotlin.Pair;

/**
 * Serves as the GPIOEventHandler through IsChannelBusy, InIdeStateChange and OnPowerChange near
 * the end; the other public methods find their device through the calling thread's entry in
 * __ThreadToCurrentDeviceMap.
 */
public class DrivesMediator implements GPIOEventHandler {
  /**
   * Size in bytes of each fill/erase pattern buffer: 2 * 1024 * 1024 = 2,097,152, which holds 4096
   * sectors of 512 bytes or 512 sectors of 4096 bytes. EraseWithPattern fills this many bytes
   * divided by the sector size when it refreshes a pattern.
   */
  private static final int FILL_OR_ERASE_BUFFER_SIZE = 2 * 1024 * 1024;

  protected DeviceRecognizer __DeviceRecognizer;
  /**
   * Controllers in the order that SelectDevice and GetTargetDisks index them: every non-IDE-bridge
   * controller in recognizer order, then the first IDE bridge controller last.
   */
  protected ATAController[] __Controllers;
  /**
   * First ProxySataController in __Controllers; the constructor refuses to finish without it.
   */
  protected ATAController __SATAController;
  /**
   * First IScsiController the recognizer returned; the ISCSI methods at the end of the class
   * delegate to it.
   */
  protected IScsiController __ISCSIController;
  /**
   * Current device per calling thread. A thread with no entry gets null from CurrentDevice, and
   * SetCurrentDevice(null) removes the entry because a ConcurrentHashMap rejects null values.
   */
  protected ConcurrentHashMap<Thread, ATADevice> __ThreadToCurrentDeviceMap;
  protected CopyBufferComparer __BlockComparer;
  /**
   * Compares a block read from disk against the channel's fill buffer in CompareBlockWithPattern.
   */
  protected CopyBufferWithoutResultComparer __BlockComparerWithoutResult;
  protected BinaryDataFormatter __Formatter;
  /**
   * Eight 2 MiB pattern buffers, one per channel UniqueIndex. EraseWithPattern,
   * CompareBlockWithPattern and ClearFillOrEraseBuffer index this array with that value, so the
   * index must fall in 0..7. Keeping one buffer per channel stops erasers on different channels
   * from overwriting each other's pattern.
   */
  protected final PatternBuffer[] __FillOrEraseBuffer;
  /**
   * Per device, the LBA one past the last block written with the LBA-number fill;
   * IsNewEraseSession compares the next requested LBA with it.
   */
  private ConcurrentHashMap<ATADevice, Long> __DiskToLastErasedLBA;

  public DrivesMediator() {
    __DeviceRecognizer = new DeviceRecognizer();

    // Find returns every controller the recognizer sees, including the iSCSI one and possibly IDE
    // bridges.
    ATAController[] foundControlles = __DeviceRecognizer.Find();


    // Only the first IDE bridge controller is kept. The next statement collects the other
    // controllers, and the bridge is then appended after them, so the other controllers stay
    // contiguous from index 0.
    Optional<ATAController> ideController = Arrays.stream(foundControlles)
        .filter(ataController -> ataController instanceof IDEBridgeController)
        .findFirst();
    List<ATAController> mainControllers = Arrays.stream(foundControlles)
        .filter(ataController -> !(ataController instanceof IDEBridgeController))
        .collect(Collectors.toList());

    ideController.ifPresent(mainControllers::add);

    __Controllers = mainControllers.toArray(new ATAController[0]);

    // Optional.get throws NoSuchElementException when no iSCSI controller was found, so
    // construction requires one.
    __ISCSIController = (IScsiController) Arrays.stream(foundControlles)
        .filter(ataController -> ataController instanceof IScsiController)
        .findFirst().get();

    __ThreadToCurrentDeviceMap = new ConcurrentHashMap<>();

    // Binds the master device of channel 0 on controller 0 to the constructing thread only; every
    // other thread still starts with no current device.
    SetFirstDeviceAsCurrent();

    // Must follow the __Controllers assignment, because SataController searches that array.
    __SATAController = SataController();

    if (__SATAController == null) {
      AtolaLogger.WriteCritical("SATA Controller is not found.");
      throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
    }

    // Construction also requires the SATA controller to report more than one channel.
    if (__SATAController.Channels().size() <= 1) {
      AtolaLogger.WriteCritical("SATA Controller has no channels.");
      throw new UnsupportedOperationException(
          "DrivesMediator(): __SATAController.Channels().size() < 1");
    }

    __BlockComparer = new CopyBufferComparer();
    __BlockComparerWithoutResult = new CopyBufferWithoutResultComparer();
    __FillOrEraseBuffer = CreateFillErasePatternBuffers();
    __Formatter = new BinaryDataFormatter();
    __DiskToLastErasedLBA = new ConcurrentHashMap<>();
  }

  /**
   * Sets up only the pattern buffers and the per-thread map; controllers, comparers, formatter and
   * __DiskToLastErasedLBA stay null. A subclass using this constructor must not reach methods that
   * need those fields, such as the controller lookups or EraseWithPattern's session tracking.
   */
  protected DrivesMediator(boolean nonUsedParameter) {
    __FillOrEraseBuffer = CreateFillErasePatternBuffers();
    __ThreadToCurrentDeviceMap = new ConcurrentHashMap<>();
  }

  /**
   * Builds the eight per-channel buffers described at __FillOrEraseBuffer, each
   * FILL_OR_ERASE_BUFFER_SIZE bytes and each given this mediator.
   */
  private PatternBuffer[] CreateFillErasePatternBuffers() {
    PatternBuffer[] result = new PatternBuffer[8];

    for (int i = 0; i < result.length; i++) {
      result[i] = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE, this);
    }


    return result;
  }

  /**
   * Casts the current device to SCSIDisk; casting null succeeds, so a missing device reaches the
   * check and throws IllegalArgumentException. Trim uses this.
   */
  private SCSIDisk SCSIDisk() throws IllegalArgumentException {
    SCSIDisk disk = (SCSIDisk) CurrentDevice();

    if (disk == null) {
      throw new IllegalArgumentException("SCSIDisk is not identified");
    }

    return disk;
  }

  /**
   * Only IDE ports have master and slave positions, so location is ignored on every other port. On
   * IDE the selection has to happen before the read so the command reaches the chosen device.
   */
  private void SelectLocationIfIDE(ATADisk disk, ATADeviceLocation location) {
    if (disk.Channel().Port() != PortCommutation.IDE) {
      return;
    }

    if (location == ATADeviceLocation.dlMaster) {
      disk.Channel().SelectMaster();
    } else {
      disk.Channel().SelectSlave();
    }
  }

  /**
   * Each byte array is a {controller, channel, device} triple indexed into __Controllers; for
   * example, {0, 2, 0} is device 0 of channel 2 on controller 0. An out-of-range index in any
   * position becomes IllegalArgumentException, while a device that is not an ATADisk fails the
   * cast instead.
   */
  private List<ATADisk> GetTargetDisks(List<byte[]> targetDisks) {
    List<ATADisk> results = new ArrayList<>();
    try {
      for (byte[] indexes : targetDisks) {
        results.add((ATADisk) __Controllers[indexes[0]].Channels().get(indexes[1])
            .Devices()[indexes[2]]);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException("Index of either controller or channel or device is invalid");
    }

    // An empty input list yields no targets and is rejected.
    if (results.isEmpty()) {
      throw new IllegalArgumentException("Target device is not identified");
    }

    return results;
  }

  /**
   * Prepares the first LBCount sectors of buffer for a DoD or Gost pass. With an empty pattern it
   * writes fresh random bytes on every call. Otherwise it rewrites the pattern only when a new
   * session starts or the fill type or pattern differs from what the buffer last held, and reuses
   * the existing bytes in all other cases.
   */
  private void FillPatternBufferAsRandom(boolean isNewSession, PatternBuffer buffer,
      FillType fillType, String pattern, int LBCount) {
    int sectorSize = CurrentDevice().SectorSize();

    // Limits the buffer to the bytes this write sends; for example, 8 sectors of 512 bytes give
    // 4096. The sector size comes from the current device, so the caller's device must already be
    // selected.
    buffer.Buffer().Buffer().limit(LBCount * sectorSize);

    if (pattern.isEmpty()) {
      Native.FillRandomly(buffer.Buffer().Buffer(), sectorSize * LBCount);
    } else if (isNewSession ||
        !fillType.equals(buffer.FillType()) ||
        !pattern.equals(buffer.Pattern())) {
      // Recording type and pattern lets the next call see an unchanged pattern and skip the
      // refill.
      buffer.SetPatternType(fillType, pattern);
      Helper.FillByteBufferWithPattern(buffer.Buffer().Buffer(), pattern, LBCount, sectorSize);
    }
  }


  /**
   * Null when the calling thread has no current device. Many public methods below turn that null
   * into IllegalArgumentException, but others call methods on the result directly and so need a
   * current device.
   */
  protected ATAChannel Channel() {
    if (CurrentDevice() == null) {
      return null;
    }
    return CurrentDevice().Channel();
  }

  /**
   * A session is new when nothing is recorded for the current device or the requested LBA is below
   * the recorded next LBA. With 1000 recorded, LBA 1000 or 5000 continues the session, while LBA 0
   * starts a new one.
   */
  private boolean IsNewEraseSession(long LBA) {
    Long lastLBA = __DiskToLastErasedLBA.get(CurrentDevice());

    return (lastLBA == null) || (LBA < lastLBA);
  }

  /**
   * Writes each sector's LBA as decimal digits at the sector's start. It converts the full number
   * only for the first sector and whenever the LBA ends in 0. For the other sectors it adds 1 to
   * the last digit byte, which cannot carry because the previous last digit was at most 8. For
   * example, LBA 41 with count 3: sector 0 gets 41 converted, then the last byte steps to give 42
   * and 43.
   */
  private void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, long LBA, int LBCount,
      int bytesPerLB) {
    // The digit array is sized by the digits of LBA + LBCount; for example, LBA 41 with count 3
    // uses CalculateDigits(44), which is 2.
    int maxBytesCount = Helper.CalculateDigits(LBA + LBCount);

    byte[] byteData = new byte[maxBytesCount];

    byteBuffer.limit(LBCount * bytesPerLB);

    for (int i = 0; i < LBCount; i++) {
      byte lastByte = (byte) (LBA % 10);

      if (i == 0 || lastByte == 0) {
        Helper.ConvertLongToStringBytes(LBA, byteData);
      } else {
        int bytesCount = Helper.CalculateDigits(LBA);

        byteData[bytesCount - 1] += 1;
      }

      byteBuffer.position(i * 512);
      byteBuffer.put(byteData, 0, byteData.length);

      LBA++;
    }

    // Stores the LBA that follows the last sector written, so IsNewEraseSession treats a call
    // starting there as a continuation.
    __DiskToLastErasedLBA.put(CurrentDevice(), LBA);
  }

  /**
   * Binds device to the calling thread only. A device that is ReadWritable is also handed to
   * UnitCore as its current ReadWritable.
   */
  private void SetCurrentDevice(ATADevice device) {
    if (device == null) {
      __ThreadToCurrentDeviceMap.remove(Thread.currentThread());
      return;
    }
    __ThreadToCurrentDeviceMap.put(Thread.currentThread(), device);

    if (device instanceof ReadWritable) {
      UnitCore.Instance().SetCurrentReadWritable((ReadWritable) device);
    }
  }

  /**
   * Does nothing when there is no controller, when the first controller has no channels, or when
   * its first channel has no master device.
   */
  protected final void SetFirstDeviceAsCurrent() {
    if (__Controllers.length > 0 && __Controllers[0].Channels().size() > 0) {
      ATAChannel firstChannel = __Controllers[0].Channels().get(0);

      ATADevice device = firstChannel.MasterDevice();

      if (device != null) {
        SetCurrentDevice(device);
      }
    }
  }

  /**
   * Decides after an identify whether the channel's device at location must be rebuilt. Returns
   * false when that slot ends up holding the fallback ATAUnknownDevice. A device whose model,
   * serial and firmware match, and which is not an ATAUnknownDevice, is kept. The exception is an
   * ImageFile on a channel no longer in FileOnMasterDevice mode, which is rebuilt.
   */
  protected boolean SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel,
      ATAIdentifyStatusWithData result) throws UnsupportedOperationException {
    ATADevice newDevice;
    ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster) ?
        channel.MasterDevice() : channel.SlaveDevice();

    if (result.ModelSerialFirmwareEquals(oldDevice) && !(oldDevice instanceof ATAUnknownDevice)) {
      if (oldDevice instanceof ImageFile) {
        if (channel.GetChannelMode() == ChannelMode.FileOnMasterDevice) {
          return true;
        }
      } else {
        return true;
      }
    }

    newDevice = null;

    // The status decides the new device. A detected disk is wrapped or used bare, and a CD-ROM or
    // a missing device becomes an ATAUnknownDevice. A timeout or abort leaves newDevice null, so
    // the fallback below applies.
    switch (result.Status()) {
      case idsDiskDetected:
        // The old device is stopped before a new disk object is created over the same channel and
        // location.
        oldDevice.Stop();

        ATADisk createdDisk = ATADiskHelper
            .CreateDetectedDisk(channel, location, oldDevice, result);

        // In file mode the new disk is wrapped again. With source extents it becomes a
        // FragmentedImageFile; otherwise it becomes an ExFatImageFile reopened by the name in the
        // channel's last image file. Any failure leaves newDevice null.
        if (channel.GetChannelMode() == ChannelMode.FileOnMasterDevice) {
          LastImageFile lastFile = channel.GetLastImageFile();
          ExtentList extents = channel.GetExtents();

          try {
            if (extents != null) {
              try {
                newDevice = OpenFileOnSource(createdDisk, extents);
              } catch (Exception e) {
                AtolaLogger.Write(e);
                newDevice = null;
              }
            } else if (lastFile != null && !lastFile.GetName().isEmpty()) {
              ExFatImageFile file = new ExFatImageFile(createdDisk, lastFile.SectorSize());

              // Here a false return from OpenOrCreateEmpty is the case that installs the file; a
              // true return leaves newDevice null.
              if (!file.OpenOrCreateEmpty(lastFile.GetName())) {
                newDevice = file;
              } else {
                newDevice = null;
              }
            }
          } catch (ATADeviceException | IOException ex) {
            newDevice = null;
          }
        } else {
          //Underlying disk device.
          newDevice = createdDisk;
        }

        if (newDevice != null) {
          ATADisk newDisk = (ATADisk) newDevice;

          // IsTarget only chooses the word used in the log line.
          String diskPortString = channel.IsTarget() ? "Target" : "Source";

          AtolaLogger.WriteInfo(String.format("%s disk identified: %s", diskPortString,
              newDisk.ToModelString()));
        }

        break;
      case idsCDROMDetected:
        // Keeps the old device's OS id. The warning carries a new Throwable so the logger receives
        // a stack trace of the path that set the unknown device.
        newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());

        Throwable t = new Throwable("ATAUnknownDevice was set");

        AtolaLogger.WriteWarning(t);

        break;
      case idsTimeout:
        break;
      // Unlike a timeout, this case sets newDevice, so the method returns true even though no disk
      // is present.
      case idsNotDetected:
        oldDevice.Stop();

        newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
        break;
      case idsAborted:
        break;
      default:
        AtolaLogger.WriteCritical(
            "Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());

        throw new UnsupportedOperationException(result.Status().toString());
    }

    // Stays true whenever the switch produced a device, including an ATAUnknownDevice for a CD-ROM
    // or a missing drive. IdentifyDevice turns false into idsNotDetected.
    boolean noDiskError = true;

    if (newDevice == null) {
      noDiskError = false;
      newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
    }

    // The new device is installed before the old one is uninstalled, so the slot never holds an
    // uninstalled device.
    if (location.equals(ATADeviceLocation.dlMaster)) {
      channel.SetMasterDevice(newDevice);
    } else {
      channel.SetSlaveDevice(newDevice);
    }

    oldDevice.Uninstall();

    return noDiskError;
  }

  /**
   * Wraps the underlying device in a FragmentedImageFile built from extents; both
   * SetIdentifiedDeviceIfNew and SelectFileOnSource use it.
   */
  private static ImageFile OpenFileOnSource(ATADevice underlyingDisk,
      ExtentList extents) throws ATADeviceException, IOException {
    return new FragmentedImageFile(underlyingDisk, extents);
  }

  /**
   * Closes every controller in __Controllers; because of the constructor's ordering, the IDE
   * bridge is closed last.
   */
  void Stop() {
    for (ATAController controller : __Controllers) {
      controller.Close();
    }
  }

// File Systems Section

  private ListFilesOnTargetContainer TryGetFilesFromExFat(ATAChannel channel) {
    // Lists files in the exFAT root of the channel's master disk. When the master is an
    // ExFatImageFile, its underlying disk is read instead, so the listing is of the volume and not
    // of the image. A master that is not an ATADisk, or a device error, gives DeviceError; a
    // volume the exFAT code rejects as foreign gives InvalidFileSystem.
    ATADisk curDisk;
    if (channel == null) {
      throw new IllegalArgumentException("channel");
    }

    ExFat exFat;

    try {
      curDisk = (ATADisk) channel.MasterDevice();
      if (curDisk instanceof ExFatImageFile) {
        curDisk = ((ExFatImageFile) curDisk).GetUnderlyingDisk();
      }

      exFat = ExFatImageFile.GetExFatOnDisk(curDisk);
    } catch (ClassCastException | ATADeviceException ex) {
      AtolaLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());
      return new ListFilesOnTargetContainer(ListFilesOnTargetResult.DeviceError);
    } catch (ExFATForeginFormatException ex) {
      AtolaLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());

      return new ListFilesOnTargetContainer(ListFilesOnTargetResult.InvalidFileSystem);
    }

    List<FileOnTargetContainer> files = new ArrayList<>();

    try {
      // Only root entries are visited. getFile throws UnsupportedOperationException for a
      // directory, which skips it, so subdirectories are neither listed nor entered.
      for (FsDirectoryEntry entry : exFat.Root()) {
        try {
          FileOnTargetContainer file = new FileOnTargetContainer(entry.getName(),
              entry.getFile().getLength(), entry.getCreated());

          files.add(file);
        } catch (UnsupportedOperationException e) {
          //This is a directory.
        }
      }

      // Free space is read after the listing and returned together with it.
      long freeSpace = exFat.FileSystem().getFreeSpace();
      return new ListFilesOnTargetContainer(ListFilesOnTargetResult.OK, files, freeSpace);
    } catch (IOException ex) {
      AtolaLogger.WriteError("TryGetFilesFromExFat" + ex.getMessage());

      return new ListFilesOnTargetContainer(ListFilesOnTargetResult.DeviceError);
    }
  }

  /**
   * Opens an existing EWF image inside the exFAT volume. A name ending in L01, in any letter case,
   * opens as L01 and any other name as E01. segmentSize is converted with MaxSegmentSize.FromLong;
   * GetEWFMetadata passes 0.
   */
  private EWFExFatFile OpenEWFFile(ATADisk curDisk, String fileName, long segmentSize)
      throws IOException, ATADeviceException {
    EWFExFatFile ewfFile = new EWFExFatFile(curDisk, fileName);

    ewfFile.SetImageFile(EWFFileFactory.INSTANCE.OpenExisting(ewfFile, fileName.toUpperCase()
            .endsWith("L01") ? EWFType.L01 : EWFType.E01,
        MaxSegmentSize.Companion.FromLong(segmentSize)));

    return ewfFile;
  }

  /**
   * Opens fileName on the channel's master disk. On success it installs the image as the channel
   * master and returns its size in bytes, which is sector count times sector size. The last image
   * file is recorded first, with size 0, so a later re-identification can reopen the same name.
   */
  protected ExFatFileNameSizeContainer OpenExistingFileOnTarget(ATAChannel channel, String fileName,
      int sectorSize, long segmentSize) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName");
    }

    if (channel == null) {
      throw new IllegalArgumentException("channel");
    }
    ATADevice device = channel.MasterDevice();

    ExFatImageFile imgFile;

    channel.SetLastImageFile(new LastImageFile(fileName, 0, sectorSize));

    if (device instanceof ATADisk) {
      ATADisk curDisk = (ATADisk) device;

      try {
        imgFile = new ExFatImageFile(curDisk, sectorSize);

        // Opened first as a plain exFAT file. For an E01 name this object is kept only to tell a
        // missing file from a broken image if the EWF open fails.
        imgFile.OpenOrCreateEmpty(fileName);

        if (Helper.IsE01FileName(fileName)) {
          try {
            imgFile = OpenEWFFile(curDisk, fileName, segmentSize);
          } catch (Exception e) {
            // A file the plain open had to create means the name did not exist. Otherwise the file
            // exists but cannot be opened as EWF, which is reported as FileSystemError with its
            // length.
            if (imgFile.IsNewFile()) {
              return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.NotExists, 0);
            }

            return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.FileSystemError,
                imgFile.GetFileLength());
          }
        }

        // A newly created or absent file is reported as not existing, and the master device is
        // left unchanged.
        if (imgFile.IsNewFile() || !imgFile.HasFile()) {
          return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.NotExists, 0);
        }
      } catch (ExFATFileExistsOtherSizeException | ExFatFileCreationException e) {
        AtolaLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());

        return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.FileSystemError, 0);
      } catch (ExFATForeginFormatException e) {
        AtolaLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());

        return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.InvalidFileSystem, 0);
      } catch (FileNotFoundException fileNotFoundException) {
        return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.NotExists, 0);
      } catch (IOException | ATADeviceException e) {
        AtolaLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());

        return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.DeviceError, 0);
      }

      // Only here does the channel's master become the image, so every error return leaves the
      // disk as master.
      channel.SetMasterDevice(imgFile);
      return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.OK,
          imgFile.SectorCount() * imgFile.SectorSize());
    }

    // Reached when the master is not an ATADisk, for example an ATAUnknownDevice.
    return new ExFatFileNameSizeContainer(ExFatFilePreviewResult.DeviceError, 0);
  }

  /**
   * Creates fileName on the current channel's exFAT master disk and installs it as the channel
   * master. With preallocate, the file gets fileSize bytes up front. Without it, the file starts
   * one sector long and that sector is written with zeros. An existing file is not reopened:
   * AlreadyExist is returned and the master stays the disk.
   */
  public ExFatFileCreationResult CreateOrPreallocateFileOnTarget(String fileName, long fileSize,
      boolean preallocate, int sectorSize) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName");
    }

    // Preallocation needs a positive size; without preallocation, fileSize is only recorded in the
    // last image file.
    if (preallocate && fileSize <= 0) {
      throw new IllegalArgumentException("preallocate && fileSize <= 0: ");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }
    ExFatImageFile imgFile;

    ATADevice device = channel.MasterDevice();

    channel.SetLastImageFile(new LastImageFile(fileName, fileSize, sectorSize));

    if (device instanceof ATADisk) {
      ATADisk curDisk = (ATADisk) device;

      try {
        imgFile = new ExFatImageFile(curDisk, sectorSize);

        imgFile.OpenOrCreateEmpty(fileName);

        // OpenOrCreateEmpty found an existing file, so nothing is created.
        if (!imgFile.IsNewFile()) {
          return ExFatFileCreationResult.AlreadyExist;
        }

        if (preallocate) {
          imgFile.CreateFromEmpty(fileSize);
        } else {
          // For example, with sectorSize 512 this gives a 512-byte file whose sector 0 is written
          // from a zeroed array.
          imgFile.CreateFromEmpty(sectorSize);
          byte[] data = new byte[sectorSize];

          imgFile.WriteSectors(data, 0, 1);
        }
      } catch (ExFatFileAlreadyExists | ExFATFileExistsOtherSizeException ex) {
        // Existing files or files of another size map to AlreadyExist, a foreign format to
        // InvalidFileSystem, a long name to FileError, no free clusters or a too-small disk to
        // NoFreeSpace, and other I/O or device errors to DeviceError.
        AtolaLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.AlreadyExist;
      } catch (ExFATForeginFormatException e) {
        AtolaLogger.WriteError("OpenExistingFileOnTarget" + e.getMessage());

        return ExFatFileCreationResult.InvalidFileSystem;
      } catch (ExFATFileNameTooLongException ex) {
        AtolaLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.FileError;
      } catch (ExFATNoFreeClustersException | ExFATDiskTooSmallException ex) {
        AtolaLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.NoFreeSpace;
      } catch (IOException | ATADeviceException ex) {
        AtolaLogger.WriteError("CreateOrPreallocateFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.DeviceError;
      }

      channel.SetMasterDevice(imgFile);
      return ExFatFileCreationResult.OK;
    }

    return ExFatFileCreationResult.DeviceError;
  }

  /**
   * Creates a new EWF image on the current channel's exFAT master disk and installs it as master.
   * The metadata stores compression only as on or off (compressionLevel > 0), along with the chunk
   * size, the target disk's sector size and fileSize. The source sector size comes through
   * WithSourceSectorSize from the master device. sectorSize itself is only stored in the last
   * image file.
   */
  public ExFatFileCreationResult CreateEWFFileOnTarget(String fileName, long fileSize,
      int sectorSize, String caseID, String examinerName, String evidenceNumber,
      byte compressionLevel, String description, String notes, long chunkSize, String model,
      String serial) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName");
    }

    // Zero is accepted here, unlike on the preallocating plain-file path.
    if (fileSize < 0) {
      throw new IllegalArgumentException("fileSize < 0");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }
    EWFExFatFile ewfFile;

    ATADevice device = channel.MasterDevice();

    channel.SetLastImageFile(new LastImageFile(fileName, fileSize, sectorSize));

    if (device instanceof ATADisk) {
      ATADisk curDisk = (ATADisk) device;

      try {
        ewfFile = new EWFExFatFile(curDisk, fileName);

        EWFImageFileInfo ewfInfo = new E01ImageFileInfo(fileName, caseID, examinerName, evidenceNumber, notes, description,
            model, serial, compressionLevel > 0, chunkSize, curDisk.SectorSize(), fileSize).WithSourceSectorSize(device);


        ewfFile.SetImageFile(EWFFileFactory.INSTANCE.CreateNew(ewfFile, ewfInfo));
      } catch (ExFatFileAlreadyExists | ExFATFileExistsOtherSizeException ex) {
        AtolaLogger.WriteError("CreateEWFFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.AlreadyExist;
      } catch (ExFATForeginFormatException e) {
        AtolaLogger.WriteError("CreateEWFFileOnTarget" + e.getMessage());

        return ExFatFileCreationResult.InvalidFileSystem;
      } catch (ExFATFileNameTooLongException ex) {
        AtolaLogger.WriteError("CreateEWFFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.FileError;
      } catch (IOException ex) {
        // Any IOException during creation other than the exFAT cases above is reported as
        // NoFreeSpace.
        AtolaLogger.WriteError("CreateEWFFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.NoFreeSpace;
      } catch (ATADeviceException ex) {
        AtolaLogger.WriteError("CreateEWFFileOnTarget" + ex.getMessage());

        return ExFatFileCreationResult.DeviceError;
      }

      channel.SetMasterDevice(ewfFile);
      return ExFatFileCreationResult.OK;
    }

    return ExFatFileCreationResult.DeviceError;
  }

  /**
   * Puts the underlying disk back as the channel master before closing the volume, so the channel
   * never points at a closed device. A master that is not a VeracryptDisk is left alone.
   */
  public void CancelUnlockVeracryptVolume() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice device = channel.MasterDevice();

    if (device instanceof VeracryptDisk) {
      VeracryptDisk veracryptDisk = (VeracryptDisk) device;

      veracryptDisk.SetUnderlyingDiskAsChannelMasterDevice();
      veracryptDisk.Close(-1);
    }
  }

  /**
   * This method and the EWF and L01 methods below read Channel().MasterDevice() without a null
   * check, so they need a current device. They act only when the master is an EWFExFatFile;
   * otherwise they return false, null, 0 or nothing.
   */
  public boolean IsEWFOnTargetCorrupted() {
    ATADevice device = Channel().MasterDevice();
    if (device instanceof EWFExFatFile) {
      return ((EWFExFatFile) device).IsCorrupted();
    }

    return false;
  }

  /**
   * Returns null when the master is not an EWF image; a non-null result can be passed to
   * RepairCorruptedEWFOnTarget.
   */
  public EWFSave GetEWFOnTargetSave(long size) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      return ((EWFExFatFile) device).GetEWFSave(size);
    }

    return null;
  }

  public void RepairCorruptedEWFOnTarget(EWFSave save) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      ((EWFExFatFile) device).Repair(save);
    }
  }

  public void CloseEWFOnTarget() {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      ((EWFExFatFile) device).close();
    }
  }

  /**
   * Opens the EWF image at filePath on the disk beneath the master, unwrapping a ComplexAtaDisk to
   * its underlying disk, and does not install the image as master. Any failure, or a master that
   * is not a disk, gives null.
   */
  public EWFExFatFile GetEWFMetadata(String filePath) {
    ATADisk curDisk;
    ATADevice device = Channel().MasterDevice();

    if (device instanceof ComplexAtaDisk) {
      curDisk = ((ComplexAtaDisk) device).GetUnderlyingDisk();
    } else if (device instanceof ATADisk) {
      curDisk = (ATADisk) device;
    } else {
      return null;
    }

    try {
      return OpenEWFFile(curDisk, filePath, 0);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * An L01Exception from OpenDirectory is taken to mean the directory does not exist. A directory
   * that opens is closed at once.
   */
  public boolean L01CheckDirectoryExists(String path) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      try {
        L01LogicalImagingTargetContainer directory = ewfExFatFile.GetLogical().GetRootDirectory().OpenDirectory(path);

        directory.close();

        return true;
      } catch (L01Exception ignored) {
        return false;
      }
    }

    return false;
  }

  /**
   * Each L01 method resolves path from the logical image's root and closes what it opens before
   * returning, so no entry stays open between calls.
   */
  public void L01CreateDirectory(String path, IEntryInfo entryInfo) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalImagingTargetContainer directory = ewfExFatFile.GetLogical().GetRootDirectory().CreateDirectory(path, entryInfo);

      directory.close();
    }
  }

  public void L01CreateFile(String path, IEntryInfo entryInfo) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalFile file = ewfExFatFile.GetLogical().GetRootDirectory().CreateFile(path, entryInfo);

      file.close();
    }
  }

  /**
   * Returns 0 both for an empty file and when the master is not an EWF image.
   */
  public long L01GetFileSize(String path) {
    ATADevice device = Channel().MasterDevice();

    long size = 0;

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalImagingTargetContainer root = ewfExFatFile.GetLogical().GetRootDirectory();
      L01LogicalFile file = root.OpenFile(path);

      size = file.Size();

      file.close();
    }

    return size;
  }

  /**
   * The entry is opened first because RemoveChild takes the opened file object, not a path.
   */
  public void L01RemoveFile(String filePath) {
    ATADevice device =  Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalImagingTargetContainer root = ewfExFatFile.GetLogical().GetRootDirectory();

      IWritableDataSourceHashSaver file = root.OpenFile(filePath);

      root.RemoveChild(file);
    }
  }

  /**
   * Hands buffer and offset to the logical file's Write. The file is opened and closed on each
   * call, so repeated writes reopen it each time.
   */
  public void L01WriteFile(String path, ByteBuffer buffer, long offset) throws IOException, Exception {
    ATADevice device =  Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalImagingTargetContainer root = ewfExFatFile.GetLogical().GetRootDirectory();

      L01LogicalFile file = root.OpenFile(path);

      file.Write(buffer, offset);

      file.close();
    }
  }

  /**
   * Attaches the given digest type and value pairs to the logical file, then closes it.
   */
  public void L01SetHashesToFile(String path, List<Pair<DigestType, String>> hashes) {
    ATADevice device =  Channel().MasterDevice();

    if (device instanceof EWFExFatFile) {
      EWFExFatFile ewfExFatFile = (EWFExFatFile) device;

      L01LogicalImagingTargetContainer root = ewfExFatFile.GetLogical().GetRootDirectory();

      L01LogicalFile file = root.OpenFile(path);

      file.SetHashes(hashes);

      file.close();
    }
  }

  /**
   * Builds a VeracryptDisk over the master disk with the password and installs it as master. Any
   * Throwable from that construction returns false and leaves the disk as master.
   */
  public boolean UnlockVeracryptVolume(String password) {
    Require.NotNull(password);

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice device = channel.MasterDevice();

    if (!(device instanceof ATADisk)) {
      throw new IllegalStateException("Veracrypt volume can only exist on ATADisk");
    }

    ATADisk curDisk = (ATADisk) device;

    try {
      VeracryptDisk volume = new VeracryptDisk(curDisk, password);

      channel.SetMasterDevice(volume);
      return true;
    } catch (Throwable e) {
      AtolaLogger.WriteError("UnlockVeracryptVolume" + e.getMessage());
      return false;
    }
  }

  /**
   * Returns the size of fileName on the current target, or -1 when it cannot be found or read. If
   * the master is already an ExFatImageFile with exactly this name, that file is asked. An E01
   * name goes through OpenExistingFileOnTarget, which on success also installs the image as master
   * and on failure returns 0 or the file length rather than -1. Other names are looked up in the
   * exFAT root.
   */
  public long CheckFileOnTarget(String fileName) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    if (curDevice instanceof ExFatImageFile && ((ExFatImageFile) curDevice).FileName()
        .equals(fileName)) {
      ExFatImageFile file = (ExFatImageFile) curDevice;
      return file.CheckPrepareGetLength(fileName);
    } else if (curDevice instanceof ATADisk) {
      try {
        if (Helper.IsE01FileName(fileName)) {
          return OpenExistingFileOnTarget(channel, fileName, curDevice.SectorSize(), 0).Size();
        } else {
          ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

          return exfat.Root().hasEntry(fileName) ? exfat.Root().getEntry(fileName).getFile().getLength() : -1;
        }
      } catch (ATADeviceException | IOException ex) {
        AtolaLogger.WriteError("CheckFileOnTarget" + ex.getMessage());

        return -1;
      }
    }

    return -1;
  }

  /**
   * Returns the free space of the exFAT volume on the master disk, or -1 on a device or I/O error.
   * A master that is not an ATADisk fails the cast.
   */
  public long GetFreeSpaceExFat() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    try {
      ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);
      return exfat.FileSystem().getFreeSpace();
    } catch (ATADeviceException | IOException ex) {
      AtolaLogger.WriteError("GetFreeSpaceExFat" + ex.getMessage());

      return -1;
    }
  }

  /**
   * Writes data into filePath on the target's exFAT volume at offset and returns the byte count,
   * or -1 on error. GetOrCreateFile receives offset, or 1 when offset is 0. For example, 300 bytes
   * at offset 0 pass 1 and then write bytes 0 to 299.
   */
  public long WriteToReportNearFile(byte[] data, long offset, String filePath) {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    try {
      ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);

      FsFile file = exfat.GetOrCreateFile(filePath, offset > 0 ? offset : 1);
      file.setCached();
      ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
      buf.put(data);
      // clear after put resets the position to 0, so all data.length bytes are written rather than
      // none.
      buf.clear();
      file.write(offset, buf, data.length);
      file.setCached();
      ((NodeFile) file).flushNodeValue();
      return data.length;
    } catch (ATADeviceException | IOException ex) {
      AtolaLogger.WriteError("WriteToReportNearFile" + ex.getMessage());

      return -1;
    }
  }

  /**
   * Checks the root directory only, so a name inside a subdirectory reports false.
   */
  public boolean CheckExfatFileExists(String filename) {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    try {
      ExFat exfat = ExFatImageFile.GetExFatOnDisk((ATADisk) curDevice);
      return exfat.Root().hasEntry(filename);
    } catch (ATADeviceException | IOException ex) {
      AtolaLogger.WriteError("CheckExfatFileExists" + ex.getMessage());

      return false;
    }
  }

  /**
   * Abort, Progress and Format are each given the current master disk, so the calling thread must
   * keep the same current device across these calls to address the same format.
   */
  public void AbortFormatExFat() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    ExFatFormatter.Abort((ATADisk) curDevice);
  }

  public int ProgressFormatExFat() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    return ExFatFormatter.Progress((ATADisk) curDevice);
  }

  public boolean FormatDriveExFat(String label, int sectorsPerCluster, String password) {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    // Label, password and sectors per cluster go to the formatter; a master that is not an ATADisk
    // fails the cast.
    return ExFatFormatter.Format((ATADisk) curDevice, label, password, sectorsPerCluster);
  }

  public void FormatDriveExFatDebug() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATADevice curDevice = channel.MasterDevice();

    try {
      // Errors from the debug format are only logged.
      ExFat.FormatDriveDebug((ATADisk) curDevice, 65536);
    } catch (Throwable ex) {
      AtolaLogger.WriteError("FormatDriveExFat" + ex.getMessage());
    }
  }

  /**
   * Controller index 0xaa is a marker that routes to UnitCore's client device instead of a local
   * controller. If the controller lacks the channel, the iSCSI controller clears the thread's
   * current device and any other controller throws. A device index beyond the channel's devices
   * also throws.
   */
  public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex) {
    if (controllerIndex == (byte) 0xaa) {
      UnitCore.Instance().SetCurrentClientDevice(deviceIndex);
      return;
    }

    if (!__Controllers[controllerIndex].ContainsIndex(channelIndex)) {
      if (!(__Controllers[controllerIndex] instanceof IScsiController)) {
        throw new IllegalArgumentException(
            "Wrong selection of channel: Channel=" + channelIndex);
      }
      SetCurrentDevice(null);
      return;
    }

    ATAChannel selectedChannel = __Controllers[controllerIndex].GetChannelByIndex(channelIndex);

    if (deviceIndex >= selectedChannel.Devices().length) {
      throw new IllegalArgumentException("Wrong selection of device: " + " Device=" + deviceIndex);
    }

    SetCurrentDevice(selectedChannel.Devices()[deviceIndex]);
  }

  /**
   * Returns the internal array itself, so changes by a caller affect this mediator.
   */
  public ATAController[] GetControllers() {
    return __Controllers;
  }

  /**
   * Both methods act on the calling thread's current device and need one.
   */
  public void AbortOperation() {
    CurrentDevice().AbortCurrentOperation();
  }

  public void CancelAbortOperation() {
    CurrentDevice().CancelAbortCurrentOperation();
  }

  /**
   * This method and the channel and register methods below share one pattern: reject null
   * arguments, fetch the current channel, and delegate without change.
   */
  public final ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.GetStatusForMonitor(location);
  }

  public final void InitChannel(ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    channel.InitChannel(location);
  }

  /**
   * Returns {product id, vendor id}, in that order, only for an attached USB channel; otherwise
   * returns null.
   */
  public long[] GetUsbProductAndVendorId(ATADeviceLocation location, int timeout) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    if (channel.IsDeviceAttached() && channel instanceof USBChannel) {
      USBChannel usbChannel = (USBChannel) channel;
      return new long[]{usbChannel.GetIdProduct(), usbChannel.GetIdVendor()};
    } else {
      return null;
    }
  }

  /**
   * -1 means the channel is not an attached NVMe channel.
   */
  public long GetVendorIdForNvme() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    if (channel.IsDeviceAttached() && channel instanceof NvmeChannel) {
      NvmeChannel nvmeChannel = (NvmeChannel) channel;
      return nvmeChannel.VendorId();
    }

    return -1;
  }

  /**
   * Runs identify on the current channel, then lets SetIdentifiedDeviceIfNew rebuild the device
   * slot. When that ends with the fallback unknown device, for example after a timeout, the status
   * is rewritten as idsNotDetected while the device info is kept.
   */
  public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);

    boolean res = SetIdentifiedDeviceIfNew(location, channel, result);

    if (!res) {
      result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, result.DeviceInfo());
    }

    return result;
  }

  public ExFatFileNameSizeContainer OpenExistingFileOnTarget(String fileName, int sectorSize,
      long segmentSize) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return OpenExistingFileOnTarget(channel, fileName, sectorSize, segmentSize);
  }

  public ListFilesOnTargetContainer ListFilesOnTarget() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return TryGetFilesFromExFat(channel);
  }

  /**
   * For a source channel, the mode is set on every non-target channel with the same Index in all
   * controllers; a target channel changes alone.
   */
  public void SetChannelMode(ChannelMode mode) {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    if (!channel.IsTarget()) {
      for (ATAController controller : __Controllers) {
        for (ATAChannel currentChannel : controller.Channels()) {
          if (!currentChannel.IsTarget() && currentChannel.Index() == channel.Index()) {
            currentChannel.SetChannelMode(mode);
          }
        }
      }
    } else {
      channel.SetChannelMode(mode);
    }
  }

  /**
   * An outgoing transfer needs data; other directions may pass null.
   */
  public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData,
      DataDirection direction, int rdyTimeout, int transferSize) {
    if (direction == null) {
      throw new IllegalArgumentException("direction");
    }

    if (direction.equals(DataDirection.ddOut) && byteData == null) {
      throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
    }

    if (regs == null) {
      throw new IllegalArgumentException("regs");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel
        .ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
  }

  /**
   * The 48-bit form, with low and high register sets, is accepted only on an AHCIChannel.
   */
  public final ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi,
      byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize) {
    if (direction == null) {
      throw new IllegalArgumentException("direction");
    }

    if (direction.equals(DataDirection.ddOut) && byteData == null) {
      throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
    }

    if (regsLo == null || regsHi == null) {
      throw new IllegalArgumentException("regsLo == null || regsHi == null");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    if (!(channel instanceof AHCIChannel)) {
      throw new IllegalArgumentException("Current channel is not AHCIChannel");
    }

    return channel
        .ProcessATACommand48(regsLo, regsHi, byteData, direction, rdyTimeout, transferSize);
  }

  /**
   * Only an HDDChannel can run a command whose transfer size is not known in advance.
   */
  public final ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs,
      byte[] byteData, DataDirection direction, int rdyTimeout) {
    if (direction == null) {
      throw new IllegalArgumentException("direction");
    }

    if (direction.equals(DataDirection.ddOut) && byteData == null) {
      throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
    }

    if (regs == null) {
      throw new IllegalArgumentException("regs == null");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }
    if (!(channel instanceof HDDChannel)) {
      throw new IllegalArgumentException("Current channel is not HDDChannel");
    }


    return ((HDDChannel) channel).ProcessATACommandWithUnknownTransferSize(regs, byteData, direction,
        rdyTimeout);
  }

  public final byte ReadB(IDERegister reg) {
    if (reg == null) {
      throw new IllegalArgumentException("reg");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.ReadB(reg);
  }

  public final ATAResultWithData ReadSectorDirect() {
    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.ReadSectorDirect();
  }

  public final ATAStatus ReadStatus(ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.ReadStatus(location);
  }

  public final ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.ReadStatusImmediate(location);
  }

  public final short ReadW(IDERegister reg, ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    if (reg == null) {
      throw new IllegalArgumentException("reg");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.ReadW(reg, location);
  }

  public final void Reset(ATADeviceLocation location) {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    channel.Reset(location);
  }

  public final void WriteB(IDERegister reg, byte value) {
    if (reg == null) {
      throw new IllegalArgumentException("reg");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    channel.WriteB(reg, value);
  }

  public final int WriteSectorDirect(byte[] data) {
    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    return channel.WriteSectorDirect(data);
  }

  public final void WriteW(IDERegister reg, short value) {
    if (reg == null) {
      throw new IllegalArgumentException("reg");
    }

    ATAChannel channel = Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    channel.WriteW(reg, value);
  }

  /**
   * Reads LBCount sectors at LBA from the current disk after selecting location on IDE ports. A
   * read whose buffer has no result comes back as a new buffer holding an empty result.
   */
  public final CopyBuffer ReadSectorsTimeout(ATADeviceLocation location, long LBA,
      int LBCount,
      IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
    if (mode == null) {
      throw new IllegalArgumentException("mode");
    }

    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    ATADisk disk = CurrentDisk();

    SelectLocationIfIDE(disk, location);


    CopyBuffer result = disk.ReadSectors(1, LBA, LBCount, mode, timeOut, useReadLong);

    if (result.Result() == null) {
      return new CopyBuffer(DiskResultWithData.CreateEmpty());
    }

    return result;
  }

  /**
   * Verifies through the current device and stores the elapsed wall time in microseconds as sector
   * info; for example, 2,500,000 ns becomes 2500.
   */
  public final ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount)
      throws ATADeviceException {
    if (location == null) {
      throw new IllegalArgumentException("location");
    }

    long start = System.nanoTime();

    ATAResultWithData result = CurrentDevice()
        .VerifySectors(location, LBA, LBCount);

    long end = System.nanoTime();

    int time = (int) ((end - start) /
        1000);

    result.SetSectorInfo(time);

    return result;
  }

  /**
   * CurrentDisk already throws for a missing or non-disk device before the write.
   */
  public final DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount)
      throws ATADeviceException {
    ATADisk disk = CurrentDisk();

    if (disk == null) {
      throw new IllegalArgumentException("Current device is not identified");
    }

    DiskResultWithData result = disk.WriteSectors(byteData, LBA, LBCount);

    return result;
  }

  /**
   * Prepares the current channel's pattern buffer for fillType, then writes LBCount sectors from
   * it at LBA. Pattern and NIST buffers are refilled across all 2 MiB only when the type, pattern
   * or session changes, so consecutive calls reuse them. LBA-number content is rewritten on every
   * call, DoD and Gost go through FillPatternBufferAsRandom, and any other FillType throws.
   */
  public final DiskResultWithData EraseWithPattern(ATADeviceLocation location, long LBA,
      int LBCount, int bytesPerLB,
      FillType fillType, String pattern) throws ATADeviceException {
    if (fillType == null) {
      throw new IllegalArgumentException("fillType");
    }

    ATADisk disk = CurrentDisk();

    PatternBuffer currentBuffer = __FillOrEraseBuffer[disk.Channel().UniqueIndex()];
    DiskResultWithData result = null;
    if (fillType.equals(FillType.Pattern) || fillType.equals(FillType.NIST)) {
      // NIST is handled as the fixed pattern 00.
      if (fillType == FillType.NIST) {
        pattern = "00";
      }

      if (!fillType.equals(currentBuffer.FillType()) ||
          !pattern.equals(currentBuffer.Pattern()) || IsNewEraseSession(LBA)) {
        currentBuffer.SetPatternType(fillType, pattern);
        // Fills FILL_OR_ERASE_BUFFER_SIZE divided by the sector size sectors, for example 4096
        // sectors of 512 bytes, so any LBCount up to that reuses the same bytes.
        Helper.FillByteBufferWithPattern(currentBuffer.Buffer().Buffer(), pattern,
            FILL_OR_ERASE_BUFFER_SIZE / CurrentDevice().SectorSize(), CurrentDevice().SectorSize());
      }
    } else if (fillType.equals(FillType.LBANumber)) {
      currentBuffer.Buffer().Buffer().clear();
      ATADevice device = CurrentDevice();

      // Continuing the same LBA-number session only rewrites the numbers. Otherwise the buffer is
      // fully rebuilt and the next LBA is recorded. For example, a call at LBA 0 for 4096 sectors
      // records 4096; a following call at 4096 continues, while restarting at 0 rebuilds.
      if (fillType.equals(currentBuffer.FillType()) && !IsNewEraseSession(LBA)) {
        Helper.FillByteBufferWithLBANumberOnly(currentBuffer.Buffer().Buffer(), LBA, LBCount,
            device.SectorSize());
      } else {
        currentBuffer.SetPatternType(fillType, pattern);
        Helper.FillByteBufferWithLBANumber(currentBuffer.Buffer().Buffer(), LBA, LBCount,
            device.SectorSize());

        __DiskToLastErasedLBA.put(device, LBA + LBCount);
      }
    } else if (fillType.equals(FillType.DoD) || fillType.equals(FillType.Gost)) {
      FillPatternBufferAsRandom(IsNewEraseSession(LBA), currentBuffer, fillType, pattern, LBCount);
    } else {
      throw new UnsupportedOperationException(fillType.toString());
    }


    // The channel's shared buffer itself is passed to the write, with 10000 as the timeout
    // argument.
    result = disk.WriteSectors(currentBuffer.Buffer(), LBA, LBCount, 10000);

    return result;
  }

  /**
   * When UnitCore has no sector, returns a zeroed 512-byte block at LBA -1 with count 1.
   */
  public BlockWithData GetLastSectorForHexViewer() {
    BlockWithData res = UnitCore.Instance().GetLastSectorForHexViewer();

    if (res == null) {
      return new BlockWithData(-1, 1, new byte[512]);
    }

    return res;
  }

  public ATAResultWithData[] MediaScanFlushResults() {
    ATAResultWithData[] result = UnitCore.Instance().MediaScanFlushResults();
    return result;
  }

  /**
   * Scanning runs in UnitCore; MediaScanFlushResults pulls results and MediaScanEnd stops the
   * worker.
   */
  public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType,
      int timeout) {
    if (mediaScanType == null) {
      throw new IllegalArgumentException("mediaScanType");
    }

    UnitCore.Instance().MediaScanStart(startLBA, endLBA, mediaScanType, timeout);
  }

  /**
   * Marks lba through the current disk's SCT call; a missing or non-disk device throws from
   * CurrentDisk.
   */
  public ATAResult MakeBad(Long lba, int timeout) {
    ATADisk disk = CurrentDisk();

    return disk.MakeBadSCT(lba, timeout);
  }

  public void MediaScanEnd() {
    UnitCore.Instance().StopWorkerInternal();
  }

  /**
   * Device comparison resolves targetDisks as {controller, channel, device} triples. Every other
   * compare method compares against pattern and does not use targetDisks.
   */
  public void StartComparing(long startSector, long endSector, CompareMethod compareMethod,
      String pattern, List<byte[]> targetDisks, short maxPowerCycles) {
    if (compareMethod == CompareMethod.Device) {
      List<ATADisk> targets = GetTargetDisks(targetDisks);

      UnitCore.Instance().StartDisksComparing(targets, startSector, endSector, maxPowerCycles);
    } else {
      UnitCore.Instance()
          .StartComparingWithPattern(startSector, endSector, compareMethod, pattern, maxPowerCycles);
    }
  }

  public Common.Pair<Long[], Object[]> FlushComparingResults() {
    return UnitCore.Instance().FlushComparingResults();
  }

  public void StopComparing() {
    UnitCore.Instance().StopWorker();
  }

  /**
   * A single worker index is derived from the channel's UniqueIndex.
   */
  public void StartProcessWithFiles(ProcessWithFilesType processType, int[] settings) {
    int uniqueIndex = Channel().UniqueIndex();

    int index = Helper.DeriveIndexes(uniqueIndex, 1)[0];

    UnitCore.Instance().StartProcessWithFiles(index, processType, settings);
  }

  /**
   * Derives one index per linear hash type plus one for segment hashing, then hands the context to
   * UnitCore. For example, two linear hash types with segments give 3 indexes, and neither option
   * gives 0.
   */
  public void StartCalculateHash(CalculateHashContext context) {
    int uniqueIndex = Channel().UniqueIndex();

    int indexesCount = 0;

    if (context.CalculateLinearHash()) {
      indexesCount += context.HashTypes().size();
    }

    if (context.CalculateBySegments()) {
      indexesCount += 1;
    }

    int[] indexes = Helper.DeriveIndexes(uniqueIndex, indexesCount);

    context.AddIndexes(indexes);

    UnitCore.Instance().StartCalculateHash(context);
  }

  public void StartHexFinder(long startOffset, boolean isNext, byte[] values) {
    UnitCore.Instance().StartHexFinder(startOffset, isNext, values);
  }

  public Object[] FlushHexFinderState() {
    return UnitCore.Instance().FlushHexFinderState();
  }

  public void StopHexFinder() {
    UnitCore.Instance().StopHexFinder();
  }

  /**
   * Passes segment ranges to UnitCore; isFinalBlock marks the last batch.
   */
  public void SendBlockOfSegments(Queue<Block> segmentRanges, boolean isFinalBlock) {
    UnitCore.Instance().SendBlockOfSegments(segmentRanges, isFinalBlock);
  }

  /**
   * StopWorkerInternal is also used by MediaScanEnd, StopWriteWorker and StopFillEraser, whereas
   * StopComparing and StopProcessWithFiles use StopWorker.
   */
  public void StopWorkerWithoutRemove() {
    UnitCore.Instance().StopWorkerInternal();
  }

  public ChecksumCollection GetCalculateHashChecksum() {
    return UnitCore.Instance().GetCalculateHashChecksum();
  }

  public Object[] FlushCalculateHashResults() {
    return UnitCore.Instance().FlushCalculateHashResults();
  }

  /**
   * The write worker is driven by four methods: StartWriteWorker, PutBlockInWritingQueue for each
   * block, FlushWritingResults to collect outcomes, and StopWriteWorker.
   */
  public void StartWriteWorker() {
    UnitCore.Instance().StartWriteWorker();
  }

  public void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
    UnitCore.Instance().PutBlockInWritingQueue(LBA, LBCount, data);
  }

  public DiskResultWithData[] FlushWritingResults() {
    DiskResultWithData[] result = UnitCore.Instance().FlushWritingResults();

    return result;
  }

  public void StopWriteWorker() {
    UnitCore.Instance().StopWorkerInternal();
  }

  /**
   * Reads lbCount sectors by DMA, with 20000 as the timeout argument, and compares them with the
   * channel's fill buffer, so that buffer must still hold the pattern the erase wrote. Returns the
   * first mismatching LBA, -1 when everything matches, or startSector when the read failed.
   */
  public long CompareBlockWithPattern(long startSector, long lbCount, int sectorSize,
      String pattern) throws ATADeviceException {
    long result = -1;

    ATADisk disk = CurrentDisk();

    // try-with-resources closes the read buffer on every path.
    try (
        CopyBuffer copyBuffer = disk
            .ReadSectors(1, startSector, (int) lbCount, IOMode.DMA, 20000, false)
    ) {
      if ((copyBuffer != null) && (copyBuffer.Result() != null)
          && (copyBuffer.Result().DiskResult().equals(DiskResult.Ok))) {
        BlockComparisonResult comparisonResult = __BlockComparerWithoutResult
            .Compare(copyBuffer,
                __FillOrEraseBuffer[CurrentDisk().Channel().UniqueIndex()].Buffer(),
                new Block(startSector, (int) lbCount), sectorSize);

        if (comparisonResult.UnmatchedBlocks().length > 0) {
          result = comparisonResult.UnmatchedBlocks()[0].LBA();
        }
      } else {
        if (copyBuffer == null) {
          AtolaLogger.WriteWarning(
              "CompareBlockWithPattern(): copyBuffer == null.   "
                  + "startSector = " + startSector);
        } else if (copyBuffer.Result() == null) {
          AtolaLogger.WriteWarning(
              "CompareBlockWithPattern(): copyBuffer.SCSIResultWithData(). == null.   "
                  + "startSector = " + startSector);
        } else {
          AtolaLogger.WriteWarning(
              "CompareBlockWithPattern(): SCSIResult == " +
                  copyBuffer.Result().DiskResult() + "    startSector = "
                  + startSector);
        }

        result = startSector;
      }
    }

    return result;
  }

  public DiskResultWithData[] FlushFillEraserResults() {

    DiskResultWithData[] result = UnitCore.Instance().FlushFillEraserResults();

    return result;
  }

  public void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
    UnitCore.Instance().StartFillEraser(startLBA, endLBA, type, pattern);
  }

  /**
   * isCryptographic selects CryptographicErase, otherwise UserDataErase. Returns false when the
   * master is not an NvmeDisk or the format does not return OK.
   */
  public boolean StartFormatNVM(boolean isCryptographic) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof NvmeDisk) {
      FormatNvmeMode settings = isCryptographic ? FormatNvmeMode.CryptographicErase
          : FormatNvmeMode.UserDataErase;

      return ((NvmeDisk) device).FormatNVM(settings) == Result.OK;
    } else {
      return false;
    }
  }

  public void StopFillEraser() {
    UnitCore.Instance().StopWorkerInternal();
  }

  /**
   * Stopping the format is done as a reset of the master position on the current channel.
   */
  public void StopFormatNVM() {
    Channel().Reset(ATADeviceLocation.dlMaster);
  }

  public boolean StartSanitize(SanitizeAction sanitizeAction, int pattern) {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof NvmeDisk) {
      return ((NvmeDisk) device).Sanitize(sanitizeAction, pattern) == Result.OK;
    } else {
      return false;
    }
  }

  /**
   * A master that is not NVMe gets 512 zero bytes; GetNVMEStatusRegisters likewise gives 5 zero
   * bytes for a non-NVMe channel.
   */
  public byte[] GetNVMESanitizeLog() {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof NvmeDisk) {
      return ((NvmeDisk) device).GetSanitizeLog();
    } else {
      return new byte[512];
    }
  }

  public byte[] GetNVMEStatusRegisters() {
    ATAChannel channel = Channel();

    if (channel instanceof NvmeChannel) {
      return ((NvmeChannel) channel).GetRegisters();
    }

    return new byte[5];
  }

  public int GetNVMETemperatureTreshold() {
    ATADevice device = Channel().MasterDevice();

    if (device instanceof NvmeDisk) {
      return ((NvmeDisk) device).GetTemperatureTreshold();
    }

    return -1;
  }

  /**
   * Casting null succeeds, so a missing channel reaches the null check, but a channel that is not
   * an HDDChannel throws ClassCastException first.
   */
  public void HardReset() {
    HDDChannel channel = (HDDChannel) Channel();

    if (channel == null) {
      throw new IllegalArgumentException("Current channel is not identified");
    }

    channel.HardReset();
  }

  public void OnConnectionEstablished() {
    for (ATAController controller : __Controllers) {
      controller.OnConnectionEstablished();
    }
  }

  /**
   * Clears the buffer of the current disk's channel, which is the buffer EraseWithPattern and
   * CompareBlockWithPattern use.
   */
  public void ClearFillOrEraseBuffer() {
    __FillOrEraseBuffer[CurrentDisk().Channel().UniqueIndex()].Clear();
  }

  public void FreeAllCopyBuffers() {
    if (!(CurrentDevice() instanceof ATADisk)) {
      return;
    }

    ATADisk disk = (ATADisk) CurrentDevice();

    disk.FreeAllCopyBuffers();
  }

  /**
   * Null for a thread that never selected a device or was cleared by SelectDevice.
   */
  public ATADevice CurrentDevice() {
    return __ThreadToCurrentDeviceMap.get(Thread.currentThread());
  }

  /**
   * instanceof is false for null, so a missing device and a non-disk device both throw.
   */
  public ATADisk CurrentDisk() throws IllegalArgumentException {
    ATADevice disk = CurrentDevice();

    if (!(disk instanceof ATADisk)) {
      throw new IllegalArgumentException("Current device is not identified");
    }

    return (ATADisk) disk;
  }

  /**
   * A current device that is not an ATADisk gets ataERR with 0 rather than an exception; isLba48
   * selects the Ext command.
   */
  public ATAResultWithData ReadNativeMaxAddress(boolean isLba48) {
    if (!(CurrentDevice() instanceof ATADisk)) {
      return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    ATAResultWithData result;

    if (isLba48) {
      result = ((ATADisk) CurrentDevice()).ReadNativeMaxAddressExt();
    } else {
      result = ((ATADisk) CurrentDevice()).ReadNativeMaxAddress();
    }

    return result;
  }

  public ATAResultWithData ReadAccessibleMaxAddress() {
    if (!(CurrentDevice() instanceof ATADisk)) {
      return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    ATAResultWithData result = ((ATADisk) CurrentDevice()).ReadAccessibleMaxAddress();

    return result;
  }

  /**
   * The null check only covers "no device"; a device neither ATADisk nor ATAPassThroughDisk fails at the cast.
   */
  public ATAResult SetMaxAddress(long maxAddress, boolean isLba48, boolean isVolatile) {
    // Zero and negative addresses are rejected before any device is touched.
    if (maxAddress <= 0) {
      throw new IllegalArgumentException("maxAddress <= 0");
    }

    // A disk on a SATA or IDE bridge channel sets it itself (its native max is read first).
    if (CurrentDevice() instanceof ATADisk && !(CurrentDevice() instanceof ATAPassThroughDisk)) {
      return ((ATADisk) CurrentDevice()).TrySetMaxAddress(maxAddress, isVolatile) ? ATAResult.ataOk : ATAResult.ataERR;
    }

    ATAPassThroughDisk disk = (ATAPassThroughDisk) CurrentDevice();

    if (disk == null) {
      throw new IllegalArgumentException("ATAPassThroughDisk is not identified");
    }

    Result result;

    if (isLba48) {
      result = disk.SetMaxAddressExt(maxAddress, isVolatile);
    } else {
      result = disk.SetMaxAddress(maxAddress, isVolatile);
    }

    // The Result is converted through Helper, and only its ATAResult is returned.
    ATAResultWithData resultWithData = Helper.ConvertToATAResultWithMillitime(result);

    return resultWithData.Result();
  }

  public String ReadSmart() {
    SCSIDisk disk;

    ATADevice device = CurrentDevice();

    // A SATA disk or the IDE bridge's: the attribute table as its ATA SMART commands read it.
    if (device instanceof AHCIDisk || device instanceof IDEBridgeDisk) {
      Result table = SmartProccesor.SmartTable((ISmartSupportedDevice) device);
      return table.OK() ? table.Text() : "";
    }

    // An ImageFile reads SMART from the device beneath it, which must be a SCSIDisk.
    if (device instanceof ImageFile) {
      IComplexDisk complexDisk = (IComplexDisk) device;

      disk = (SCSIDisk) complexDisk.GetUnderlyingDisk();
    } else {
      disk = (SCSIDisk) CurrentDevice();
    }

    if (disk == null) {
      throw new IllegalArgumentException("SCSIDisk is not identified");
    }

    // A failed read returns an empty string rather than an error.
    Result result = disk.ReadSmart();

    return result.OK() ? result.Text() : "";
  }

  /**
   * Maps SMART status to 0 when OK, 1 when the failure text contains Threshold, and 2 for any
   * other failure. SATA and IDE-bridge disks use the ATA call; every other device must be a
   * SCSIDisk.
   */
  public int GetSmartStatus() {
    ATADevice disk = CurrentDevice();

    if (disk == null) {
      throw new IllegalArgumentException("SCSIDisk is not identified");
    }

    Result res = disk instanceof AHCIDisk || disk instanceof IDEBridgeDisk ? ((ATADisk) disk).SmartStatus() : ((SCSIDisk) disk).SmartStatus();

    int result;

    if (res.OK()) {
      result = 0;
    } else if (res.Text().contains("Threshold")) {
      result = 1;
    } else {
      result = 2;
    }

    return result;
  }

  /**
   * Trims lbCount blocks starting at lba on the current SCSIDisk and converts the result through
   * Helper.
   */
  public ATAResultWithData Trim(long lba, long lbCount) {
    SCSIDisk disk = SCSIDisk();

    Result res = disk.Trim(new Block(lba, lbCount));

    return Helper.ConvertToATAResultWithMillitime(res);
  }

  /**
   * isLba48 selects the 48-bit or 28-bit read-verify of the current device, using the model's LBA,
   * count and timeout.
   */
  public ATAResultWithData ReadVerify(ReadModel readModel) {
    ATAResultWithData resWithData;

    if (readModel.isLba48()) {
      resWithData = CurrentDevice()
          .ReadVerifyLBA48(readModel.getLba(), readModel.getLbaCount(), readModel.getTimeout());
    } else {
      resWithData = CurrentDevice()
          .ReadVerifyLBA28(readModel.getLba(), readModel.getLbaCount(), readModel.getTimeout());
    }

    return resWithData;
  }

  /**
   * Reads through the current disk by DMA and reports elapsed nanoseconds through SetTime; a
   * device exception becomes ataERR with 0.
   */
  public ATAResultWithData ReadSectors(ReadModel readModel) {
    long start = System.nanoTime();

    try (
        CopyBuffer buffer = CurrentDisk()
            .ReadSectors(readModel
                    .getLba(), readModel.getLbaCount(), IOMode.DMA,
                readModel.getTimeout());
    ) {
      long elapsedTime = System.nanoTime() - start;

      ATAResultWithData res = Helper.ConvertToATAResultWithData(buffer.Result());
      res.SetTime(elapsedTime);

      return res;
    } catch (ATADeviceException e) {
      return new ATAResultWithData(ATAResult.ataERR, 0);
    }
  }

  /**
   * Issues ReadStatusImmediate to the master before asking IsDeviceAttached. On an IDE port, when
   * that reports nothing, it repeats the check against the slave.
   */
  public boolean IsDeviceAttached() {
    if (CurrentDevice() == null) {
      return false;
    }

    CurrentDevice().Channel().ReadStatusImmediate(ATADeviceLocation.dlMaster);

    boolean res = CurrentDevice().Channel().IsDeviceAttached();

    if (!res && (CurrentDevice().Channel().Port() == PortCommutation.IDE)) {
      CurrentDevice().Channel().ReadStatusImmediate(ATADeviceLocation.dlSlave);

      return CurrentDevice().Channel().IsDeviceAttached();
    }

    return res;
  }

  /**
   * Returns ataUserAborted when the current channel is not a SCSIChannel or its device 0 is not a
   * SCSIDisk.
   */
  public ATAResult SCSIStartStopUnit(boolean start, boolean unregisterDevice) {
    ATAChannel channel = CurrentDevice().Channel();

    if (!(channel instanceof SCSIChannel) ||
        !(channel.Devices()[0] instanceof SCSIDisk)) {
      return ATAResult.ataUserAborted;
    }

    Result res = ((SCSIChannel) channel).Disk()
        .StartStopUnit(start, unregisterDevice);

    return Helper.ConvertToATAResultWithMillitime(res).Result();
  }

  /**
   * Returns the first channel any controller maps to gpioIndex, or null.
   */
  ATAChannel GetChannelByGpioIndex(int gpioIndex) {
    for (ATAController controller : __Controllers) {
      ATAChannel channel = controller.ChannelByGpioIndex(gpioIndex);

      if (channel != null) {
        return channel;
      }
    }

    return null;
  }

  /**
   * GPIO index 8 means the IDE bridge's source channel and 9 the extension controller's first
   * channel; other indexes are looked up through the controllers. A missing controller or channel
   * counts as not busy.
   */
  @Override
  public boolean IsChannelBusy(int gpioIndex) {
    ATAChannel channel;

    switch (gpioIndex) {
      case 8:
        IDEBridgeController ideBridgeController = IDEController();

        channel = ideBridgeController != null ?
            ideBridgeController.SourceChannel() : null;
        break;

      case 9:
        ExtensionControllerBase extensionController = ExtensionController();

        channel = (extensionController != null) ?
            extensionController.Channels().get(0) : null;
        break;

      default:
        channel = GetChannelByGpioIndex(gpioIndex);
        break;
    }

    if (channel != null) {
      return channel.IsCommandRunning();
    }

    return false;
  }

  /**
   * Initializes the IDE bridge when ideState is true and closes it otherwise; without a bridge
   * nothing happens.
   */
  @Override
  public void InIdeStateChange(boolean ideState) {
    IDEBridgeController ideController = IDEController();

    if (ideController == null) {
      return;
    }

    if (ideState) {
      ideController.Initialize();
    } else {
      ideController.Close();
    }
  }

  /**
   * Notifies the SATA channel with this GPIO index, and also the IDE bridge when the index is 0.
   */
  @Override
  public void OnPowerChange(int gpioIndex, boolean enabled) {
    AHCIChannel channel = SataController()
        .ChannelByGpioIndex(gpioIndex);

    if (channel != null) {
      channel.OnPowerChange(enabled);
    }

    IDEBridgeController ideController = IDEController();

    if (gpioIndex == 0 && ideController != null) {
      ideController.OnPowerChanged(enabled);
    }
  }

  /**
   * These lookups return the first controller of their type in __Controllers, or null.
   */
  public IDEBridgeController IDEController() {
    for (ATAController controller : __Controllers) {
      if (controller instanceof IDEBridgeController) {
        return (IDEBridgeController) controller;
      }
    }

    return null;
  }

  public NvmeController NvmeController() {
    for (ATAController controller : __Controllers) {
      if (controller instanceof NvmeController) {
        return (NvmeController) controller;
      }
    }

    return null;
  }

  public ExtensionControllerBase ExtensionController() {
    for (ATAController controller : __Controllers) {
      if (controller instanceof ExtensionControllerBase) {
        return (ExtensionControllerBase) controller;
      }
    }

    return null;
  }

  public ProxySataController SataController() {
    for (ATAController controller : __Controllers) {
      if (controller instanceof ProxySataController) {
        return (ProxySataController) controller;
      }
    }

    return null;
  }

  public IScsiController IScsiController() {
    for (ATAController controller : __Controllers) {
      if (controller instanceof IScsiController) {
        return (IScsiController) controller;
      }
    }

    return null;
  }

  /**
   * Waits on the current device's channel, so a current device is needed.
   */
  public ATAResult WaitReady(ATADeviceLocation location, Integer timeout) {
    return CurrentDevice().Channel().WaitRDY(location, timeout);
  }

  /**
   * The current disk's channel must be an AHCIChannel.
   */
  public void SwitchPortInterrupts(boolean state) {
    ((AHCIChannel) CurrentDisk().Channel()).SwitchPortInterrupts(state);
  }

  /**
   * Collects the attached state of every channel across all controllers, skipping IDE ports; USB
   * channels are asked with IsDeviceAttached(true).
   */
  public Map<ATAChannel, Boolean> CheckDeviceAttachedForAll() {
    Map<ATAChannel, Boolean> map = Maps.newHashMap();

    for (ATAController controller : __Controllers) {
      for (ATAChannel channel : controller.Channels()) {
        if (channel.Port() == PortCommutation.IDE) {
          continue;
        }

        if (channel.Port() == PortCommutation.USB) {
          map.put(channel, ((USBChannel) channel).IsDeviceAttached(true));
        } else {
          map.put(channel, channel.IsDeviceAttached());
        }
      }
    }

    return map;
  }

  /**
   * File processing is started by StartProcessWithFiles; these methods stop it, flush processed
   * files, forward ranges, and suspend or resume it through UnitCore.
   */
  public void StopProcessWithFiles() {
    UnitCore.Instance().StopWorker();
  }

  public ArrayList<ProcessedFile> FlushFilesProcess() {
    return UnitCore.Instance().FlushFilesProcess();
  }

  public void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
    UnitCore.Instance().SendFileRangesToProcess(ranges);
  }

  public void SuspendFileProcesses() {
    UnitCore.Instance().SuspendProcessWithFiles();
  }

  public void ResumeFileProcesses() {
    UnitCore.Instance().ResumeProcessWithFiles();
  }

  /**
   * All arrays go unchanged to DarthVader.Destroy for the current device's channel. Activate,
   * Deactivate, Restore and GetStatus below use the channel of whatever device is current, so the
   * thread must keep the same selection between these calls.
   */
  public void MakeFakeBads(long[] startSectors, long[] endSectors, boolean[] modifiers,
      long[] timeouts, boolean[] timeoutModifiers, byte[] errorBytesModifiers) {
    DarthVader.Destroy(CurrentDevice().Channel(), startSectors, endSectors, modifiers, timeouts,
        timeoutModifiers, errorBytesModifiers);
  }

  public void ActivateFakeBads() {
    DarthVader.Activate(CurrentDevice().Channel());
  }

  public void DeactivateFakeBads() {
    DarthVader.Deactivate(CurrentDevice().Channel());
  }

  public void ClearFakeBads() {
    DarthVader.Restore(CurrentDevice().Channel());
  }

  public boolean GetStatusFakeBads() {
    return DarthVader.GetStatus(CurrentDevice().Channel());
  }

  public Object[] FlushSegmentedCalculateHashResults(boolean isFinalFlush) {
    return UnitCore.Instance().FlushSegmentedCalculateHashResults(isFinalFlush);
  }

  public void StopSegmentedCalculateHash() {
    UnitCore.Instance().StopSegmentedCaclulateHash();
  }

  /**
   * Verification derives one index per hash type, without the extra segment index that
   * StartCalculateHash adds.
   */
  public void StartSegmentedHashVerification(CalculateHashContext context) {
    int uniqueIndex = Channel().UniqueIndex();

    int indexesCount = context.HashTypes().size();

    int[] indexes = Helper.DeriveIndexes(uniqueIndex, indexesCount);

    context.AddIndexes(indexes);

    UnitCore.Instance().StartSegmentedHashVerification(context);
  }

  public void AddSegmentToVerify(long startLba, long endLba) {
    UnitCore.Instance().AddSegmentToVerify(startLba, endLba);
  }

  public String GetVerifyingSegmentChecksum() {
    return UnitCore.Instance().GetVerifyingSegmentChecksum();
  }

  /**
   * fileInfo[0] is the file name and fileInfo[1] its size as a boxed long, and the whole array
   * goes to SetExtents. The mode is switched before the master is wrapped, and the last image file
   * is recorded with sector size 512. On any failure the mode returns to Device.
   */
  public boolean SelectFileOnSource(Object[] fileInfo) {
    ATAChannel channel = CurrentDevice().Channel();

    String fileName = (String) fileInfo[0];
    long fsSize = (long) fileInfo[1];

    try {
      channel.SetExtents(fileInfo);
      channel.SetChannelMode(ChannelMode.FileOnMasterDevice);
      ImageFile file = OpenFileOnSource(channel.MasterDevice(), channel.GetExtents());
      channel.SetMasterDevice(file);
      channel.SetLastImageFile(new LastImageFile(fileName, fsSize, 512));
      return true;
    } catch (Throwable e) {
      AtolaLogger.Write(e);

      channel.SetChannelMode(ChannelMode.Device);
      return false;
    }
  }

  /**
   * The iSCSI calls go straight to the controller kept at construction: discovery lists targets,
   * connecting returns LUN sizes in bytes, and map and unmap return the affected channel.
   */
  public String[] ISCSISearchTargets(IScsiConnection connection) throws ISCSIConnetionException {
    return __ISCSIController.DiscoveryTargets(connection);
  }

  public long[] ISCSIConnectToTarget(IScsiConnection connection) throws ISCSIConnetionException {
    return __ISCSIController.GetLunsSizeInBytes(connection);
  }

  public IScsiChannel ISCSIMapLun(IScsiConnection connection, int lun, boolean isSource) throws ISCSIConnetionException {
    return __ISCSIController.MapLun(connection, lun, isSource);
  }

  public IScsiChannel ISCSIUnmapLun(String ipPort, String iqn, int lun) throws ISCSIConnetionException {
    return __ISCSIController.UnmapLun(ipPort, iqn, lun);
  }
}
