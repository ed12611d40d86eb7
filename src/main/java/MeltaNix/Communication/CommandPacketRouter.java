/*
 * Turns client commands received over TCP into calls on the drive mediator, the serial port, the
 * GPIO device, the imaging core and the network helpers, and sends each result back as a response
 * packet. Packets arrive through CommandReceived, InformationRequestReceived or
 * QuickCommandReceived. Each decodes them with its own adapter or binary decoder and hands the
 * command to Route. Route gives OtherRouter the first chance, selects the addressed device for
 * non-GPIO commands, then switches on the short command name. A failing handler becomes an
 * exception packet carrying the exception text, and server-initiated traffic leaves through
 * SendCommandToClient, Notify and SendToLargeChannel.
 */
package MeltaNix.Communication;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.ExFatFilePreviewResult;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.Information.ATAChannelInfo;
import DalmeTix.Information.ATAControllerInfo;
import DalmeTix.Information.ATADeviceInfo;
import DalmeTix.IntermediateResult;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.SmartProccesor;
import DalmeTix.SmartTableHolder;
import DalmeTix.USB.USBFlash;

import ComPort.SerialPortMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.AutoCheckerHelper;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.AtolaLogType;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.HelperCharset;
import Common.IDataReceivedHandler;
import Common.Pair;
import Common.Pools.ObjectPool;
import Common.ProcessedFile;
import Common.ReadModel;
import Common.Regex.HyperscanException;
import Common.Result;
import Common.ShellHelper;
import Common.Strings;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.DataPacket;
import Communication.ICommandListener;
import Communication.IOtherCommandPacketRouter;
import Communication.MulticastServerThread;
import Communication.NetworkHelper;
import Communication.QuickCommandReceivedEventObject;
import Communication.Tcp.Request;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;
import MeltaNix.Imaging.Entropy.EntropyResult;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.UnitCore;

import FileSystems.EWFExFatFile.EWFExFatFile;

import Hashing.AbstractDigest;
import Hashing.CalculateHashContext;
import Hashing.ChecksumCollection;
import Hashing.DigestState;
import Hashing.HashType;
import Hashing.NativeDigest;

import ScriptEngine.ScriptLog;

import common.DigestType;
import common.fileSystems.EntryInfo;
import common.fileSystems.IEntryInfo;

import drives.nvme.NvmeDisk;
import drives.nvme.NvmeDrive;
import drives.nvme.NvmeIdStatus;
import drives.nvme.SanitizeAction;

import gpio.IdeGpioListener;
import gpio.MainGpioListener;
import gpio.measure.CurrentMeterImpl;

import imageFiles.ewf.EWFImageFileDataSource;
import imageFiles.ewf.EWFSave;
import imageFiles.ewf.enums.L01WriteResult;

import iscsi.ISCSIConnetionException;
import iscsi.IScsiChannel;
import iscsi.IScsiConnection;
import iscsi.IScsiIdStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

/**
 * One instance serves both as the command listener of the TCP packet manager and as the
 * data-received handler, because the constructor passes itself to the manager's Initialize and to
 * the serial-port mediator. DataReceived turns a data-received event into a CDR notification.
 */
public class CommandPacketRouter implements ICommandListener, IDataReceivedHandler {
    private final static boolean LOG_ALL_COMMANDS = false;

    /**
     * Protected so that subclasses can route through the same mediator. The constructor rejects
     * null here, but the protected no-argument constructor leaves it unset together with every
     * other field.
     */
    protected DrivesMediator __DrivesMediator;
    private SerialPortMediator __SerialPortMediator;
    private MulticastServerThread __MulticastThread;
    /**
     * A single shared adapter rather than a pooled one: Notify uses it for every notification, so
     * all notifications go through the same instance.
     */
    private CommandPacketAdapter __NotifyAdapter;
    /**
     * Shared adapter used by both directions of the information channel:
     * InformationRequestReceived decodes with it and SendInformation encodes with it.
     */
    private CommandPacketAdapter __InformationAdapter;
    /**
     * Six senders, indexed by LargeDataSenderByChannel: slots 0 to 2 are chosen directly by
     * channel index for ordinary channels, and slots 3 to 5 by 3 plus the index for iSCSI
     * channels.
     */
    private final LargeDataSender[] __LargeDataSenders = new LargeDataSender[3 * 2];
    /**
     * Each serializer is borrowed with Allocate for one encode or decode and returned with Free.
     * The factory gives every instance its own BinaryDataFormatter, so a borrowed serializer never
     * shares formatter state with another one.
     */
    private ObjectPool<QuickCommandSerializer> __SerializerPool;
    /**
     * Pool of adapters built with the mapped-classes flag, borrowed around each conversion between
     * DataPacket and CommandPacket in Send, SendToGPIO, CommandReceived and the client-command
     * methods.
     */
    private ObjectPool<CommandPacketAdapter> __AdapterPool;
    private IConnectionCleaner __ConnectionCleaner;
    /**
     * Starts as true in the constructor, is replaced by the GPIO device's own initialization
     * state, and is forced to false when GPIO checking, the multicast start or the TCP manager
     * start throws.
     */
    protected boolean __IsInitialized;
    /**
     * Optional second router consulted before this class in Route and QuickCommandReceived; null
     * means every command is handled here.
     */
    public IOtherCommandPacketRouter OtherRouter;
    /**
     * Filled once with random bytes at construction and returned unchanged, as the same array, by
     * every JSB command.
     */
    private byte[] __InternalByteData;


    /**
     * Leaves every field at its default: no adapters, pools, senders or threads exist, and
     * __IsInitialized is false, so a subclass using it must set up whatever it calls.
     */
    protected CommandPacketRouter() { }

    /**
     * Setup runs in a fixed order: adapters and pools, GPIO check, serial port, the six sender
     * threads, the random buffer, then the multicast thread and the TCP manager. Only a null
     * mediator is rejected; every other failure is logged and reflected in __IsInitialized.
     */
    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner, IOtherCommandPacketRouter otherRout) {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }

        // May be null; the two-argument constructor passes null here.
        this.OtherRouter = otherRout;
        // Set first so that the GPIO check below decides the value and only the later failures can
        // turn it to false.
        __IsInitialized = true;
        __ConnectionCleaner = cleaner;

        __DrivesMediator = mediator;

        __NotifyAdapter = new CommandPacketAdapter();
        __InformationAdapter = new CommandPacketAdapter();
        __SerializerPool = new ObjectPool<>(() -> new QuickCommandSerializer(new BinaryDataFormatter()));
        // Packets from the client make objects only of the mapped classes.
        __AdapterPool = new ObjectPool<>(() -> new CommandPacketAdapter(true));

        try {
            // A GPIO device that reports itself uninitialized is logged as critical but does not
            // stop construction; any Throwable from the check also marks the router uninitialized.
            __IsInitialized = GPIOMediator.Instance().IsInitialized();

            if (!__IsInitialized) {
                AtolaLogger.WriteCritical("GPIO device is not initialized");
            }
        } catch (Throwable ex) {
            AtolaLogger.WriteCritical(ex);
            __IsInitialized = false;
        }

        try {
            // A failure here is only logged and the field stays null. Serial commands routed later
            // then throw inside Route, which returns them as exception packets, and Stop skips the
            // null mediator.
            __SerialPortMediator = new SerialPortMediator(this);
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
        }

        // Starts the six sender threads before the TCP manager is initialized, so they already
        // exist when the first command arrives.
        InitializeBlockReadInCacheListener();

        // 1048576 bytes is exactly 1 MiB; the Random is seeded from the nanosecond clock, so the
        // content differs between runs.
        __InternalByteData = new byte[1048576];
        new Random(System.nanoTime()).nextBytes(__InternalByteData);

        // The multicast thread is started before the TCP manager gets this router as listener. A
        // Throwable from either marks the router uninitialized, and the TCP manager receives its
        // own serializer rather than one from the pool.
        try {
            StartMulticastThread();
            TcpPacketManager.Initialize(this, new QuickCommandSerializer(new BinaryDataFormatter()));
        } catch (Throwable ex) {
            AtolaLogger.WriteCritical(ex);
            __IsInitialized = false;
        }
    }

    /**
     * Calls FindUsedEthernetDevice in a loop with no pause until it returns a non-empty name, so
     * the constructor does not continue until a used interface exists. An IOException from
     * creating or starting the thread is logged as a warning and leaves __MulticastThread null.
     */
    private void StartMulticastThread(){
        try {
            String ethDevice = "";
            while (ethDevice.isEmpty())
            {
                ethDevice = NetworkHelper.FindUsedEthernetDevice();
            }

            __MulticastThread = new MulticastServerThread(ethDevice);
            __MulticastThread.start();
            AtolaLogger.WriteInfo("MulticastServerThread started on : " + ethDevice);
        } catch (IOException e) {
            AtolaLogger.WriteWarning(e);
        }
    }


    /**
     * Same setup as the three-argument constructor with no second router, so every command is
     * routed by this class alone.
     */
    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner) {
        this(mediator, cleaner, null);
    }

    /**
     * Works on the thread created by StartMulticastThread; true pauses it and false resumes it.
     */
    public void PauseMulticastServer(boolean isPause){
        if (isPause){
            __MulticastThread.Pause();
        }
        else {
            __MulticastThread.UnPause();
        }
    }

    /**
     * Answers with a single parameter, the width-and-generation value from the auto-checker
     * helper, and ignores any parameters in the request.
     */
    private CommandPacket AutoCheckerGetWidthAndGen(final CommandPacket command) {
        return new CommandPacket(command, new Object[] { AutoCheckerHelper.GetWidthAndGen() });
    }

    /**
     * Enforces an exact parameter count and returns the array for casting. For example, a command
     * with two parameters checked against a count of 1 throws "parameters.length != 1", which
     * Route turns into an exception packet instead of a normal answer.
     */
    private Object[] CheckParameters(final CommandPacket command, final int count) throws IllegalArgumentException {
        Object[] parameters = command.Parameters();
        if (parameters.length != count) {
            throw new IllegalArgumentException("parameters.length != " + count);
        }
        return parameters;
    }

    /**
     * GR, GW, GBO, GEO and GUS answers go to the GPIO socket and all other answers to the ordinary
     * socket, matching the path the request came in on.
     */
    private void SendResponse(CommandPacket response, CommandPacket command, CommandReceivedEventObject eventObject) {
        if (response != null) { // Если ответ не нужен, то response всегда равен null
            if (IsGPIOCommand(command.CommandName())) {
                SendToGPIO(response, eventObject.Request());
            }
            else {
                Send(response, eventObject.Request());
            }
        }
    }

    /**
     * Sender i is created with index i, so array position and sender index agree for all six.
     */
    private void InitializeBlockReadInCacheListener() {
        for (int i = 0; i < __LargeDataSenders.length; i++) {
            LargeDataSender largeDataSender = new LargeDataSender(this, i);
            largeDataSender.start();
            __LargeDataSenders[i] = largeDataSender;
        }
    }

    /**
     * The whole string goes to the shell helper in one call. No response packet is built, so Route
     * returns null and the client receives no answer.
     */
    private void RunShCommands(CommandPacket command)
    {
        Object[] parameters = CheckParameters(command, 1);
        String shCommands = (String) parameters[0];
        ShellHelper.RunShellCommandFull(shCommands);
    }

    private void FreeAllCopyBuffers() {
        __DrivesMediator.FreeAllCopyBuffers();
    }

    private void ClearFillOrEraseBuffer() {
        __DrivesMediator.ClearFillOrEraseBuffer();
    }

    /**
     * The answer has two parameters: the digest states and the long that UnitCore pairs with them.
     */
    private CommandPacket GetChecksumCalculationState(CommandPacket command) {
        Pair<DigestState[], Long> hashResult = UnitCore.Instance().GetChecksumCalculationState();
        return new CommandPacket(command, new Object[]{hashResult.GetFirst(), hashResult.GetSecond()});
    }

    /**
     * Rebuilds a digest from a client-supplied state and finalizes it. Parameter 0 is an ordinal
     * into HashType.values(), so an out-of-range value throws and comes back as an exception
     * packet. Parameter 1 is the raw state, whose full length is passed as the state length.
     */
    private CommandPacket CheckSumCalculationStateToHashResult(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 2);
        HashType type = HashType.values()[(int)parameters[0]];
        byte[] byteState = (byte[]) parameters[1];
        DigestState state = new DigestState(type, byteState, byteState.length);

        AbstractDigest digest = NativeDigest.INSTANCE.Create(type, state);
        String result = digest.GetFinalDigest();

        return new CommandPacket(command, new Object[]{result});
    }

    private CommandPacket GetImagingSegmentedCalculationState(CommandPacket command) {
        // The array from UnitCore becomes the parameter list directly, so each element is a
        // separate parameter rather than one array parameter.
        return new CommandPacket(command, UnitCore.Instance().GetImagingSegmentedCalculationState());
    }

    /**
     * Switches compression on the sender tied to the current device's channel.
     * LargeDataSenderByChannel rejects target channels, so the command fails with an exception
     * packet when the current device sits on a target channel.
     */
    private CommandPacket SwitchCompression(CommandPacket command){
        Object[] parameters = CheckParameters(command, 1);
        Boolean turnOnCompression = (Boolean) parameters[0];

        LargeDataSenderByChannel(__DrivesMediator.CurrentDevice().Channel()).SwitchCompression(turnOnCompression);

        CommandPacket response = new CommandPacket(command, new Object[0]);

        return response;
    }

    /**
     * Returns the logger's recent records as one string; an IOException while reading propagates
     * to Route and becomes an exception packet.
     */
    private CommandPacket GetLastRecordsOfLog(CommandPacket command) throws IOException {
        String logRecords = AtolaLogger.GetLastRecordsOfLog();
        return new CommandPacket(command, new Object[] { logRecords });
    }

    /**
     * Returns only the IP of the user the TCP manager considers connected.
     */
    private CommandPacket GetConnectedUser(final CommandPacket command) {
        String ip = TcpPacketManager.Instance().GetConnectedUserIP();

        CommandPacket response = new CommandPacket(command, new Object[]{ip});

        return response;
    }

    /**
     * Every value is taken from whichever Ethernet device is in use. The answer has five
     * parameters: IP, mask, host name, MAC and a constant true.
     */
    private CommandPacket GetServerInformation(final CommandPacket command) {
        String eth = NetworkHelper.FindUsedEthernetDevice();
        String ip = NetworkHelper.GetIP(eth);
        String hostname = NetworkHelper.GetHostName();
        String ipMask = NetworkHelper.GetIpMask(ip);
        String MAC = NetworkHelper.GetMACAddress(eth);

        CommandPacket response = new CommandPacket(command, new Object[]{ip, ipMask, hostname, MAC, true});

        return response;
    }

    /**
     * Always inspects the fixed interface eno2. If it reports at least one non-empty address, the
     * whole newline-separated address list is returned as the IP, while the mask is computed from
     * the first address only. Otherwise the first pre-configured "ip/mask" entry is used, but only
     * when both halves validate. When neither source gives a value, IP and mask are returned as
     * empty strings.
     */
    private CommandPacket GetStaticIpCardInfo(final CommandPacket command) {
        String eth = "eno2";
        String ipList = NetworkHelper.GetIP(eth);
        String[] ips = ipList.split("\n");
        String hostname = NetworkHelper.GetHostName();
        String ipMask = "";
        String ip = "";

        if (ips.length > 0 && !ips[0].isEmpty()) {    // maybe a cable is connected
            ipMask = NetworkHelper.GetIpMask(ips[0]);
            ip = ipList;
        }
        else {
            String[] ipsFromBootdevice = NetworkHelper.GetExistingIps();

            if (ipsFromBootdevice.length > 0) {
                // An entry without a slash yields one part and is skipped. For an entry "A/B", A
                // must pass ValidateIP and B ValidateNetmask, or both outputs stay empty.
                String[] pair = ipsFromBootdevice[0].split("/");

                if (pair.length > 1) {
                    if (NetworkHelper.ValidateIP(pair[0]) && NetworkHelper.ValidateNetmask(pair[1])) {
                        ip = pair[0];
                        ipMask = pair[1];
                    }
                }
            }
        }

        // MAC and MTU are always read from the same fixed interface, whichever branch supplied the
        // address.
        String MAC = NetworkHelper.GetMACAddress(eth);
        int mtu = NetworkHelper.GetMtu(eth);

        CommandPacket response = new CommandPacket(command, new Object[]{ip, ipMask, hostname, MAC, mtu});

        return response;
    }

    /**
     * Resets GPIO operations before the continuous TCP sockets. The answer is the TCP manager's
     * identity hash, the same kind of value IDC returns, which lets the client compare the two.
     */
    private CommandPacket ResetServerSockets(final CommandPacket command) {
        GPIOMediator().ResetOperations();
        TcpPacketManager.Instance().ResetAllContinuousSockets();
        CommandPacket response = new CommandPacket(command, new Object[]{TcpPacketManager.Instance().hashCode()});

        return response;
    }

    /**
     * Answers with the LBA and data of the last sector the mediator kept for the hex viewer, as
     * two parameters.
     */
    private CommandPacket GetLastSectorForHexViewer(final CommandPacket command) {
        BlockWithData sector = __DrivesMediator.GetLastSectorForHexViewer();

        return new CommandPacket(command, new Object[]{sector.LBA(), sector.GetData()});
    }

    /**
     * The one boolean selects 48-bit addressing; the whole result object, data included, is
     * returned as a single parameter.
     */
    private CommandPacket ReadNativeMaxAddress(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        boolean isLba48 = (boolean)parameters[0];
        ATAResultWithData res = __DrivesMediator.ReadNativeMaxAddress(isLba48);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Takes no parameters and returns the mediator's accessible-max-address result as one
     * parameter.
     */
    private CommandPacket ReadAccesibleMaxAddress(final CommandPacket command) {
        CheckParameters(command, 0);
        ATAResultWithData res = __DrivesMediator.ReadAccessibleMaxAddress();

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Parameters in order: the new max address as long, the 48-bit flag and the volatile flag;
     * only the ATAResult status is returned.
     */
    private CommandPacket SetMaxAddress(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 3);
        long maxAddress = (long)parameters[0];
        boolean isLba48 = (boolean)parameters[1];
        boolean isVolatile = (boolean)parameters[2];
        ATAResult res = __DrivesMediator.SetMaxAddress(maxAddress, isLba48, isVolatile);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * The four parameters are parsed by ReadModel.ParseModel. Unlike RVERIFY, this command returns
     * the whole ATAResultWithData rather than just its status.
     */
    private CommandPacket ReadSectorsForMediaCheck(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 4);
        ReadModel readModel = ReadModel.ParseModel(parameters);
        ATAResultWithData res = __DrivesMediator.ReadSectors(readModel);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Same read-verify call as ReadVerify below, but the whole result object is returned instead
     * of only the status.
     */
    private CommandPacket ReadVerifyForMediaCheck(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 4);
        ReadModel readModel = ReadModel.ParseModel(parameters);
        ATAResultWithData res = __DrivesMediator.ReadVerify(readModel);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Same four-parameter model as the media-check variants, but only res.Result() is sent back.
     */
    private CommandPacket ReadVerify(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 4);
        ReadModel readModel = ReadModel.ParseModel(parameters);
        ATAResultWithData res = __DrivesMediator.ReadVerify(readModel);

        CommandPacket response = new CommandPacket(command, new Object[]{res.Result()});
        return response;
    }

    /**
     * The password arrives as encrypted bytes and is handed to the TCP manager unchanged; the
     * client receives only its boolean outcome.
     */
    private CommandPacket ChangeRootPassword(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        byte[] encryptedData = (byte[]) parameters[0];
        boolean res = TcpPacketManager.ChangeRootPassword(encryptedData);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Takes no parameter check and answers with whether the mediator sees a device attached.
     */
    private CommandPacket IsDeviceAttached(final CommandPacket command) {
        boolean res = __DrivesMediator.IsDeviceAttached();

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * Parameter 0 starts or stops the unit; parameter 1 asks the mediator to unregister the device
     * as well. Only the ATAResult is returned.
     */
    private CommandPacket SCSIStartStopUnit(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 2);
        boolean start = (boolean) parameters[0];
        boolean unregisterDevice = (boolean) parameters[1];
        ATAResult res = __DrivesMediator.SCSIStartStopUnit(start, unregisterDevice);

        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * The SMART table comes back from the mediator as one string.
     */
    private CommandPacket ReadSmart(final CommandPacket command) {
        CheckParameters(command, 0);
        String smartTable = __DrivesMediator.ReadSmart();

        CommandPacket response = new CommandPacket(command, new Object[]{smartTable});
        return response;
    }

    /**
     * The mediator's integer SMART status is returned as the single parameter.
     */
    private CommandPacket GetSmartStatus(final CommandPacket command) {
        CheckParameters(command, 0);
        int smartStatus = __DrivesMediator.GetSmartStatus();

        CommandPacket response = new CommandPacket(command, new Object[]{smartStatus});
        return response;
    }

    /**
     * Answers with an empty byte array when the current device does not implement
     * ISmartSupportedDevice or when the temperature-history read reports failure, so the client
     * always gets a byte array.
     */
    private CommandPacket GetSmartTemperatureHistory(final CommandPacket command) {
        byte[] data = new byte[0];
        ATADevice device = __DrivesMediator.CurrentDevice();

        if (device instanceof ISmartSupportedDevice) {
            Result res = SmartProccesor.SmartHDATemperatureHistory((ISmartSupportedDevice) device);
            if (res.OK()) {
                data = res.Bytes();
            }
        }

        CommandPacket response = new CommandPacket(command, new Object[]{data});
        return response;
    }

    /**
     * Returns the copy-buffer manager's state text; the same text is the first item of the
     * diagnostic bundle.
     */
    private CommandPacket ShowBuffers(CommandPacket command) {
        CheckParameters(command, 0);
        String state = CopyBufferManager.Instance().GetBuffersState();

        CommandPacket response = new CommandPacket(command, new Object[]{state});
        return response;
    }

    /**
     * Both calibration maps are looked up by the channel index. If either value is missing, both
     * are reported as 0.0; for example a stored 5 V value with no 12 V value still yields (0.0,
     * 0.0).
     */
    private CommandPacket GetPortCalibration(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        int channelIndex = (int) parameters[0];
        Double i5 = CurrentMeterImpl.INSTANCE.getPortCalibrationI5().get(channelIndex);
        Double i12 = CurrentMeterImpl.INSTANCE.getPortCalibrationI12().get(channelIndex);

        if (i5 == null || i12 == null) { // if port is not calibrated
            i5 = 0.0;
            i12 = 0.0;
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ i5, i12 });
        return response;
    }

    /**
     * Collects five texts in a fixed order the client reads by position: buffer state, recent log
     * records, kernel messages, memory information and CPU information.
     */
    private CommandPacket GetSystemDiagnosticInformation(final CommandPacket command) throws IOException {
        CheckParameters(command, 0);

        String bufferState = CopyBufferManager.Instance().GetBuffersState();
        String logRecords = AtolaLogger.GetLastRecordsOfLog();
        String dmesg = AtolaLogger.GetLinuxDmesg();
        String memory = AtolaLogger.GetLinuxMemory();
        String sar = AtolaLogger.GetLinuxCpuInfo();

        CommandPacket response =  new CommandPacket(command, new Object[] {
                bufferState,
                logRecords,
                dmesg,
                memory,
                sar
        });
        return response;
    }

    /**
     * Borrows a serializer and an adapter, encodes the command, then blocks in the TCP manager
     * until an answer arrives. When validateAnswerCommandName is true, the command name is passed
     * along for the manager to check the answer against. A null answer means the connection is
     * gone and raises CommunicationException; otherwise the same serializer and adapter decode the
     * answer before both go back to the pools.
     */
    protected final CommandPacket SendCommandToClient(CommandPacket commandPacket, boolean validateAnswerCommandName) throws CommunicationException {
        QuickCommandSerializer serializer = __SerializerPool.Allocate();
        CommandPacketAdapter adapter = __AdapterPool.Allocate();

        final ByteArrayList commandData = TransformCommandToBytes(commandPacket, serializer, adapter);

        byte[] answer;
        if (validateAnswerCommandName) {
            answer = TcpPacketManager.Instance().SendCommandWithAnswer(commandData, commandPacket.CommandName());
        }
        else {
            answer = TcpPacketManager.Instance().SendCommandWithAnswer(commandData);
        }

        if (answer == null) {
            throw new CommunicationException("Connection lost");
        }

        CommandPacket answerPacket = TransformAnswerToCommandPacket(answer, serializer, adapter);

        __SerializerPool.Free(serializer);
        __AdapterPool.Free(adapter);

        return answerPacket;
    }

    /**
     * Sends a command to client expecting for an answer. The answer command name is not validated.
     * @param commandPacket Command, that should be sent to client.
     * @return Answer received from client.
     * @throws CommunicationException if the connection is lost
     */
    public final CommandPacket SendCommandToClient(CommandPacket commandPacket) throws CommunicationException {
        return SendCommandToClient(commandPacket, false);
    }

    /**
     * Fire-and-forget form: the pooled objects go back to their pools before the send. A
     * CommunicationException is logged, not thrown, so callers never learn whether the command was
     * delivered.
     */
    protected final void SendCommandWithoutAnswerToClient(CommandPacket commandPacket) {
        try {
            QuickCommandSerializer serializer = __SerializerPool.Allocate();
            CommandPacketAdapter adapter = __AdapterPool.Allocate();

            final ByteArrayList commandData = TransformCommandToBytes(commandPacket, serializer, adapter);

            __SerializerPool.Free(serializer);
            __AdapterPool.Free(adapter);

            TcpPacketManager.Instance().SendCommandWithoutAnswer(commandData);
        }
        catch (CommunicationException ex) {
            AtolaLogger.Write(ex);
        }
    }

    /**
     * FNB, BP, OPTNP, NGP and WRT have dedicated binary encoders on the serializer. Every other
     * name goes through the adapter to a DataPacket and the formatter's generic serialization, so
     * a new command with its own encoder must be added here.
     */
    protected final ByteArrayList TransformCommandToBytes(final CommandPacket command,
                                                          final QuickCommandSerializer serializer,
                                                          final CommandPacketAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter");
        }
        if (serializer == null) {
            throw new IllegalArgumentException("serializer");
        }
        if (command == null) {
           throw new IllegalArgumentException("command");
        }

        ByteArrayList commandData;
        switch (command.CommandName()) {
            case "FNB":
                commandData = serializer.TransformFindNextBlockCommandToBytes(command);
                break;
            case "BP":
                commandData = serializer.TransformBlockProcessedCommandToBytes(command);
                break;
            case "OPTNP":
                commandData = serializer.TransformOnProceedToNextPassCommandToBytes(command);
                break;
            case "NGP":
                commandData = serializer.TransformNotifyGrowingProgressToBytes(command);
                break;
            case "WRT":
                commandData = serializer.TransformWriteRemoteTargetsCommandToBytes(command);
                break;
            default:
                commandData = new ByteArrayList(serializer.Formatter().Serialize(adapter.TransformToDataPacket(command)));
                break;

        }
        return commandData;
    }

    /**
     * Reads only the command name first, reinitializes the formatter, and then lets the chosen
     * decoder parse the whole buffer. A generic decode that fails with ClassNotFoundException is
     * logged and leaves the packet null. Any null packet ends in UnsupportedOperationException
     * naming the command.
     */
    protected final CommandPacket TransformAnswerToCommandPacket(final byte[] data,
                                                                 final QuickCommandSerializer serializer,
                                                                 final CommandPacketAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter");
        }
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        if (serializer == null) {
            throw new IllegalArgumentException("serializer");
        }
        String commandName = serializer.Formatter().DeserializeCommandName(data);
        // Must run after DeserializeCommandName and before any full decode, so the formatter's
        // state from reading the name does not carry into the decoder that follows.
        serializer.Formatter().Reinitialize();
        CommandPacket answerPacket = null;

        switch (commandName) {
            case "FNB":
                answerPacket = serializer.TransformBytesToFindNextBlockCommand(data);
                break;
            case "OPTNP":
                answerPacket = serializer.TransformBytesCommandWithoutParameters(data);
                break;
            case "WRT":
                answerPacket = serializer.TransformBytesToWriteRemoteTargetsCommand(data);
                break;
            case "RCD":
                answerPacket = serializer.TransformBytesToByteArrayCommand(data);
                break;
            case "IIIC":
                answerPacket = serializer.TransformBytesToImagingIsImagerConnected(data);
                break;
            default:
                try {
                    answerPacket = adapter.TransformToCommandPacket(serializer.Formatter().Deserialize(data));
                }
                catch (ClassNotFoundException ex) {
                    AtolaLogger.Write(ex);
                }
                break;
        }
        if (answerPacket == null) {
            throw new UnsupportedOperationException("Cannot transform answer for command: " + commandName);
        }
        return answerPacket;
    }

    /**
     * Encodes outgoing answers for the quick and large channels. Exception packets always take the
     * generic encoder, whatever their name, because their parameters hold only the exception text
     * rather than the layout a dedicated encoder expects.
     */
    protected final ByteArrayList TransformResponseToBytes(CommandPacket response, QuickCommandSerializer serializer) {
        if (response.IsException()) {
            return serializer.TransformToBytes(response);
        }
        ByteArrayList responseData;

        switch (response.CommandName()) {
            case "GUS":
                responseData = serializer.TransformGetLastUnitStateToBytes(response);
                break;
            case "MS_FR":
                responseData = serializer.TransformMediaScanFlushResultsCommandToBytes(response);
                break;
            case "F_FE_R":
            case "FLUSH_WW_RES":
                responseData = serializer.TransformScsiResultsCommandToBytes(response);
                break;
            case "F_COMP_R":
                responseData = serializer.TransformFlushComparingResultsToBytes(response);
                break;
            case "F_CALC_HASH_RES":
                responseData = serializer.TransformFlushCalculateHashResultsToBytes(response);
                break;
            case "GLSFHV":
                responseData = serializer.TransformGetLastSectorForHexViewerToBytes(response);
                break;
            case "F_SF_R":
                responseData = serializer.TransformFlushSignatureFinderResultsToBytes(response);
                break;
            case "2":
                responseData = serializer.TransformReadSectorsCommandToBytes(response);
                break;
            case "LFOT":
                responseData = serializer.TransformListFileOnTargetCommandToBytes(response);
                break;
            case "SEWP":
                responseData = serializer.TransformEraseWithPatternCommandToBytes(response);
                break;
            case "IFL":
                responseData = serializer.TransformImagingFlushLogCommandToBytes(response);
                break;
            case "IFA":
            case "AFFA":
                responseData = serializer.TransformFlushArtifactsCommandToBytes(response);
                break;
            case "AFFR":
                responseData = serializer.TransformFlushArtifactsFinderResultsToBytes(response);
                break;
            case "SGCCS":
                responseData = serializer.TransformGetChecksumCalculationStateToBytes(response);
                break;
            case "S_GL":
                responseData = serializer.TransformGetScriptLog(response);
                break;
            case "VRE":
                responseData = serializer.TransformValidateRegexToBytes(response);
                break;
            case "IFE":
                responseData = serializer.TransformFlushEntropyCalculatorResultsToBytes(response);
                break;
            case "GEWFIS":
                responseData = serializer.TransformGetEWFOnTargetChunksOffsetsCommandToBytes(response);
                break;
            // These six names share the generic encoder with every unlisted name; listing them
            // only documents that they take the default path.
            case "COPFOT":
            case "CEWFOT":
            case "OEFOT":
            case "OEEFOT":
            case "CFOTC":
            case "REWFI":
            default:
                responseData = serializer.TransformToBytes(response);
                break;
        }
        return responseData;
    }

    /**
     * Clears per-connection state first, then empties the iSCSI controller before building the
     * configuration tree, so iSCSI channels mapped in an earlier session are absent from the
     * answer. The answer also carries the TCP manager's identity hash.
     */
    protected CommandPacket InitializeDrivesConfiguration(CommandPacket command) {
        __ConnectionCleaner.CleanUpOnConnection();
        final ATAController[] controllers = __DrivesMediator.GetControllers();
        __DrivesMediator.IScsiController().Clear();

        ATAControllerInfo[] infos = PrepareConfigurationInfo(controllers);
        CommandPacket response = new CommandPacket(command, new Object[]{infos, TcpPacketManager.Instance().hashCode()});
        return response;
    }

    /**
     * Walks controllers, then channels, then devices, and turns each level into an info object.
     * The walk has side effects: every channel has its devices reinitialized and its mode reset to
     * default while the tree is built.
     */
    protected ATAControllerInfo[] PrepareConfigurationInfo(final ATAController[] controllers) {
        ArrayList<ATAControllerInfo> result = new ArrayList<ATAControllerInfo>(controllers.length);
        for(ATAController controller : controllers) {
            ArrayList<ATAChannelInfo> channelInfoList = new ArrayList<ATAChannelInfo>(controller.Channels().size());
            // The index is a byte so it fits ATAChannelInfo. After 127 it wraps to -128, which
            // still passes the loop condition when a controller has more than 128 channels, so the
            // guard throws instead of calling get with a negative index.
            for (byte channelIndex = 0; channelIndex < controller.Channels().size(); channelIndex++) {
                if (channelIndex < 0) {
                    throw new UnsupportedOperationException("PrepareConfigurationInfo: channelIndex < 0");
                }
                ATAChannel channel = controller.Channels().get(channelIndex);
                channel.ReinitializeDevices();
                channel.SetDefaultChannelMode();
                ArrayList<ATADeviceInfo> deviceInfoList = new ArrayList<ATADeviceInfo>(channel.Devices().length);
                for (ATADevice device : channel.Devices()) {
                    // Only the device location goes into the info object; identification happens
                    // later through separate commands.
                    ATADeviceInfo deviceInfo = new ATADeviceInfo(device.Location());
                    deviceInfoList.add(deviceInfo);
                }
                // Create ATA device info
                ATADeviceInfo[] devInfos = Helper.ConvertToArray(deviceInfoList, ATADeviceInfo.class);
                // Create ATA channel info
                ATAChannelInfo channeInfo = new ATAChannelInfo(devInfos, channelIndex, channel.Port());
                channelInfoList.add(channeInfo);
            }
            ATAChannelInfo[] channelInfos = Helper.ConvertToArray(channelInfoList, ATAChannelInfo.class);
            ATAControllerInfo controllerInfo = new ATAControllerInfo(
                    channelInfos,
                    controller.Description(),
                    controller.FriendlyName()
            );
            result.add(controllerInfo);
        }
        return Helper.ConvertToArray(result, ATAControllerInfo.class);
    }

    /**
     * Returns whatever text the serial mediator currently holds as a single string parameter.
     */
    private CommandPacket ComRead(CommandPacket command) {
        String data = __SerialPortMediator.Read();

        CommandPacket response = new CommandPacket(command, new Object[] { data });
        return response;
    }

    /**
     * The one parameter is the read timeout passed to the serial mediator; the bytes read are
     * returned as one parameter.
     */
    private CommandPacket ComReadBytes(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        int timeout = (int)parameters[0];
        byte[] data = __SerialPortMediator.ReadBytes(timeout);

        CommandPacket response = new CommandPacket(command, new Object[] { data });
        return response;
    }

    /**
     * Applies the baud rate and answers with an empty packet; CGBR reads the rate back.
     */
    private CommandPacket ComSetBaudRate(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        int value = (int)parameters[0];
        __SerialPortMediator.SetBaudRate(value);

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * No packet is returned here; the CSPN case in Route builds the empty answer.
     */
    private void ComSetPortName(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        String value = (String)parameters[0];
        __SerialPortMediator.SetPortName(value);
    }

    /**
     * As with the port name, Route builds the empty answer for CSRBT.
     */
    private void ComSetReceiveThreshold(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        int value = (int)parameters[0];
        __SerialPortMediator.SetReceiveThreshold(value);
    }

    /**
     * Writes the text and answers with an empty packet once the serial mediator returns.
     */
    private CommandPacket ComWrite(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        String data = (String)parameters[0];
        __SerialPortMediator.Write(data);

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * Byte counterpart of ComWrite; the array goes to the serial mediator unchanged.
     */
    private CommandPacket ComWriteBytes(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        byte[] data = (byte[]) parameters[0];
        __SerialPortMediator.WriteBytes(data);

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * Requires exactly six parameters. The target list arrives flattened as three bytes per
     * target: for example [1,0,2, 0,1,0] becomes the targets {1,0,2} and {0,1,0}. An array of
     * length 0 or 1 gives an empty list, and a length not divisible by three reads past the end
     * and returns as an exception packet.
     */
    private CommandPacket StartComparing(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 6) {
            throw new IllegalArgumentException("StartComparing Error: parameters.length != 7");
        }

        long startSector = (long)parameters[0];
        long endSector = (long)parameters[1];
        CompareMethod compareMethod = (CompareMethod) parameters[2];
        String pattern = (String) parameters[3];
        byte[] targetIndexesArray = (byte[])parameters[4];
        // The power-cycle limit must arrive boxed as a Short; an Integer here fails the cast.
        short maxPowerCycles = (short) parameters[5];

        List<byte[]> targetIndexes = new ArrayList<>();
        if (targetIndexesArray.length > 1) {
            for (int i = 0; i < targetIndexesArray.length; i += 3) {
                byte[] target = new byte[3];
                target[0] = targetIndexesArray[i];
                target[1] = targetIndexesArray[i + 1];
                target[2] = targetIndexesArray[i + 2];
                targetIndexes.add(target);
            }
        }

        __DrivesMediator.StartComparing(startSector, endSector, compareMethod, pattern, targetIndexes, maxPowerCycles);

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    private CommandPacket StopComparing(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopComparing Error: parameters.length != 0");
        }

        __DrivesMediator.StopComparing();

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    private CommandPacket FlushComparingResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushComparingResults Error: parameters.length != 0");
        }

        Pair<Long[], Object[]> compareResult = __DrivesMediator.FlushComparingResults();

        CommandPacket response = new CommandPacket(command, new Object[] {
                compareResult.GetFirst(),
                compareResult.GetSecond()
        });
        return response;
    }

    /**
     * Layout: the process type, a count N, then N integer settings, so the length must be exactly
     * N + 2. For example [type, 2, 5, 7] yields settings {5, 7}, while [type, 2, 5] is rejected.
     */
    private CommandPacket StartProcessWithFiles(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length < 2) {
            throw new IllegalArgumentException("StartProcessWithFiles Error: parameters.length < 2");
        }

        ProcessWithFilesType processType = (ProcessWithFilesType)parameters[0];
        int settingsCount = (int)parameters[1];

        if (parameters.length != settingsCount + 2) {
            throw new IllegalArgumentException("StartProcessWithFiles Error: invalid settings count");
        }

        int[] settings = new int[settingsCount];
        for (int i = 0; i < settingsCount; i++) {
            settings[i] = (int)parameters[i + 2];
        }

        __DrivesMediator.StartProcessWithFiles(processType, settings);

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * Suspend and resume are plain pass-throughs to the mediator and always answer with an empty
     * packet.
     */
    private CommandPacket SuspendProcessWithFiles(final CommandPacket command) {
        __DrivesMediator.SuspendFileProcesses();

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    private CommandPacket ResumeProcessWithFiles(final CommandPacket command) {
        __DrivesMediator.ResumeFileProcesses();

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    private CommandPacket StopProcessWithFiles(final CommandPacket command) {
        __DrivesMediator.StopProcessWithFiles();

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * Decodes consecutive groups, each laid out as a count c, one leading long, then c pairs of
     * longs, for 2c + 2 items per group. Each group becomes a Long array of length 2c + 1.
     * Example: [1, A, s, n, 2, B, s1, n1, s2, n2] gives [A, s, n] and [B, s1, n1, s2, n2]. Without
     * parameters the mediator is not called; a first count of zero or less sends an empty list.
     */
    private CommandPacket SendFileRangesToProcess(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            int currentFileRangesCount = (int)parameters[0];
            boolean allRangesAdded = currentFileRangesCount <= 0;
            int currentRangeFirstItem = 2;

            ArrayList<Long[]> filesToProcess = new ArrayList<>();
            while(!allRangesAdded) {
                Long[] fileRanges = new Long[(currentFileRangesCount * 2) + 1];
                // For the group starting at index g, parameters[g] is the count and parameters[g +
                // 1] the leading long, which is why these reads use currentRangeFirstItem - 1 and
                // currentRangeFirstItem - 2.
                fileRanges[0] = (long)parameters[currentRangeFirstItem - 1];
                for (int i = 1; i < currentFileRangesCount * 2; i += 2) {
                    fileRanges[i] = (long)parameters[currentRangeFirstItem + i - 1];
                    fileRanges[i + 1] = (long)parameters[currentRangeFirstItem + i];
                }

                filesToProcess.add(fileRanges);

                // Moves to the next group's first pair: the group's 2c pair items plus the next
                // group's count and leading long. In the example above, 2 becomes 6 after the
                // first group.
                currentRangeFirstItem += (currentFileRangesCount * 2) + 2;
                // Stops as soon as no item lies beyond the next pair start, so a trailing count
                // without data ends decoding instead of starting a new group.
                if (parameters.length > currentRangeFirstItem) {
                    currentFileRangesCount = (int)parameters[currentRangeFirstItem - 2];
                }
                else {
                    allRangesAdded = true;
                }
            }

            __DrivesMediator.SendFileRangesToProcess(filesToProcess);
        }

        CommandPacket response = new CommandPacket(command, new Object[] { });
        return response;
    }

    /**
     * Flattens processed files for the client. Two header values come first: the number of results
     * of the first file and the number of files. Then, per file, its start sector, size and error
     * flag, followed by each result as two values. The client can only step through this if every
     * file has as many results as the first. An empty list yields an empty array.
     */
    private Object[] GetConvertedProcessedFilesList(ArrayList<ProcessedFile> resultFiles) {
        ArrayList<Object> result = new ArrayList<>();
        if (resultFiles.size() > 0) {
            result.add(resultFiles.get(0).GetResults().size());
            result.add(resultFiles.size());

            resultFiles.forEach(currentFile -> {
                result.add(currentFile.GetStartSector());
                result.add(currentFile.GetSize());
                result.add(currentFile.GetWasError());

                currentFile.GetResults().forEach(currentFileResult -> {
                    result.add(currentFileResult.GetFirst());
                    result.add(currentFileResult.GetSecond());
                });
            });
        }

        return result.toArray();
    }

    /**
     * The flattened array from GetConvertedProcessedFilesList becomes the parameter list itself.
     */
    private CommandPacket FlushFilesProcess(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushFilesProcess Error: parameters.length != 0");
        }

        ArrayList<ProcessedFile> resultFiles = __DrivesMediator.FlushFilesProcess();

        Object[] result = GetConvertedProcessedFilesList(resultFiles);

        CommandPacket response = new CommandPacket(command, result);
        return response;
    }

    /**
     * Requires exactly thirteen parameters, in the order of the reads below. At least one of
     * linear hashing and segment hashing must be requested, or the start is rejected.
     */
    private CommandPacket StartCalculateHash(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 13) {
            throw new IllegalArgumentException("StartCalculateHash Error: parameters.length != 13");
        }

        long startSector = (long) parameters[0];
        long endSector = (long) parameters[1];
        HashType hashType = (HashType) parameters[2];
        int secondHashType = (int) parameters[3];
        String pattern = (String) parameters[4];
        short maxPowerCyclesIfTimeout = (short) parameters[5];
        long maxConsecutiveErrorsCount = (long) parameters[6];
        int readyTimeoutAfterPowerCycle = (int) parameters[7];
        boolean stopOnFirstError = (boolean) parameters[8];
        boolean calculateLinearHash = (boolean) parameters[9];
        boolean calculateBySegments = (boolean) parameters[10];
        long segmentSizeInBytes = (long) parameters[11];
        boolean calculateByRanges = (boolean) parameters[12];

        if (!calculateBySegments && !calculateLinearHash){
            throw new IllegalArgumentException("StartCalculateHash Error: !calculateBySegments && !calculateLinearHash");
        }

        // A second type of -1 means one hash only; any other value is an ordinal into
        // HashType.values(). Choosing the same type twice leaves one entry in the EnumSet.
        EnumSet<HashType> hashTypes = EnumSet.of(hashType);
        if (secondHashType != -1) {
            hashTypes.add(HashType.values()[secondHashType]);
        }

        // The fourth argument is null for a client-started calculation; the flags and limits go
        // through as received.
        CalculateHashContext context = new CalculateHashContext(
                startSector, endSector, hashTypes, null, pattern,
                maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount,
                readyTimeoutAfterPowerCycle, stopOnFirstError,
                calculateLinearHash, calculateBySegments, segmentSizeInBytes, calculateByRanges
        );

        __DrivesMediator.StartCalculateHash(context);

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    /**
     * Parameters are the start offset, whether to search onward, and the byte values to find; the
     * mediator runs the search and FLUSH_HF_STATE reports it.
     */
    private CommandPacket StartHexFinder(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 3) {
            throw new IllegalArgumentException("StartHexFinder Error: parameters.length != 3");
        }

        long startOffset = (long) parameters[0];
        boolean isNext = (boolean) parameters[1];
        byte[] values = (byte[]) parameters[2];

        __DrivesMediator.StartHexFinder(startOffset, isNext, values);

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    private CommandPacket FlushHexFinderState(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushHexFinderState Error: parameters.length != 0");
        }

        // The mediator's state array becomes the parameter list directly.
        Object[] state = __DrivesMediator.FlushHexFinderState();

        CommandPacket response = new CommandPacket(command, state);
        return response;
    }

    private CommandPacket StopHexFinder(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopHexFinder Error: parameters.length != 0");
        }

        // Stop carries no parameters and the answer is empty.
        __DrivesMediator.StopHexFinder();

        CommandPacket response = new CommandPacket(command , new Object[]{ });
        return response;
    }

    /**
     * Takes the first line of the iSCSI initiator-name file and cuts off as many characters as the
     * "InitiatorName=" prefix has, without checking that the prefix is present. Only IOException
     * is swallowed, which leaves the name empty; other failures come back as exception packets.
     */
    private CommandPacket GetISCSIInitiatorIQN(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("GetISCSIInitiatorIQN Error: parameters.length != 0");
        }

        String initiatorName = "";
        String iscsiInitiatorIQNLine = "InitiatorName=";
        try {
            initiatorName = Files
                    .readAllLines(Paths.get("/etc/iscsi/initiatorname.iscsi"))
                    .get(0)
                    .substring(iscsiInitiatorIQNLine.length());
        } catch (IOException ignored) {
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ initiatorName });
        return response;
    }

    /**
     * On success the single parameter is the String array of targets. On ISCSIConnetionException
     * it is the error's ordinal as an Integer, so the client tells the two outcomes apart by the
     * parameter's type.
     */
    private CommandPacket ISCSISearchTargets(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 3) {
            throw new IllegalArgumentException("ISCSISearchTargets Error: parameters.length != 3");
        }

        String IPPort = (String) parameters[0];
        String discoveryName = (String) parameters[1];
        String discoveryPassword = (String) parameters[2];

        CommandPacket response;

        try {
            // Discovery only needs the portal and discovery credentials, so the IQN and login
            // fields are passed as empty strings.
            String[] targets = UnitCore.Instance().ISCSISearchTargets(
                    new IScsiConnection(IPPort, "", discoveryName, discoveryPassword, "", "")
            );

            response = new CommandPacket(command, new Object[]{ targets });
        }
        catch (ISCSIConnetionException exception) {
            response = new CommandPacket(command, new Object[]{ exception.getError().ordinal() });
        }

        return response;
    }

    /**
     * Uses the full connection record: portal, IQN, discovery and login credentials. Target sizes
     * come back as a long array, or an Integer error ordinal on connection failure.
     */
    private CommandPacket ISCSIConnectToTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 6) {
            throw new IllegalArgumentException("ISCSIConnectToTarget Error: parameters.length != 6");
        }

        String IPPort = (String) parameters[0];
        String iqn = (String) parameters[1];
        String discoveryUserName = (String) parameters[2];
        String discoveryPassword = (String) parameters[3];
        String loginUserName = (String) parameters[4];
        String loginPassword = (String) parameters[5];

        CommandPacket response;

        try {
            long[] targetsSizes = UnitCore.Instance().ISCSIConnectToTarget(
                    new IScsiConnection(
                            IPPort, iqn,
                            discoveryUserName, discoveryPassword,
                            loginUserName, loginPassword
                    )
            );

            response = new CommandPacket(command, new Object[]{ targetsSizes });
        }
        catch (ISCSIConnetionException exception) {
            response = new CommandPacket(command, new Object[]{ exception.getError().ordinal() });
        }

        return response;
    }

    /**
     * Maps the LUN for the source or target side. The answer is the new channel's byte index, -1
     * when UnitCore returns no channel, or an Integer error ordinal when the connection fails.
     */
    private CommandPacket ISCSIMapLun(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 8) {
            throw new IllegalArgumentException("ISCSIMapLun Error: parameters.length != 8");
        }

        String IPPort = (String) parameters[0];
        String iqn = (String) parameters[1];
        String discoveryUserName = (String) parameters[2];
        String discoveryPassword = (String) parameters[3];
        String loginUserName = (String) parameters[4];
        String loginPassword = (String) parameters[5];
        int lun = (int)parameters[6];
        boolean isSource = (boolean) parameters[7];

        byte index;
        CommandPacket response;

        try {
            IScsiChannel channel = UnitCore.Instance().ISCSIMapLun(
                    new IScsiConnection(
                            IPPort, iqn,
                            discoveryUserName, discoveryPassword,
                            loginUserName, loginPassword
                    ), lun, isSource
            );

            index = channel != null ? channel.Index() : (byte)-1;
            response = new CommandPacket(command, new Object[]{ index });
        }
        catch (ISCSIConnetionException exception) {
            response = new CommandPacket(command, new Object[]{ exception.getError().ordinal() });
        }

        return response;
    }

    /**
     * Identified by portal, IQN and LUN only. It answers like ISCSIMapLun: the channel index of
     * the unmapped LUN, -1 for no channel, or an error ordinal.
     */
    private CommandPacket ISCSIUnmapLun(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 3) {
            throw new IllegalArgumentException("ISCSIUnmapLun Error: parameters.length != 3");
        }

        String IPPort = (String) parameters[0];
        String iqn = (String) parameters[1];
        int lun = (int)parameters[2];

        byte index;
        CommandPacket response;

        try {
            IScsiChannel channel = UnitCore.Instance().ISCSIUnmapLun(
                    IPPort, iqn, lun
            );

            index = channel != null ? channel.Index() : (byte)-1;
            response = new CommandPacket(command, new Object[]{ index });
        }
        catch (ISCSIConnetionException exception) {
            response = new CommandPacket(command, new Object[]{ exception.getError().ordinal() });
        }

        return response;
    }

    /**
     * Builds one Block per pair; the loop runs length / 2 times, so a trailing odd element is
     * ignored. For example [100, 8, 200, 16] becomes the blocks (100, 8) and (200, 16). No packet
     * is returned, so the client receives no answer to SBOS.
     */
    private void SendBlockOfSegments(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 2) {
            throw new IllegalArgumentException("SendBlockOfSegments Error: parameters.length != 2");
        }

        // Сегменты перед отправкой преобразовываются в long[]
        // 1 элемент - LBA, 2 элемент - количество секторов, 3 элемент - следующий сегмент и т.д.
        long[] ranges = (long[]) parameters[0];
        boolean isFinalBlock = (boolean) parameters[1];

        Queue<Block> segmentRanges = new LinkedList<>();
        int counter = 0;
        for (int i = 0; i < ranges.length / 2; i++) {
            long startLba = ranges[0 + counter];
            long segmentSize = ranges[1 + counter];

            segmentRanges.add(new Block(startLba, segmentSize));
            counter += 2;
        }

        __DrivesMediator.SendBlockOfSegments(segmentRanges, isFinalBlock);
    }

    /**
     * Pass-through to the mediator; answers with an empty packet.
     */
    private CommandPacket StopWorkerWithoutRemove(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopWorkerWithoutRemove Error: parameters.length != 0");
        }

        __DrivesMediator.StopWorkerWithoutRemove();

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    /**
     * Copies the checksum strings into an array in the collection's iteration order and returns
     * that array as one parameter.
     */
    private CommandPacket GetCalculateHashChecksum(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopCalculateHash Error: parameters.length != 0");
        }

        ChecksumCollection map = __DrivesMediator.GetCalculateHashChecksum();

        String[] resultArray = new String[map.Checksums().size()];

        int i = 0;
        for (String c : map.Checksums()) {
            resultArray[i] = c;
            i++;
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ resultArray });
        return response;
    }

    /**
     * The result array is wrapped as a single parameter here, while the segmented flush spreads
     * its array as the parameter list.
     */
    private CommandPacket FlushCalculateHashResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushCalculateHashResults Error: parameters.length != 0");
        }

        Object[] result = __DrivesMediator.FlushCalculateHashResults();

        CommandPacket response = new CommandPacket(command , new Object[]{ result });
        return response;
    }

    /**
     * Starts the write worker; PBIWQ then feeds it blocks, FLUSH_WW_RES reports results and
     * STOP_WW ends it.
     */
    private CommandPacket StartWriteWorker(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StartWriteWorker Error: parameters.length != 0");
        }

        __DrivesMediator.StartWriteWorker();

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    /**
     * The one boolean turns port interrupts on or off through the mediator.
     */
    private CommandPacket SwitchPortInterrupts(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("SwitchInterrupts Error: parameters.length != 1");
        }

        boolean state = (boolean)parameters[0];
        __DrivesMediator.SwitchPortInterrupts(state);

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    /**
     * Encodes three bytes per channel: a controller id, a channel id and 1 or 0 for attached. AHCI
     * channels report controller 0 and their GPIO index; other channels report their controller's
     * position in GetControllers and their mapped index. Two channels give six values, ordered as
     * the map iterates.
     */
    private CommandPacket CheckDeviceAttachedForAll(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("CheckDeviceAttachedForAll error: parameters.length != 0");
        }

        Map<ATAChannel, Boolean> map = __DrivesMediator.CheckDeviceAttachedForAll();
        Byte[] resultParameters = new Byte[map.size() * 3];

        int i = 0;
        List<ATAController> controllers = Arrays.asList(__DrivesMediator.GetControllers());

        for (ATAChannel channel : map.keySet())
        {
            if(channel instanceof AHCIChannel) {
                resultParameters[i] = 0;
                resultParameters[i + 1] = (byte)channel.GPIOIndex();
            }
            else {
                resultParameters[i] = (byte)controllers.indexOf(channel.Controller());
                resultParameters[i + 1] = channel.GetMappedIndex();
            }
            resultParameters[i + 2] = (byte)(map.get(channel) ? 1 : 0);
            i += 3;
        }

        // A Byte[] is an Object[], so each byte becomes its own parameter rather than one array
        // parameter.
        CommandPacket response = new CommandPacket(command, resultParameters);
        return response;
    }

    /**
     * Parameters are the data, the start LBA and the sector count; the mediator queues them for
     * the write worker started by START_WW.
     */
    private CommandPacket PutBlockInWritingQueue(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 3) {
            throw new IllegalArgumentException("StartWriteWorker Error: parameters.length != 3");
        }

        byte[] byteData = (byte[]) parameters[0];
        long LBA = (long) parameters[1];
        int LBCount = (int) parameters[2];

        __DrivesMediator.PutBlockInWritingQueue(LBA, LBCount, byteData);

        CommandPacket response = new CommandPacket(command, new Object[]{ });
        return response;
    }

    /**
     * Results collected by the write worker are returned as one array parameter.
     */
    private CommandPacket FlushWritingResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushWritingResults Error: parameters.length != 0");
        }

        DiskResultWithData[] res = __DrivesMediator.FlushWritingResults();
        CommandPacket response = new CommandPacket(command, new Object[]{ res });
        return response;
    }

    /**
     * Ends the write worker; the answer is empty.
     */
    private CommandPacket StopWriteWorker(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopWriteWorker Error: parameters.length != 0");
        }

        __DrivesMediator.StopWriteWorker();
        CommandPacket response = new CommandPacket(command, new Object[]{});
        return response;
    }

    /**
     * Needs exactly four parameters: start sector, sector count, sector size and pattern text. The
     * long result from the mediator is returned as it is.
     */
    private CommandPacket CompareBlockWithPattern(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();
        if (parameters.length != 4) {
            throw new IllegalArgumentException("parameters.length != 4");
        }

        long startSector = (long) parameters[0];
        long lbCount = (long) parameters[1];
        int sectorSize = (int) parameters[2];
        String pattern = (String) parameters[3];

        long compareResult = __DrivesMediator.CompareBlockWithPattern(startSector, lbCount, sectorSize, pattern);

        CommandPacket response = new CommandPacket(command, new Object[]{ compareResult });
        return response;
    }

    /**
     * The one boolean is passed straight to the mediator, and the returned array becomes the
     * parameter list.
     */
    private CommandPacket FlushSegmentedCalculateHashResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 1) {
            throw new IllegalArgumentException("FlushSegmentedCalculateHashResults Error: parameters.length != 1");
        }

        Object[] result = __DrivesMediator.FlushSegmentedCalculateHashResults(
                (boolean)parameters[0]
        );

        return new CommandPacket(command , result);
    }

    /**
     * No packet is returned, so STOP_CALC_HASH_SEG gets no answer.
     */
    private void StopSegmentedCalculateHash(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 0");
        }

        __DrivesMediator.StopSegmentedCalculateHash();
    }

    /**
     * Six parameters, one hash type. It uses an empty pattern and the nine-argument context whose
     * last argument is true.
     */
    private CommandPacket StartSegmentedHashVerification(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 6) {
            throw new IllegalArgumentException("StartCalculateHash Error: parameters.length != 6");
        }

        long startSector = (long) parameters[0];
        long endSector = (long) parameters[1];
        HashType hashType = (HashType) parameters[2];
        short maxPowerCyclesIfTimeout = (short) parameters[3];
        long maxConsecutiveErrorsCount = (long) parameters[4];
        int readyTimeoutAfterPowerCycle = (int) parameters[5];

        EnumSet<HashType> hashTypes = EnumSet.of(hashType);

        CalculateHashContext context = new CalculateHashContext(startSector, endSector, hashTypes, null, "",
                maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, true);

        __DrivesMediator.StartSegmentedHashVerification(context);

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Parameters are two longs, forwarded in order to the mediator as the segment to verify.
     */
    private CommandPacket AddSegmentToVerify(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 2) {
            throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 2");
        }

        __DrivesMediator.AddSegmentToVerify(
                (long)parameters[0],
                (long)parameters[1]
        );

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * The verifying worker's current checksum is returned as one string.
     */
    private CommandPacket GetVerifyingSegmentChecksum(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 0");
        }

        String checksum = __DrivesMediator.GetVerifyingSegmentChecksum();
        return new CommandPacket(command, new Object[]{ checksum });
    }

    /**
     * Executes whatever command was passed to it
     * @param command Command to execute
     */
    protected CommandPacket Route(final CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }
        if (command.CommandName().isEmpty()) {
            throw new IllegalArgumentException("command.CommandName().isEmpty()");
        }

        // A non-null CommandPacket from OtherRouter is returned as is. Any other non-null result
        // means it was handled with no answer, so null is returned; the exact getClass check sends
        // subclasses of CommandPacket down that path too. Only a null result falls through to the
        // switch.
        Object otherResult = null;
        if (OtherRouter != null) {
            otherResult = OtherRouter.Route(command);
            if (otherResult != null) {
                if (otherResult.getClass().equals(CommandPacket.class)) {
                    return (CommandPacket) otherResult;
                }
                return null;
            }
        }

        CommandPacket response = null;

        try {
            // Если текущая команда не является GPIO-командой, то должен быть
            // выбран соответствующий физический контроллер перед отправкой самой
            // команды.

            if (!IsGPIOCommand(command.CommandName()))
                __DrivesMediator.SelectDevice(command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex());

            // SBOS, STOP_CALC_HASH_SEG, AO, CAO, RSC, SSHN, SSL and SDF leave response null, so
            // both receive paths send nothing back for them.
            switch (command.CommandName()) {
                case "GW":
                    response = GPIOBulkWrite(command);
                    break;
                case "GR":
                    response = GPIOBulkRead(command);
                    break;
                case "GBO":
                    response = GPIOBeginOperation(command);
                    break;
                case "GEO":
                    response = GPIOEndOperation(command);
                    break;
                case "GUS":
                    response = GPIOGetLastUnitState(command);
                    break;
                case "SCD":
                    response = SetClientDate(command);
                    break;
                case "MS_FR":
                    response = MediaScanFlushResults(command);
                    break;
                case "F_FE_R":
                    response = FlushFillEraserResults(command);
                    break;
                case "F_COMP_R":
                    response = FlushComparingResults(command);
                    break;
                case "F_CALC_HASH_RES":
                    response = FlushCalculateHashResults(command);
                    break;
                case "F_CALC_HASH_SEG":
                    response = FlushSegmentedCalculateHashResults(command);
                    break;
                case "SBOS":
                    SendBlockOfSegments(command);
                    break;
                case "STOP_CALC_HASH_SEG":
                    StopSegmentedCalculateHash(command);
                    break;
                case "START_VER_SEG_HASH":
                    response = StartSegmentedHashVerification(command);
                    break;
                case "ADD_SEG_TO_VER":
                    response = AddSegmentToVerify(command);
                    break;
                case "GET_VER_SEG_CHECKSUM":
                    response = GetVerifyingSegmentChecksum(command);
                    break;
                case "GET_CALC_HASH_CHECKSUM":
                    response = GetCalculateHashChecksum(command);
                    break;
                case "START_WW":
                    response = StartWriteWorker(command);
                    break;
                case "PBIWQ":
                    response = PutBlockInWritingQueue(command);
                    break;
                case "FLUSH_WW_RES":
                    response = FlushWritingResults(command);
                    break;
                case "STOP_WW":
                    response = StopWriteWorker(command);
                    break;
                case "GLSFHV":
                    response = GetLastSectorForHexViewer(command);
                    break;
                case "F_SF_R":
                    response = FlushSignatureFinderResults(command);
                    break;
                case "CBWP":
                    response = CompareBlockWithPattern(command);
                    break;
                case "AO":
                    AbortOperation(command);
                    break;
                case "CAO":
                    CancelAbortOperation(command);
                    break;
                case "RB":
                    response = ReadByte(command);
                    break;
                case "RW":
                    response = ReadWord(command);
                    break;
                // WW, WB, R and HR call void helpers, so the empty answer is built here.
                case "WW":
                    WriteWord(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "WB":
                    WriteByte(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "R":
                    Reset(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "HR":
                    HardReset(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "RS":
                    response = ReadStatus(command);
                    break;
                case "RSI":
                    response = ReadStatusImmediate(command);
                    break;
                case "GSFM":
                    response = GetStatusForMonitor(command);
                    break;
                case "ID":
                    response = IdentifyDevice(command);
                    break;
                case "SELIFOS":
                    response = SelectFileOnSource(command);
                    break;
                case "IC":
                    response = InitChannel(command);
                    break;
                case "CFOTC":
                    response = CheckFileOnTarget(command);
                    break;
                case "GFSE":
                    response = GetFreeSpaceExFat(command);
                    break;
                case "WTRNF":
                    response = WriteToReportNearFile(command);
                    break;
                case "CEFE":
                    response = CheckExfatFileExists(command);
                    break;
                case "PFDEF":
                    response = ProgressFormatDriveExFat(command);
                    break;
                case "AFDEF":
                    response = AbortFormatDriveExFat(command);
                    break;
                case "FDEF":
                    response = FormatDriveExFat(command);
                    break;
                case "FDEFD":
                    response = FormatDriveExFatDebug(command);
                    break;
                case "COPFOT":
                    response = CreateOrPreallocateFileOnTarget(command);
                    break;
                case "CEWFOT":
                    response = CreateEWFOnTarget(command);
                    break;
                case "OEFOT":
                    response = OpenExistingFileOnTarget(command);
                    break;
                case "OEEFOT":
                    response = OpenExistingEWFFileOnTarget(command);
                    break;
                case "LFOT":
                    response = ListFilesOnTarget(command);
                    break;
                case "UVV":
                    response = UnlockVeracryptVolume(command);
                    break;
                case "CUVV":
                    response = CancelUnlockVeracryptVolume(command);
                    break;
                case "IEWFIC":
                    response = IsEWFOnTargetCorrupted(command);
                    break;
                case "GEWFIS":
                    response = GetEWFOnTargetChunksOffsets(command);
                    break;
                case "REWFI":
                    response = RepairCorruptedEWFOnTarget(command);
                    break;
                case "CEWI":
                    response = CloseEWFOnTarget(command);
                    break;
                case "GEWFM":
                    response = GetEWFMetadata(command);
                    break;
                case "L01CF":
                    response = L01CreateFile(command);
                    break;
                case "L01CDE":
                    response = L01CheckDirectoryExists(command);
                    break;
                case "L01CD":
                    response = L01CreateDirectory(command);
                    break;
                case "L01GFS":
                    response = L01GetFileSize(command);
                    break;
                case "L01RF":
                    response = L01RemoveFile(command);
                    break;
                case "L01WF":
                    response = L01WriteFile(command);
                    break;
                case "L01SHF":
                    response = L01SetHashesToFile(command);
                    break;
                case "SCM":
                    response = SetChannelMode(command);
                    break;
                case "RSD":
                    response = ReadSectorDirect(command);
                    break;
                case "WSD":
                    response = WriteSectorDirect(command);
                    break;
                case "PAC":
                    response = ProcessAtaCommand(command);
                    break;
                case "PAC48":
                    response = ProcessAtaCommand48(command);
                    break;
                case "PACWUTS":
                    response = ProcessAtaCommandWithUnknownTransferSize(command);
                    break;
                case "SEWP":
                    response = EraseWithPattern(command);
                    break;
                case "2":
                    response = ReadSectorsTimeout(command);
                    break;
                case "SVC":
                    response = VerifySectors(command);
                    break;
                case "9":
                    response = WriteSectors(command);
                    break;
                case "JSB":
                    response = JustSendBytes(command);
                    break;
                // The serial-port getters and the open and close calls are handled inline; each
                // wraps the mediator's value, or nothing, in a new packet.
                case "CC":
                    __SerialPortMediator.Close();
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "CGBR":
                    int baudRate = __SerialPortMediator.BaudRate();
                    response = new CommandPacket(command, new Object[]{ baudRate });
                    break;
                case "CGRBT":
                    int threshold = __SerialPortMediator.ReceiveThreshold();
                    response = new CommandPacket(command, new Object[]{ threshold });
                    break;
                case "CGPN":
                    String portName = __SerialPortMediator.PortName();
                    response = new CommandPacket(command, new Object[]{ portName });
                    break;
                case "CIO":
                    boolean isOpen = __SerialPortMediator.IsOpen();
                    response = new CommandPacket(command, new Object[]{ isOpen });
                    break;
                case "CO":
                    __SerialPortMediator.Open();
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "CSBR":
                    response = ComSetBaudRate(command);
                    break;
                case "CSPN":
                    ComSetPortName(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "CSRBT":
                    ComSetReceiveThreshold(command);
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "CR":
                    response = ComRead(command);
                    break;
                case "CW":
                    response = ComWrite(command);
                    break;
                case "CRB":
                    response = ComReadBytes(command);
                    break;
                case "CWB":
                    response = ComWriteBytes(command);
                    break;
                case "IDC":
                    response = InitializeDrivesConfiguration(command);
                    break;
                case "LGLR":
                    response = GetLastRecordsOfLog(command);
                    break;
                case "MS_START":
                    response = MediaScanStart(command);
                    break;
                case "MS_END":
                    response = MediaScanEnd(command);
                    break;
                case "START_FE":
                    response = StartFillEraser(command);
                    break;
                case "START_FNVM":
                    response = StartFormatNVM(command);
                    break;
                case "STOP_FE":
                    response = StopFillEraser(command);
                    break;
                case "STOP_FNVM":
                    response = StopFormatNVM(command);
                    break;
                case "START_SNVM":
                    response = StartSanitizeNVM(command);
                    break;
                case "GNVMSL":
                    response = GetNVMESanitizeLog(command);
                    break;
                case "GNVMSR":
                    response = GetNVMEStatusRegisters(command);
                    break;
                case "GNVMTF":
                    response = GetNVMETemperatureTreshold(command);
                    break;
                case "START_COMP":
                    response = StartComparing(command);
                    break;
                case "STOP_COMP":
                    response = StopComparing(command);
                    break;
                case "START_CALC_HASH":
                    response = StartCalculateHash(command);
                    break;
                case "SW_WR":
                    response = StopWorkerWithoutRemove(command);
                    break;
                case "START_HF":
                    response = StartHexFinder(command);
                    break;
                case "FLUSH_HF_STATE":
                    response = FlushHexFinderState(command);
                    break;
                case "STOP_HF":
                    response = StopHexFinder(command);
                    break;
                case "ISCSIGII":
                    response = GetISCSIInitiatorIQN(command);
                    break;
                case "ISCSIST":
                    response = ISCSISearchTargets(command);
                    break;
                case "ISCSICTT":
                    response = ISCSIConnectToTarget(command);
                    break;
                case "ISCSIML":
                    response = ISCSIMapLun(command);
                    break;
                case "ISCSIUL":
                    response = ISCSIUnmapLun(command);
                    break;
                case "SWITCH_COMPRESSION":
                    response = SwitchCompression(command);
                    break;
                case "RSC":
                    RunShCommands(command);
                    break;
                case "GCU":
                    response = GetConnectedUser(command);
                    break;
                case "GSI":
                    response = GetServerInformation(command);
                    break;
                case "GSICI":
                    response = GetStaticIpCardInfo(command);
                    break;
                case "SSHN":
                    SetServerHostname(command);
                    break;
                case "RSS":
                    response = ResetServerSockets(command);
                    break;
                case "C_FE_B":
                    ClearFillOrEraseBuffer();
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "FACB":
                    FreeAllCopyBuffers();
                    response = new CommandPacket(command, new Object[]{});
                    break;
                case "RNMA":
                    response = ReadNativeMaxAddress(command);
                    break;
                case "RAMA":
                    response = ReadAccesibleMaxAddress(command);
                    break;
                case "RSMART":
                    response = ReadSmart(command);
                    break;
                case "SSTATUS":
                    response = GetSmartStatus(command);
                    break;
                case "TRIM":
                    response = Trim(command);
                    break;
                case "SMA":
                    response = SetMaxAddress(command);
                    break;
                case "RVERIFY":
                    response = ReadVerify(command);
                    break;
                case "RSMC":
                    response = ReadSectorsForMediaCheck(command);
                    break;
                case "RVMC":
                    response = ReadVerifyForMediaCheck(command);
                    break;
                case "CRP":
                    response = ChangeRootPassword(command);
                    break;
                case "IDA":
                    response = IsDeviceAttached(command);
                    break;
                case "SCSISU":
                    response = SCSIStartStopUnit(command);
                    break;
                case "WAITRDY":
                    response = WaitReady(command);
                    break;
                case "MB":
                    response = MakeBad(command);
                    break;
                case "SPI":
                    response = SwitchPortInterrupts(command);
                    break;
                case "CDAFA":
                    response = CheckDeviceAttachedForAll(command);
                    break;
                case "START_FILE_PROCESS":
                    response = StartProcessWithFiles(command);
                    break;
                case "STOP_FILE_PROCESS":
                    response = StopProcessWithFiles(command);
                    break;
                case "SUSPEND_FILE_PROCESS":
                    response = SuspendProcessWithFiles(command);
                    break;
                case "RESUME_FILE_PROCESS":
                    response = ResumeProcessWithFiles(command);
                    break;
                case "SEND_FILE_RANGES_FILE_PROCESS":
                    response = SendFileRangesToProcess(command);
                    break;
                case "F_FILE_PROCESS":
                    response = FlushFilesProcess(command);
                    break;
                case "SB":
                    response = ShowBuffers(command);
                    break;
                case "GPT":
                    response = GetPortCalibration(command);
                    break;
                case "GSDI":
                    response = GetSystemDiagnosticInformation(command);
                    break;
                // The four fake-bad commands that change state answer with the request packet
                // itself, so the client gets its own parameters echoed back.
                case "MFBAD":
                    response = MakeFakeBads(command);
                    break;
                case "AFBAD":
                    response = ActivateFakeBads(command);
                    break;
                case "DFBAD":
                    response = DeactivateFakeBads(command);
                    break;
                case "CFBAD":
                    response = ClearFakeBads(command);
                    break;
                case "STATFBAD":
                    response = GetStatusFakeBads(command);
                    break;
                case "SSL":
                    SwitchServerLogging(command);
                    break;
                case "SGCCS":
                    response = GetChecksumCalculationState(command);
                    break;
                case "CCSTHR":
                    response = CheckSumCalculationStateToHashResult(command);
                    break;
                case "FIHS":
                    response = GetImagingSegmentedCalculationState(command);
                    break;
                case "CSL":
                    response = CheckServerLogging(command);
                    break;
                case "IFL":
                    response = ImagingFlushLogs(command);
                    break;
                case "IFE":
                    response = ImagingFlushEntropy(command);
                    break;
                case "IFA":
                    response = ImagingFlushArtifacts(command);
                    break;
                case "ISA":
                    response = ImagingStopArtifacts(command);
                    break;
                case "ISS":
                    response = ImagingStopSignatures(command);
                    break;
                case "VRE":
                    response = ValidateRegularExpressions(command);
                    break;
                case "SI":
                    response = StartImaging(command);
                    break;
                case "MJ":
                    response = ImagingManualJump(command);
                    break;
                case "IP":
                    response = ImagingPrepare(command);
                    break;
                case "IPAUSE":
                    response = ImagingPause(command);
                    break;
                case "ASS":
                    response = ImagingApplySettingsOnServer(command);
                    break;
                case "IGSS":
                    response = ImagingGetSpeedStats(command);
                    break;
                case "IBS":
                    response = ImagingBeginStop(command);
                    break;
                case "MCD":
                    response = MapClientDevice(command);
                    break;
                case "UMCD":
                    response = UnmapClientDevice(command);
                    break;
                case "AFS":
                    response = StartArtifactsFinder(command);
                    break;
                case "AFFA":
                    response = FlushArtifacts(command);
                    break;
                case "AFFR":
                    response = FlushArtifactsFinderResults(command);
                    break;
                case "SW":
                    response = StopWorker(command);
                    break;
                case "SDF":
                    SetDeviceFamily(command);
                    break;
                case "GSTH":
                    response = GetSmartTableHolder(command);
                    break;
                case "GNST":
                    response = GetNvmeSmartTable(command);
                    break;
                case "GSAN":
                    response = GetSmartAttributeName(command);
                    break;
                case "GSTMP":
                    response = GetSmartTemperatureHistory(command);
                    break;
                case "GMAOEC":
                    response = MacAddressOfEthernetCard(command);
                    break;
                case "S_START":
                    response = StartScript(command);
                    break;
                case "S_GL":
                    response = GetScriptLog(command);
                    break;
                case "LOAD_STRINGS":
                    response = LoadStrings(command);
                    break;
                case "SET_NUMBER_FORMAT":
                    response = SetNumberFormat(command);
                    break;
                case "GVAPI":
                    response = GetVendorAndProductId(command);
                    break;
                case "GVIDNVME":
                    response = GetVendorIdForNvme(command);
                    break;
                case "IROM":
                    response = IsDeviceInReadOnlyMode(command);
                    break;
                case "AGWS":
                    response = AutoCheckerGetWidthAndGen(command);
                    break;
                case "IUWDL":
                    response = IsUsbDeviceLocked(command);
                    break;
                case "IS_DISKSENSE_2":
                    response = IsDiskSense2(command);
                    break;
                case "ICIA":
                    response = IdeControllesIsActive(command);
                    break;
                // Unknown names throw here, and the catch below turns that into an exception
                // packet naming the command.
                default:
                    throw new UnsupportedOperationException("Unsupported command: " + command.CommandName());
            }
        } catch (Exception ex) {
            AtolaLogger.WriteWarning(ex);
            response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{ex.toString()});
        }

        return response;
    }

    /**
     * Returns the mediator's fake-bad status as one parameter.
     */
    private CommandPacket GetStatusFakeBads(CommandPacket command) {
        CheckParameters(command, 0);
        return new CommandPacket(command, new Object[]{ __DrivesMediator.GetStatusFakeBads() });
    }

    /**
     * Sets operation abortion flag on server
     *
     * @param command Command without parameters
     */
    private void AbortOperation(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.AbortOperation();
    }

    /**
     * Clears the flag set by AO; both take no parameters and produce no answer.
     */
    private void CancelAbortOperation(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.CancelAbortOperation();
    }

    /**
     * Waits in 1 ms sleeps while the server holds the GPIO device and the client does not, then
     * marks the client as performing. If the client is already marked, it returns at once. Each
     * GBO needs a matching GEO to release the device.
     */
    private CommandPacket GPIOBeginOperation(final CommandPacket command) {
        CheckParameters(command, 0);

        while (GPIOMediator.Instance().IsServerOperationPerforming() &&
                !GPIOMediator.Instance().IsClientOperationPerforming()) {
            Helper.ThreadSleep(1);
        }

        GPIOMediator.Instance().SetClientOperationPerforming(true);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * Clears the client flag set by GBO, so operations waiting on the server side can continue.
     */
    private CommandPacket GPIOEndOperation(final CommandPacket command) {
        CheckParameters(command, 0);
        GPIOMediator.Instance().SetClientOperationPerforming(false);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * Two values: the main GPIO unit state bytes and the IDE GPIO state, or null when the IDE GPIO
     * listener is not initialized.
     */
    private CommandPacket GPIOGetLastUnitState(final CommandPacket command) {
        CheckParameters(command, 0);

        return new CommandPacket(command, new Object[] {
            MainGpioListener.INSTANCE.GetUnitState().getData(),
            IdeGpioListener.INSTANCE.IsInitialized() ? IdeGpioListener.INSTANCE.GetUnitState().getData() : null,
        });
    }

    /**
     * The flag is negated before it is passed to GetGpioDevice. A positive return is the byte
     * count and reports status 0; a negative return is passed on as the status with a count of 0.
     * For example 512 gives (buffer, 512, 0) and -7 gives (buffer, 0, -7).
     */
    private CommandPacket GPIOBulkRead(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 5) {
            throw new IllegalArgumentException("parameters.length != 5");
        }
        int endPoint = (int)parameters[0];
        byte[] bytes = (byte[])parameters[1];
        int size = (int)parameters[2];
        int timeOut = (int)parameters[3];
        boolean useIdeGpio = (boolean)parameters[4];

        int result = GPIOMediator.Instance().GetGpioDevice(!useIdeGpio).UsbBulkRead(endPoint, bytes, size, timeOut);
        int bytesTransferred = Math.max(result, 0);
        if (result > 0) {
            result = 0;
        }

        // Первым параметром всегда является сам буфер, который был бы заполнен в результате чтения,
        // Второй параметр - это количество прочитанных байтов
        // Третий - результат
        return new CommandPacket(command, new Object[] {
           bytes, bytesTransferred, result
        });
    }

    /**
     * Same layout and return-value split as GPIOBulkRead, without the buffer: a return of 64 gives
     * (64, 0), a negative return gives (0, that value).
     */
    private CommandPacket GPIOBulkWrite(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 5) {
            throw new IllegalArgumentException("parameters.length != 5");
        }
        int endPoint = (int)parameters[0];
        byte[] bytes = (byte[])parameters[1];
        int size = (int)parameters[2];
        int timeOut = (int)parameters[3];
        boolean useIdeGpio = (boolean)parameters[4];

        int result = GPIOMediator.Instance().GetGpioDevice(!useIdeGpio).UsbBulkWrite(endPoint, bytes, size, timeOut);
        int bytesTransferred = Math.max(result, 0);
        if (result > 0) {
            result = 0;
        }

        // Первым параметром всегда является количество записанных байтов
        // Вторым - код операции
        return new CommandPacket(command, new Object[]{ bytesTransferred, result });
    }

    /**
     * The status is read for the location given in the single parameter.
     */
    private CommandPacket GetStatusForMonitor(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus status = __DrivesMediator.GetStatusForMonitor(location);

        return new CommandPacket(command, new Object[]{ status });
    }

    /**
     * Initializes the channel at the given location; the answer is empty.
     */
    private CommandPacket InitChannel(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        __DrivesMediator.InitChannel(location);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * The answer's layout depends on the identify result's type. SCSI gives ten values, NVMe three
     * (status plus raw controller and namespace data), iSCSI eight, and any other device two
     * (status and device info). The client must read the answer according to the kind of device.
     */
    private CommandPacket IdentifyDevice(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        Integer timeout = (Integer)parameters[1];

        ATAIdentifyStatusWithData statusWithData = __DrivesMediator.IdentifyDevice(location, timeout);
        CommandPacket response;

        if (statusWithData instanceof SCSIIdentifyStatusWithData) {
            SCSIDeviceInfo scsiDeviceInfo = ((SCSIIdentifyStatusWithData) statusWithData).SCSIDeviceInformation();

            response = new CommandPacket(command, new Object[]{
                statusWithData.Status(),
                scsiDeviceInfo.Model(),
                scsiDeviceInfo.Serial(),
                scsiDeviceInfo.FirmwareRevision(),
                scsiDeviceInfo.SectorsCount(),
                scsiDeviceInfo.SectorSize(),
                scsiDeviceInfo.PhysicalSectorSize(),
                scsiDeviceInfo.IsLba48Supported(),
                scsiDeviceInfo.IsNvmeToUsbAdapter(),
                scsiDeviceInfo.IsSSD(),
            });
        }
        else if (statusWithData instanceof NvmeIdStatus) {
            NvmeIdStatus id = (NvmeIdStatus)statusWithData;
            NvmeDrive drive = id.getDrive();

            response = new CommandPacket(command, new Object[] {
                id.Status(),
                drive.getControllerData().getDataByteArray(),
                drive.getNamespaceData().getDataByteArray(),
            });
        }
        else if (statusWithData instanceof IScsiIdStatus) {
            IScsiIdStatus id = (IScsiIdStatus)statusWithData;

            response = new CommandPacket(command, new Object[] {
                id.Status(),
                id.getSectorsCount(),
                id.getSectorSize(),
                id.getModel(),
                id.getSerial(),
                id.getIpPort(),
                id.getIQN(),
                id.getLun()
            });
        }
        else {
            response = new CommandPacket(command, new Object[]{
                statusWithData.Status(),
                statusWithData.DeviceInfo()
            });
        }

        return response;
    }

    /**
     * Parameters are the LBA as Long and the timeout as Integer; only the ATAResult comes back.
     */
    private CommandPacket MakeBad(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }

        Long lba = (Long) parameters[0];
        Integer timeout = (Integer) parameters[1];

        ATAResult res = __DrivesMediator.MakeBad(lba, timeout);

        return new CommandPacket(command, new Object[] { res });
    }

    /**
     * Waits for readiness at the given location within the timeout and returns the mediator's
     * result.
     */
    private CommandPacket WaitReady(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }

        ATADeviceLocation location = (ATADeviceLocation) parameters[0];
        Integer timeout = (Integer) parameters[1];

        ATAResult res = __DrivesMediator.WaitReady(location, timeout);

        return new CommandPacket(command, new Object[] { res });
    }

    /**
     * The file name is read again from command.Parameters(), the same array as parameters; the
     * mediator's long result is returned.
     */
    private CommandPacket CheckFileOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        String fileName = (String) command.Parameters()[0];
        long fileSize = __DrivesMediator.CheckFileOnTarget(fileName);

        return new CommandPacket(command, new Object[] { fileSize });
    }

    /**
     * Free space in bytes of the target's exFAT volume, as reported by the mediator.
     */
    private CommandPacket GetFreeSpaceExFat(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("parameters.length != 0");
        }

        long freeSpaceBytes = __DrivesMediator.GetFreeSpaceExFat();
        return new CommandPacket(command , new Object[]{ freeSpaceBytes });
    }

    /**
     * Parameters are data, offset and file path; the answer is the byte count the mediator reports
     * as written.
     */
    private CommandPacket WriteToReportNearFile(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 3) {
            throw new IllegalArgumentException("parameters.length != 3");
        }

        byte[] data = (byte[]) parameters[0];
        long offset = (long) parameters[1];
        String filePath = (String) parameters[2];

        long written = __DrivesMediator.WriteToReportNearFile(data, offset, filePath);
        return new CommandPacket(command , new Object[]{ written });
    }

    /**
     * One file-name parameter; answers with whether the mediator finds that file.
     */
    private CommandPacket CheckExfatFileExists(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        String filename =  (String) parameters[0];
        boolean exists = __DrivesMediator.CheckExfatFileExists(filename);

        return new CommandPacket(command , new Object[]{ exists });
    }

    /**
     * Requests abort of the running exFAT format; progress is polled separately through PFDEF.
     */
    private CommandPacket AbortFormatDriveExFat(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("parameters.length != 0");
        }

        __DrivesMediator.AbortFormatExFat();
        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Returns the mediator's integer progress of the running exFAT format.
     */
    private CommandPacket ProgressFormatDriveExFat(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("parameters.length != 0");
        }

        int progress = __DrivesMediator.ProgressFormatExFat();
        return new CommandPacket(command, new Object[] { progress });
    }

    /**
     * Four parameters are required; the label, sectors per cluster and password go to the
     * mediator, which answers with a boolean.
     */
    private CommandPacket FormatDriveExFat(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 4) {
            throw new IllegalArgumentException("parameters.length != 4");
        }

        String label = (String) parameters[0];
        int sectorsPerCluster = (int) parameters[1];
        long totalDriveSpaceBytes = (long) parameters[2];
        String password = (String) parameters[3];

        boolean result = __DrivesMediator.FormatDriveExFat(label, sectorsPerCluster, password);

        return new CommandPacket(command, new Object[] { result });
    }

    /**
     * Takes no parameters and answers with an empty packet after the mediator's debug format
     * returns.
     */
    private CommandPacket FormatDriveExFatDebug(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("parameters.length != 0");
        }

        __DrivesMediator.FormatDriveExFatDebug();
        return new CommandPacket(command, new Object[] {  });
    }

    /**
     * Parameters must arrive boxed as String, Long, Boolean and Integer, in that order; the
     * mediator's creation result is the single answer value.
     */
    private CommandPacket CreateOrPreallocateFileOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 4) {
            throw new IllegalArgumentException("parameters.length != 4");
        }

        String fileName = (String) command.Parameters()[0];
        Long fileSize = (Long) command.Parameters()[1];
        Boolean preallocate = (Boolean) command.Parameters()[2];
        Integer sectorSize = (Integer) command.Parameters()[3];

        ExFatFileCreationResult result = __DrivesMediator.CreateOrPreallocateFileOnTarget(fileName, fileSize, preallocate, sectorSize);

        return new CommandPacket(command, new Object[] { result });
    }

    /**
     * Twelve parameters in fixed order. Compression level must arrive as a Byte and the chunk size
     * as a long; the model and serial close the list.
     */
    private CommandPacket CreateEWFOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 12) {
            throw new IllegalArgumentException("parameters.length != 12");
        }

        String fileName = (String) parameters[0];
        long fileSize = (long)parameters[1];
        int sectorSize = (int)parameters[2];
        String caseID = (String)parameters[3];
        String examinerName = (String)parameters[4];
        String evidenceNumber = (String)parameters[5];

        byte compressionLevel = (byte)parameters[6];
        String description = (String)parameters[7];
        String notes = (String)parameters[8];

        long chuckSize = (long)parameters[9];
        String model = (String)parameters[10];
        String serial = (String)parameters[11];

        ExFatFileCreationResult result = __DrivesMediator.CreateEWFFileOnTarget(
                fileName,
                fileSize,
                sectorSize,
                caseID,
                examinerName,
                evidenceNumber,
                compressionLevel,
                description,
                notes,
                chuckSize,
                model,
                serial
        );

        return new CommandPacket(command, new Object[] { result });
    }

    private CommandPacket OpenExistingFileOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }

        String fileName = (String) parameters[0];
        Integer sectorSize = (Integer) parameters[1];

        // A plain file is opened with 0 as the estimated segment size; only the EWF variant passes
        // a real estimate.
        ExFatFileNameSizeContainer result = __DrivesMediator.OpenExistingFileOnTarget(fileName, sectorSize, 0);

        return new CommandPacket(command, new Object[] { result.Result(), result.Size() });
    }

    /**
     * Any exception from opening becomes a FileSystemError result with size 0, so the answer is
     * still produced. Header data is read only when the current channel's first device is an
     * EWFExFatFile. Otherwise examiner, evidence number, compression, hashes and segment size keep
     * their empty or zero defaults.
     */
    private CommandPacket OpenExistingEWFFileOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 3) {
            throw new IllegalArgumentException("parameters.length != 3");
        }

        String fileName = (String) parameters[0];
        Integer sectorSize = (Integer) parameters[1];
        long estimatedSegmentSize = (long) parameters[2];

        ExFatFileNameSizeContainer result;
        try {
            result = __DrivesMediator.OpenExistingFileOnTarget(fileName, sectorSize, estimatedSegmentSize);
        }
        catch (Exception ignored) {
            result = new ExFatFileNameSizeContainer(ExFatFilePreviewResult.FileSystemError, 0);
        }

        String examinerName = "";
        String evidenceNumber = "";
        byte compression = 0;
        byte[] md5 = new byte[0];
        byte[] sha1 = new byte[0];
        long segmentSize = 0;

        // read information about this ewf from the file header of the current device
        EWFExFatFile file = null;
        if (__DrivesMediator.CurrentDevice().Channel().Devices()[0] instanceof EWFExFatFile) {
            file = (EWFExFatFile) __DrivesMediator.CurrentDevice().Channel().Devices()[0];
            EWFImageFileDataSource ewfFile = file.GetImageFile();

            examinerName = ewfFile.getMain().getExaminerName();
            evidenceNumber = ewfFile.getMain().getEvidenceNumber();
            compression = ewfFile.getCompressionMode().getValue();
            md5 = ewfFile.getMd5Hash();
            sha1 = ewfFile.getSha1Hash();

            segmentSize = file.SegmentSize();
        }

        // Eight values in fixed order. Strings are sent as UTF-8 bytes, and null hashes become
        // empty arrays so the client never receives null there.
        return new CommandPacket(command, new Object[] {
                result.Result(),
                result.Size(),
                examinerName.getBytes(StandardCharsets.UTF_8),
                evidenceNumber.getBytes(StandardCharsets.UTF_8),
                compression,
                md5 != null ? md5 : new byte[0],
                sha1 != null ? sha1 : new byte[0],
                segmentSize
        });
    }

    /**
     * The answer holds the listing result, free space and the file containers converted to an
     * array.
     */
    private CommandPacket ListFilesOnTarget(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("parameters.length != 0");
        }

        ListFilesOnTargetContainer result = __DrivesMediator.ListFilesOnTarget();
        FileOnTargetContainer[] array = Helper.ConvertToArray(result.Files(), FileOnTargetContainer.class);

        return new CommandPacket(command, new Object[] { result.Result(), result.FreeSpace(), array });
    }

    /**
     * The mode applies to the channel the mediator selected in Route.
     */
    private CommandPacket SetChannelMode(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        ChannelMode mode = (ChannelMode)parameters[0];
        __DrivesMediator.SetChannelMode(mode);

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * Layout: direction, registers, ready timeout, transfer size, plus the data for output. Output
     * needs exactly five parameters and input exactly four; other directions get no length check
     * here. Output and no-data answers carry result and time, input answers add the data; any
     * other direction throws when the answer is built.
     */
    private CommandPacket ProcessAtaCommand(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length == 0) {
            throw new IllegalArgumentException("parameters.length == 0");
        }

        DataDirection direction = (DataDirection)parameters[0];
        byte[] sectorData = null;

        if ((direction.equals(DataDirection.ddOut)) && (parameters.length != 5)) {
            throw new IllegalArgumentException("parameters.length != 5");
        }
        if ((direction.equals(DataDirection.ddIn)) && (parameters.length != 4)) {
            throw new IllegalArgumentException("parameters.length != 4");
        }

        ATARegisters regs = (ATARegisters)parameters[1];
        int rdyTimeout = (int)parameters[2];
        int transferSize = (int)parameters[3];

        if (direction.equals(DataDirection.ddOut)) {
            sectorData = (byte[])parameters[4];
        }

        ATAResultWithData result = __DrivesMediator.ProcessATACommand(regs, sectorData, direction, rdyTimeout, transferSize);

        CommandPacket response;
        if (direction.equals(DataDirection.ddOut) || direction.equals(DataDirection.ddNone)) {
            response = new CommandPacket(command, new Object[]{result.Result(), result.Time()});
        } else if (direction.equals(DataDirection.ddIn)) {
            response = new CommandPacket(command, new Object[]{result.Result(), result.Time(), result.Data()});
        } else {
            throw new UnsupportedOperationException(direction.toString());
        }

        return response;
    }

    /**
     * Same layout as ProcessAtaCommand with a low and a high register set, so every count is one
     * larger: six for output, five for input.
     */
    private CommandPacket ProcessAtaCommand48(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length == 0) {
            throw new IllegalArgumentException("parameters.length == 0");
        }

        DataDirection direction = (DataDirection)parameters[0];
        byte[] sectorData = null;

        if ((direction.equals(DataDirection.ddOut)) && (parameters.length != 6)) {
            throw new IllegalArgumentException("parameters.length != 6");
        }
        if ((direction.equals(DataDirection.ddIn)) && (parameters.length != 5)) {
            throw new IllegalArgumentException("parameters.length != 5");
        }

        ATARegisters regsLo = (ATARegisters)parameters[1];
        ATARegisters regsHi = (ATARegisters)parameters[2];
        int rdyTimeout = (int)parameters[3];
        int transferSize = (int)parameters[4];

        if (direction.equals(DataDirection.ddOut)) {
            sectorData = (byte[])parameters[5];
        }

        ATAResultWithData result = __DrivesMediator.ProcessATACommand48(regsLo, regsHi, sectorData, direction, rdyTimeout, transferSize);

        CommandPacket response;
        if (direction.equals(DataDirection.ddOut) || direction.equals(DataDirection.ddNone)) {
            response = new CommandPacket(command, new Object[] { result.Result(), result.Time() });
        } else if (direction.equals(DataDirection.ddIn)) {
            response = new CommandPacket(command, new Object[] { result.Result(), result.Time(), result.Data() });
        } else {
            throw new UnsupportedOperationException(direction.toString());
        }

        return response;
    }

    /**
     * No transfer-size parameter, so output needs four parameters and input three. The answers
     * carry SectorInfo instead of Time.
     */
    private CommandPacket ProcessAtaCommandWithUnknownTransferSize(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length == 0) {
            throw new IllegalArgumentException("parameters.length == 0");
        }

        DataDirection direction = (DataDirection)parameters[0];
        byte[] sectorData = null;

        if ((direction.equals(DataDirection.ddOut)) && (parameters.length != 4)) {
            throw new IllegalArgumentException("parameters.length != 4");
        }
        if ((direction.equals(DataDirection.ddIn)) && (parameters.length != 3)) {
            throw new IllegalArgumentException("parameters.length != 3");
        }

        ATARegisters regs = (ATARegisters)parameters[1];
        int rdyTimeout = (int)parameters[2];

        if (direction.equals(DataDirection.ddOut)) {
            sectorData = (byte[])parameters[3];
        }

        ATAResultWithData result = __DrivesMediator.ProcessATACommandWithUnknownTransferSize(regs, sectorData, direction, rdyTimeout);

        CommandPacket response;
        if (direction.equals(DataDirection.ddOut) || direction.equals(DataDirection.ddNone)) {
            response = new CommandPacket(command, new Object[]{result.Result(), result.SectorInfo()});
        } else if (direction.equals(DataDirection.ddIn)) {
            response = new CommandPacket(command, new Object[]{result.Result(), result.SectorInfo(), result.Data()});
        } else {
            throw new UnsupportedOperationException(direction.toString());
        }

        return response;
    }

    /**
     * Reads the single IDE register named in the parameter and returns its byte.
     */
    private CommandPacket ReadByte(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        IDERegister reg = (IDERegister)parameters[0];
        byte result = __DrivesMediator.ReadB(reg);

        return new CommandPacket(command, new Object[]{result});
    }

    /**
     * No parameters; answers with the sector info and data of the direct read.
     */
    private CommandPacket ReadSectorDirect(final CommandPacket command) {
        CheckParameters(command ,0);
        ATAResultWithData result = __DrivesMediator.ReadSectorDirect();
        return new CommandPacket(command, new Object[] { result.SectorInfo(), result.Data() });
    }

    /**
     * RS and RSI differ only in the mediator call; the quick path reduces both answers to two
     * bytes.
     */
    private CommandPacket ReadStatus(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus result = __DrivesMediator.ReadStatus(location);

        return new CommandPacket(command, new Object[]{result});
    }

    private CommandPacket ReadStatusImmediate(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus result = __DrivesMediator.ReadStatusImmediate(location);

        return new CommandPacket(command, new Object[]{result});
    }

    /**
     * Parameters are the register and the device location; the 16-bit value comes back as a short.
     */
    private CommandPacket ReadWord(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        IDERegister reg = (IDERegister)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        short result = __DrivesMediator.ReadW(reg, location);

        return new CommandPacket(command, new Object[]{result});
    }

    /**
     * Resets the device at the given location; Route sends the empty answer.
     */
    private void Reset(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        ATADeviceLocation location = (ATADeviceLocation) parameters[0];
        __DrivesMediator.Reset(location);
    }

    /**
     * No parameters; the mediator performs a hard reset and Route sends the empty answer.
     */
    private void HardReset(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.HardReset();
    }

    /**
     * Six parameters with fixed types: location, LBA as long, count as int, IO mode, timeout as
     * int, read-long flag. The answer lists the disk result ordinal as a byte, bytes processed,
     * long result and the status and error registers, with the CopyBuffer itself last. The
     * dedicated encoder for "2" consumes it in that order.
     */
    private CommandPacket ReadSectorsTimeout(final CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();
        if (parameters.length != 6) {
            throw new IllegalArgumentException("parameters.length != 6");
        }

        ATADeviceLocation location = (ATADeviceLocation) parameters[0];
        long LBA = (long)parameters[1];
        int LBCount = (int)parameters[2];
        IOMode mode = (IOMode) parameters[3];
        int timeOut = (int)parameters[4];
        boolean useReadLong = (boolean)parameters[5];

        CopyBuffer res = __DrivesMediator.ReadSectorsTimeout(location, LBA, LBCount, mode, timeOut, useReadLong);
        CommandPacket response = new CommandPacket(command , new Object[]{
            (byte)res.Result().DiskResult().ordinal(),
            res.Result().BytesProcessed(),
            res.Result().LongResult(),
            res.Result().StatusRegister(),
            res.Result().ErrorRegister(),
            // Буфер
            res
        });
        return response;
    }

    /**
     * Start and end LBA must be boxed Longs and the timeout an Integer; results are collected by
     * MS_FR and the scan is ended by MS_END.
     */
    private CommandPacket MediaScanStart(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 4) {
            throw new IllegalArgumentException("MediaScanStart: parameters.length != 4");
        }

        Long startLBA = (Long)parameters[0];
        Long endLBA = (Long)parameters[1];
        MediaScanType type = (MediaScanType)parameters[2];
        Integer timeout = (Integer)parameters[3];

        __DrivesMediator.MediaScanStart(startLBA, endLBA, type, timeout);

        return new CommandPacket(command ,  new Object[0]);
    }

    private CommandPacket MediaScanEnd(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("MediaScanEnd: parameters.length != 0");
        }

        __DrivesMediator.MediaScanEnd();

        return new CommandPacket(command ,  new Object[0]);
    }

    private CommandPacket MediaScanFlushResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("MediaScanFlushResults: parameters.length != 0");
        }

        // Results are returned as one array parameter.
        ATAResultWithData[] res = __DrivesMediator.MediaScanFlushResults();
        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    private CommandPacket StopFillEraser(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopFillEraser: parameters.length != 0");
        }

        __DrivesMediator.StopFillEraser();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Parameters are start LBA, end LBA, fill type and pattern text; results are collected by
     * F_FE_R and the run is ended by STOP_FE.
     */
    private CommandPacket StartFillEraser(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 4) {
            throw new IllegalArgumentException("StartFillEraser: parameters.length != 4");
        }

        Long startLBA = (Long)parameters[0];
        Long endLBA = (Long)parameters[1];
        FillType type = (FillType)parameters[2];
        String pattern = (String)parameters[3];

        __DrivesMediator.StartFillEraser(startLBA, endLBA, type, pattern);

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * The single flag selects cryptographic formatting; the answer reports whether the mediator
     * started the format.
     */
    private CommandPacket StartFormatNVM(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 1) {
            throw new IllegalArgumentException("StartFormatNVM: parameters.length != 1");
        }

        boolean isCryptographic = (boolean)parameters[0];

        boolean isStarted = __DrivesMediator.StartFormatNVM(isCryptographic);

        return new CommandPacket(command, new Object[]{ isStarted });
    }

    /**
     * Takes no parameter check and answers with an empty packet.
     */
    private CommandPacket StopFormatNVM(final CommandPacket command) {
        __DrivesMediator.StopFormatNVM();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * The action byte must be 0x02, 0x03 or 0x04; any other value is rejected before
     * SanitizeAction.FromFlag is called. The second parameter is the pattern as an int. The answer
     * reports whether sanitize started.
     */
    private CommandPacket StartSanitizeNVM(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 2) {
            throw new IllegalArgumentException("StartSanitizeNVM: parameters.length != 2");
        }

        byte sanitizeActionByte = (byte)parameters[0];

        if (sanitizeActionByte != 0x02 && sanitizeActionByte != 0x03 && sanitizeActionByte != 0x04) {
            throw new IllegalArgumentException("StartSanitizeNVM: sanitizeActionByte is illegal");
        }

        SanitizeAction sanitizeAction = SanitizeAction.Companion.FromFlag(sanitizeActionByte);

        int pattern = (int)parameters[1];

        boolean isStarted = __DrivesMediator.StartSanitize(sanitizeAction, pattern);

        return new CommandPacket(command, new Object[]{ isStarted });
    }

    private CommandPacket FlushFillEraserResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushFillEraserResults: parameters.length != 0");
        }

        // The fill-eraser results come back as one array parameter.
        DiskResultWithData[] res = __DrivesMediator.FlushFillEraserResults();
        CommandPacket response = new CommandPacket(command, new Object[]{res});
        return response;
    }

    /**
     * These three public NVMe getters skip parameter checks and return the mediator's raw value as
     * the only parameter.
     */
    public CommandPacket GetNVMESanitizeLog(final CommandPacket command) {
        byte[] sanitizeLog = __DrivesMediator.GetNVMESanitizeLog();

        return new CommandPacket(command, new Object[] { sanitizeLog });
    }

    public CommandPacket GetNVMEStatusRegisters(final CommandPacket command) {
        byte[] status = __DrivesMediator.GetNVMEStatusRegisters();

        return new CommandPacket(command, new Object[] { status });
    }

    public CommandPacket GetNVMETemperatureTreshold(final CommandPacket command) {
        int treshold = __DrivesMediator.GetNVMETemperatureTreshold();

        return new CommandPacket(command, new Object[] { treshold });
    }

    /**
     * A null map from UnitCore is replaced by an empty one, so the client always receives a map.
     */
    private CommandPacket FlushSignatureFinderResults(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 0) {
            throw new IllegalArgumentException("FlushSignatureFinderResults: parameters.length != 0");
        }

        Map<Long, Integer> res = UnitCore.Instance().ImagingFlushSignatures();
        if (res == null) {
            res = new HashMap<>();
        }

        return new CommandPacket(command, new Object[]{ res });
    }

    /**
     * The sector count must arrive as a Short, unlike the int counts of read and write; the answer
     * is the result and sector info.
     */
    private CommandPacket VerifySectors(final CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();
        if (parameters.length != 3) {
            throw new IllegalArgumentException("parameters.length != 3");
        }

        ATADeviceLocation location = (ATADeviceLocation) parameters[0];
        long LBA = (long)parameters[1];
        short LBCount = (short)parameters[2];

        ATAResultWithData res = __DrivesMediator.VerifySectors(location, LBA, LBCount);
        return new CommandPacket(command, new Object[] { res.Result(),
                                                         res.SectorInfo() });
    }

    /**
     * Parameters are the LBA and count, both longs; the answer is the result and elapsed time.
     */
    private CommandPacket Trim(final CommandPacket command) {
        CheckParameters(command, 2);
        long lba = (long) command.Parameters()[0];
        long lbCount = (long) command.Parameters()[1];

        ATAResultWithData res = __DrivesMediator.Trim(lba, lbCount);

        CommandPacket response = new CommandPacket(command , new Object[] {
                res.Result(),
                res.Time()
        });
        return response;
    }

    /**
     * Parameters are the data, LBA and count; the answer is the disk result and bytes processed.
     */
    private CommandPacket WriteSectors(final CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();
        if (parameters.length != 3) {
            throw new IllegalArgumentException("parameters.length != 3");
        }

        byte[] byteData = (byte[]) parameters[0];
        long LBA = (long) parameters[1];
        int LBCount = (int) parameters[2];

        DiskResultWithData res = __DrivesMediator.WriteSectors(byteData, LBA, LBCount);
        return new CommandPacket(command, new Object[] { res.DiskResult(), res.BytesProcessed() });
    }

    private CommandPacket EraseWithPattern(final CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();
        if (parameters.length != 6) {
            throw new IllegalArgumentException("parameters.length != 6");
        }

        ATADeviceLocation location = (ATADeviceLocation) parameters[0];
        long LBA = (long) parameters[1];
        int LBCount = (int) parameters[2];
        int bytesPerLB = (int) parameters[3];
        FillType fillType = (FillType)parameters[4];
        // A null pattern is allowed and passed on as null; the fill type decides whether the
        // mediator needs it.
        String pattern = parameters[5] == null ? null : (String)parameters[5];


        DiskResultWithData res = __DrivesMediator.EraseWithPattern(location, LBA, LBCount, bytesPerLB, fillType, pattern);
        return new CommandPacket(command, new Object[] { res.DiskResult(), res.BytesProcessed() });
    }

    /**
     * The value must arrive as a Byte; Route builds the empty answer.
     */
    private void WriteByte(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        IDERegister reg = (IDERegister)parameters[0];
        Byte value = (Byte)parameters[1];
        __DrivesMediator.WriteB(reg, value);
    }

    /**
     * Six arrays describe the fake bad ranges, presumably index-aligned by range; they go
     * unchanged to the mediator and the request itself is returned.
     */
    private CommandPacket MakeFakeBads(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 6) {
            throw new IllegalArgumentException("parameters.length != 6");
        }

        long[] startSectors = (long[]) parameters[0];
        long[] endSectors = (long[]) parameters[1];
        boolean[] modifiers = (boolean[]) parameters[2];
        long[] timeouts = (long[]) parameters[3];
        boolean[] timeoutModifiers = (boolean[]) parameters[4];
        byte[] errorBytesModifiers = (byte[]) parameters[5];

        __DrivesMediator.MakeFakeBads(
                startSectors,
                endSectors,
                modifiers,
                timeouts,
                timeoutModifiers,
                errorBytesModifiers
        );

        return command;
    }

    private CommandPacket ActivateFakeBads(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.ActivateFakeBads();
        return command;
    }

    private CommandPacket DeactivateFakeBads(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.DeactivateFakeBads();
        return command;
    }

    private CommandPacket ClearFakeBads(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.ClearFakeBads();
        return command;
    }

    /**
     * Switches logging for the given log type; no answer is sent.
     */
    private void SwitchServerLogging(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        AtolaLogType type = (AtolaLogType) parameters[0];
        AtolaLogger.SwitchLogging(type);
    }

    /**
     * Answers with whether logging of the given type is currently on.
     */
    private CommandPacket CheckServerLogging(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        AtolaLogType type = (AtolaLogType) parameters[0];
        return new CommandPacket(command, new Object[]{ AtolaLogger.IsLoggingNow(type) });
    }

    /**
     * The imaging flush handlers below wrap whatever UnitCore returns as one parameter, even when
     * the result is an array.
     */
    private CommandPacket ImagingFlushLogs(final CommandPacket command) {
        IntermediateResult[] logs = UnitCore.Instance().ImagingFlushLogs();
        return new CommandPacket(command, new Object[]{ logs });
    }

    private CommandPacket ImagingFlushEntropy(final CommandPacket command) {
        EntropyResult[] entropyResults = UnitCore.Instance().ImagingFlushEntropy();
        return new CommandPacket(command, new Object[]{ entropyResults });
    }

    private CommandPacket ImagingFlushArtifacts(CommandPacket command) {
        ByteBuffer artifacts = UnitCore.Instance().ImagingFlushArtifacts();
        return new CommandPacket(command, new Object[]{ artifacts });
    }

    private CommandPacket ImagingStopArtifacts(CommandPacket command) {
        UnitCore.Instance().ImagingStopArtifacts();
        return new CommandPacket(command, new Object[]{ });
    }

    private CommandPacket ImagingStopSignatures(CommandPacket command) {
        UnitCore.Instance().ImagingStopSignatures();
        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * One String array parameter; UnitCore returns one pair per expression, and the whole array is
     * sent back.
     */
    private CommandPacket ValidateRegularExpressions(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        String[] regexes = (String[]) parameters[0];
        Pair<Integer, String>[] results = UnitCore.ValidateExpressions(regexes);

        return new CommandPacket(command, new Object[]{ results });
    }

    /**
     * The device index comes from the packet header rather than the parameters; only the sector
     * size is a parameter.
     */
    private CommandPacket MapClientDevice(final CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 1) {
            throw new IllegalArgumentException("MapClientDevice: command.Parameters().length != 1");
        }

        int sectorSize = (int) parameters[0];
        UnitCore.Instance().CreateClientDeviceMapping(command.DeviceIndex(), sectorSize);

        return new CommandPacket(command, new Object[] { });
    }

    /**
     * Uses the header's device index, like MapClientDevice, and answers with an empty packet.
     */
    private CommandPacket UnmapClientDevice(final CommandPacket command) {
        UnitCore.Instance().UnmapClientDevice(command.DeviceIndex());
        return new CommandPacket(command, new Object[] { });
    }

    /**
     * Nine parameters. The three string arrays are copied into ArrayLists, and each int charset
     * code is converted with HelperCharset.FromI, keeping the order of the codes. The finder runs
     * in UnitCore and its results come through AFFA and AFFR.
     */
    private CommandPacket StartArtifactsFinder(final CommandPacket command) throws HyperscanException, CharacterCodingException {
        Object[] params = CheckParameters(command, 9);
        long startSector = (long)params[0];
        long endSector = (long)params[1];
        ArrayList<String> regularExpressions = new ArrayList<>(Arrays.asList((String[])params[2]));
        ArrayList<String> somRegularExpressions = new ArrayList<>(Arrays.asList((String[])params[3]));
        ArrayList<String> keywords = new ArrayList<>(Arrays.asList((String[])params[4]));

        int[] charsets = (int[])params[5];
        HelperCharset[] keywordsCharsets = new HelperCharset[charsets.length];
        for (int i = 0; i < keywordsCharsets.length; i++) {
            keywordsCharsets[i] = HelperCharset.FromI(charsets[i]);
        }

        boolean artifactExif = (boolean)params[6];
        boolean BIP39 = (boolean)params[7];
        int readyTimeoutAfterPowerCycle = (int) params[8];

        UnitCore.Instance().StartArtifactsFinder(
                startSector,
                endSector,
                regularExpressions,
                somRegularExpressions,
                keywords,
                keywordsCharsets,
                artifactExif,
                BIP39,
                readyTimeoutAfterPowerCycle
        );

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * FlushArtifacts and ImagingFlushArtifacts both return a ByteBuffer, and AFFA and IFA share
     * one encoder in TransformResponseToBytes.
     */
    private CommandPacket FlushArtifacts(CommandPacket command) {
        ByteBuffer artifacts = UnitCore.Instance().FlushArtifacts();
        return new CommandPacket(command, new Object[]{ artifacts });
    }

    private CommandPacket FlushArtifactsFinderResults(CommandPacket command) {
        Object[] results = UnitCore.Instance().FlushArtifactsFinderResults();
        return new CommandPacket(command,  new Object[]{ results });
    }

    /**
     * Sets the family on the current device; no answer is sent.
     */
    private void SetDeviceFamily(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1) {
            throw new IllegalArgumentException("parameters.length != 1");
        }

        DriveFamily family = (DriveFamily) parameters[0];
        __DrivesMediator.CurrentDevice().SetFamily(family);
    }

    /**
     * The holder stays null when the current device does not support SMART, so the client gets a
     * null parameter instead of an error.
     */
    private CommandPacket GetSmartTableHolder(CommandPacket command) {
        SmartTableHolder smartHolder = null;
        ATADevice device = __DrivesMediator.CurrentDevice();

        if (device instanceof ISmartSupportedDevice) {
            smartHolder = SmartTableHolder.CreateForDisk((ISmartSupportedDevice) device);
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ smartHolder });
        return response;
    }

    /**
     * Reads from the NVMe controller's source disk, not the device selected in Route. When that
     * disk is not an NvmeDisk, the answer has no parameters.
     */
    private CommandPacket GetNvmeSmartTable(final CommandPacket command) {
        ATADisk device = __DrivesMediator.NvmeController().FindSourceDisk();

        if (!(device instanceof NvmeDisk)) {
            return new CommandPacket(command, new Object[0]);
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ ((NvmeDisk)device).ReadSmart() });

        return response;
    }

    /**
     * The attribute name is looked up on the current disk only when the current device is an
     * ATADisk; otherwise the answer is an empty string.
     */
    private CommandPacket GetSmartAttributeName(final CommandPacket command) {
        int attributeId = (int)command.Parameters()[0];
        String result = "";

        if (__DrivesMediator.CurrentDevice() instanceof ATADisk) {
            result = __DrivesMediator.CurrentDisk().SmartAttributeName(attributeId);
        }

        CommandPacket response = new CommandPacket(command, new Object[]{ result });
        return response;
    }

    /**
     * Parameters are the LBA to jump to and the pass number as a byte.
     */
    private CommandPacket ImagingManualJump(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 2);

        long jumpLba = (long)parameters[0];
        byte passNumber = (byte)parameters[1];

        UnitCore.Instance().ManualJump(jumpLba, passNumber);

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * Decodes the script as UTF-8, binds it to the current disk and hands the worker to UnitCore.
     * The answer is sent at once, and progress is read later through S_GL.
     */
    private CommandPacket StartScript(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        byte[] scriptBytes = (byte[]) parameters[0];
        String scriptCode = new String(scriptBytes, StandardCharsets.UTF_8);
        ScriptWorker worker = new ScriptWorker(__DrivesMediator.CurrentDisk(), scriptCode);
        UnitCore.Instance().StartWorker(worker);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * The two arrays are passed together to Strings.Add.
     */
    private CommandPacket LoadStrings(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 2);
        String[] keys = (String[]) parameters[0];
        String[] values = (String[]) parameters[1];

        Strings.Add(keys, values);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * The delimiter must arrive as a Character; it sets the number format used by Helper.
     */
    private CommandPacket SetNumberFormat(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        char numberDelimiter = (char) parameters[0];
        Helper.SetNumberFormat(numberDelimiter);
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * When the mediator returns null the answer has no parameters. Otherwise it holds the array's
     * first two values in array order.
     */
    private CommandPacket GetVendorAndProductId(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        Integer timeout = (Integer)parameters[1];

        long[] idsResult = __DrivesMediator.GetUsbProductAndVendorId(location, timeout);

        CommandPacket response;
        if (idsResult != null) {
            response = new CommandPacket(command, new Object[]{ idsResult[0], idsResult[1] });
        }
        else {
            response = new CommandPacket(command, new Object[]{ });
        }
        return response;
    }

    /**
     * Returns the mediator's NVMe vendor id as a long.
     */
    private CommandPacket GetVendorIdForNvme(final CommandPacket command) {
        long vendor = __DrivesMediator.GetVendorIdForNvme();
        return new CommandPacket(command, new Object[]{ vendor });
    }

    /**
     * Only a USBFlash can report read-only mode; every other disk type answers false.
     */
    private CommandPacket IsDeviceInReadOnlyMode(CommandPacket command) {
        ATADisk disk = __DrivesMediator.CurrentDisk();
        CommandPacket response;
        if (!(disk instanceof USBFlash)) {
            response = new CommandPacket(command, new Object[]{ false });
        }
        else {
            response = new CommandPacket(command, new Object[]{ ((USBFlash) disk).IsReadOnlyMode() });
        }
        return response;
    }

    /**
     * Always answers true.
     */
    private CommandPacket IsDiskSense2(CommandPacket command) {
        return new CommandPacket(command , new Object[]{ true });
    }

    /**
     * Reports whether the IDE GPIO side of the GPIO mediator is initialized.
     */
    private CommandPacket IdeControllesIsActive(final CommandPacket command) {
        return new CommandPacket(command , new Object[]{ GPIOMediator().IsGpioIdeInitialized() });
    }

    /**
     * Like IsDeviceInReadOnlyMode, any disk other than USBFlash answers false.
     */
    private CommandPacket IsUsbDeviceLocked(CommandPacket command) {
        ATADisk disk = __DrivesMediator.CurrentDisk();
        CommandPacket response;
        if (!(disk instanceof USBFlash)) {
            response = new CommandPacket(command, new Object[]{ false });
        }
        else {
            response = new CommandPacket(command, new Object[]{ ((USBFlash) disk).IsUsbDeviceLocked() });
        }
        return response;
    }

    /**
     * Returns UnitCore's script log as one parameter.
     */
    private CommandPacket GetScriptLog(CommandPacket command) {
        ScriptLog log = UnitCore.Instance().GetScriptLog();
        return new CommandPacket(command, new Object[]{ log });
    }

    /**
     * StartImaging takes no parameter check; the settings must be supplied earlier through IP and
     * ASS.
     */
    private CommandPacket StartImaging(final CommandPacket command) {
        UnitCore.Instance().StartImaging();
        return new CommandPacket(command, new Object[0]);
    }

    /**
     * The single parameter must be a Settings object; exceptions from UnitCore propagate to Route.
     */
    private CommandPacket ImagingPrepare(final CommandPacket command) throws Exception {
        Object[] parameters = CheckParameters(command, 1);
        Settings settings = (Settings) parameters[0];

        UnitCore.Instance().ImagingPrepare(settings);

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * True pauses imaging and false resumes it.
     */
    private CommandPacket ImagingPause(final CommandPacket command) throws Exception {
        Object[] parameters = CheckParameters(command, 1);
        boolean pause = (boolean) parameters[0];

        UnitCore.Instance().ImagingPause(pause);

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * Applies new Settings to imaging through UnitCore.
     */
    private CommandPacket ImagingApplySettingsOnServer(final CommandPacket command) throws Exception {
        Object[] parameters = CheckParameters(command, 1);
        Settings settings = (Settings) parameters[0];

        UnitCore.Instance().ImagingApplySettingsOnServer(settings);

        return new CommandPacket(command, new Object[0]);
    }

    /**
     * UnitCore's speed statistics array is returned as one parameter.
     */
    private CommandPacket ImagingGetSpeedStats(final CommandPacket command) {
        RemoteSpeedStats[] stats = UnitCore.Instance().ImagingGetSpeedStats();

        return new CommandPacket(command, new Object[]{ stats });
    }

    /**
     * Takes no parameters; UnitCore begins stopping imaging and the answer is sent at once.
     */
    private CommandPacket ImagingBeginStop(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("ImagingBeginStop Error: parameters.length != 0");
        }

        UnitCore.Instance().ImagingBeginStop();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Reads the MAC through the shell from the sysfs address file of the used interface. GSI
     * instead uses NetworkHelper.GetMACAddress, so the two texts can differ in form.
     */
    private CommandPacket MacAddressOfEthernetCard(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopWorker Error: parameters.length != 0");
        }

        String eth = NetworkHelper.FindUsedEthernetDevice();

        String cmd = "cat /sys/class/net/" + eth + "/address";
        String macAddress = ShellHelper.RunShellCommandStdOut(cmd);

        return new CommandPacket(command, new Object[]{ macAddress });
    }

    /**
     * Stops UnitCore's current worker.
     */
    private CommandPacket StopWorker(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 0) {
            throw new IllegalArgumentException("StopWorker Error: parameters.length != 0");
        }

        UnitCore.Instance().StopWorker();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * The single parameter is the sector data; the mediator's int result is returned.
     */
    private CommandPacket WriteSectorDirect(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        byte[] sectorData = (byte[])parameters[0];
        int result = __DrivesMediator.WriteSectorDirect(sectorData);

        return new CommandPacket(command, new Object[] { result });
    }

    /**
     * The value must arrive as a Short; Route builds the empty answer.
     */
    private void WriteWord(final CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 2) {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        IDERegister reg = (IDERegister)parameters[0];
        Short value = (Short)parameters[1];
        __DrivesMediator.WriteW(reg, value);
    }

    /**
     * Always the same 1 MiB array filled at construction; nothing is read from a device.
     */
    private CommandPacket JustSendBytes(final CommandPacket command) {
        CheckParameters(command, 0);
        return new CommandPacket(command, new Object[] { __InternalByteData });
    }

    /**
     * A CDR notification with all indexes 0 and no parameters, sent through Notify.
     */
    @Override
    public void DataReceived() {
        CommandPacket command  = new CommandPacket(
                "CDR",
                (byte)0,
                (byte)0,
                (byte)0,
                false,
                new Object[0]
        );

        Notify(command);
    }

    /**
     * Passes an already filled request to the TCP manager on the ordinary quick channel.
     */
    public void SendQuickCommand(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        TcpPacketManager.Instance().SendQuickCommand(request);
    }

    /**
     * GPIO counterpart used by QuickCommandReceived for the GPIO command names.
     */
    public void SendQuickCommandToGPIO(Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        TcpPacketManager.Instance().SendQuickCommandToGPIO(request);
    }

    /**
     * Encodes with a pooled adapter, attaches the DataPacket to the request and sends it. The
     * adapter goes back to the pool before the send.
     */
    public void Send(CommandPacket command, Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        CommandPacketAdapter adapter = __AdapterPool.Allocate();
        final DataPacket dataPacket = adapter.TransformToDataPacket(command);
        __AdapterPool.Free(adapter);
        request.SetResponsePacket(dataPacket);

        TcpPacketManager.Instance().Send(request);
    }

    /**
     * Uses the shared information adapter rather than the pool, matching how
     * InformationRequestReceived decoded the request.
     */
    public void SendInformation(CommandPacket command, Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        final DataPacket dataPacket = __InformationAdapter.TransformToDataPacket(command);
        request.SetResponsePacket(dataPacket);

        TcpPacketManager.Instance().SendInformation(request);
    }

    /**
     * Same as Send, except the TCP manager delivers on the GPIO socket.
     */
    public void SendToGPIO(CommandPacket command, Request request) {
        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        if (command == null) {
            throw new IllegalArgumentException("command");
        }

        CommandPacketAdapter adapter = __AdapterPool.Allocate();
        final DataPacket dataPacket = adapter.TransformToDataPacket(command);
        __AdapterPool.Free(adapter);
        request.SetResponsePacket(dataPacket);

        TcpPacketManager.Instance().SendToGPIO(request);
    }

    /**
     * This methid is used to send notifications to the client, while fullfilling other job
     * @param command Command, which would be sent
     */
    public void Notify(CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }
        // Every notification is encoded by the single shared notify adapter.
        final DataPacket dataPacket = __NotifyAdapter.TransformToDataPacket(command);

        TcpPacketManager.Instance().Notify(dataPacket);
    }

    /**
     * Uses the response encoders of TransformResponseToBytes, so large-channel packets get the
     * same dedicated encodings as quick answers. The serializer is returned before the bytes are
     * sent on sender index dataSenderIndex.
     */
    public void SendToLargeChannel(CommandPacket commandPacket, int dataSenderIndex) {
        if (commandPacket == null) {
            throw new IllegalArgumentException("commandPacket");
        }

        QuickCommandSerializer serializer = __SerializerPool.Allocate();
        ByteArrayList data = TransformResponseToBytes(commandPacket, serializer);
        __SerializerPool.Free(serializer);
        TcpPacketManager.Instance().SendQuickCommandToLarge(data, dataSenderIndex);
    }

    @Override
    public void CommandReceived(CommandReceivedEventObject eventObject) {
        if (eventObject == null) {
            throw new IllegalArgumentException("eventObject");
        }

        if (eventObject.GetDataPacket() == null) {
            throw new IllegalArgumentException("eventObject.GetDataPacket()");
        }

        final DataPacket dataPacket = eventObject.GetDataPacket();
        CommandPacketAdapter adapter = __AdapterPool.Allocate();
        // The adapter goes back to the pool as soon as the packet is decoded, before routing, so
        // it is not held during long commands.
        final CommandPacket command = adapter.TransformToCommandPacket(dataPacket);
        __AdapterPool.Free(adapter);

        CommandPacket response;

        try {
            // Route already turns handler exceptions into packets, so this catch only sees
            // exceptions thrown before its own try, such as a null command or an empty name.
            response = Route(command);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{e.toString()});
        }

        try {
           SendResponse(response, command, eventObject);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{e.toString()});
            SendResponse(response, command, eventObject);
        }
    }

    @Override
    public void InformationRequestReceived(CommandReceivedEventObject eventObject) {
        if (eventObject == null) {
            throw new IllegalArgumentException("eventObject");
        }

        if (eventObject.GetDataPacket() == null) {
            throw new IllegalArgumentException("eventObject.GetDataPacket()");
        }

        final DataPacket dataPacket = eventObject.GetDataPacket();
        final CommandPacket command = __InformationAdapter.TransformToCommandPacket(dataPacket);

        CommandPacket response;

        try {
            response = Route(command);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{e.toString()});
        }

        try {
            // Если команда выполнена на стороне сервера и не вызывала
            // исключений, то нужно отправить ответ, который в переменной
            // response. Даже если ответ не предусматривается командой,
            // например в некоторых процедурах класс Request ожидает получение
            // пакета описывающего метод который он прислал, из-за этого
            // в него передается тот же самый пакет, в который и пришел.
            if (response != null) {
                SendInformation(response, eventObject.Request());
            }


        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{e.toString()});
            SendInformation(response, eventObject.Request());
        }
    }

    /**
     * Maybe processes a quick command
     * @param eventObject Properties of an event
     * @return true, if command was processed, because only quick commands can use this method to communicate
     */
    @Override
    public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject) {
        // Only a null event is rejected; names this method does not handle return false without
        // sending anything.
        if (eventObject == null) {
            throw new IllegalArgumentException("eventObject");
        }
        String commandName = eventObject.Command();
        byte[] byteData = eventObject.ByteData();

        QuickCommandSerializer serializer = (QuickCommandSerializer) eventObject.Serializer();
        CommandPacket command = null;
        ByteArrayList responseData = null;
        CommandPacket response = null;

        try {
            // Команды, переопределённые в OtherRouter, десериализуются и обрабатываются им.
            if (OtherRouter != null && OtherRouter.IsCommandOverriden(commandName)) {
                command = OtherRouter.QuickCommandDeserialize(commandName, byteData);
                Object otherResult = OtherRouter.Route(command);
                if (otherResult != null && otherResult.getClass().equals(CommandPacket.class)) {
                    response = (CommandPacket) otherResult;
                }
            }
            else {
                switch (commandName) {
                    // These names carry no parameters, so a decoder that reads only the header is
                    // enough before routing.
                    case "F_FE_R":
                    case "MS_FR":
                    case "F_SF_R":
                    case "F_COMP_R":
                    case "F_CALC_HASH_RES":
                    case "JSB":
                    case "FLUSH_WW_RES":
                    case "GLSFHV":
                    case "MS_END":
                    case "IFL":
                    case "IFE":
                    case "IFA":
                    case "AFFA":
                    case "AFFR":
                    case "SGCCS":
                    case "S_GL":
                    case "GUS":
                    case "LFOT":
                        command = serializer.TransformToCommandWithoutParameters(byteData);
                        response = Route(command);
                        break;
                    case "SVC":
                        command = serializer.TransformBytesToVerifyCommand(byteData);
                        response = Route(command);
                        break;
                    case "2":
                        command = serializer.TransformBytesToReadTimeoutCommand(byteData);
                        response = Route(command);
                        break;
                    case "9":
                    case "PBIWQ":
                        command = serializer.TransformBytesToWriteCommand(byteData);
                        response = Route(command);
                        break;
                    case "GR":
                    case "GW":
                        command = serializer.TransformBytesTGPIOCommand(byteData);
                        response = Route(command);
                        break;
                    case "COPFOT":
                    case "CEWFOT":
                    case "OEFOT":
                    case "OEEFOT":
                    case "CFOTC":
                        command = serializer.TransformBytesToFileOnTargetCommands(byteData);
                        response = Route(command);
                        break;
                    case "GSFM":
                    case "RS":
                    case "RSI":
                        command = serializer.TransformBytesToOneOfReadStatusCommands(byteData);
                        response = Route(command);
                        // For GSFM, RS and RSI the ATAStatus object is replaced by its status and
                        // error bytes. Exception packets are sent unchanged.
                        if (!response.IsException()) {
                            ATAStatus status = (ATAStatus) response.Parameters()[0];
                            if (response.Parameters().length != 1) {
                                throw new CommunicationException("QuickCommandReceived - " + commandName + ": command.Parameters().length != 1");
                            }
                            response = new CommandPacket(response, new Object[] { status.StatusByte(), status.ErrorByte() });
                        }
                        break;
                    case "PAC":
                    case "PAC48":
                        // The boolean tells the decoder whether a transfer-size field is present:
                        // true for PAC and PAC48, false for PACWUTS, matching the handlers'
                        // parameter layouts.
                        command = serializer.TransformBytesToProcessAtaCommand(byteData, true);
                        response = Route(command);
                        break;
                    case "PACWUTS":
                        command = serializer.TransformBytesToProcessAtaCommand(byteData, false);
                        response = Route(command);
                        break;
                    case "CBWP":
                        command = serializer.TransformBytesToCompareBlocksWithPattern(byteData);
                        response = Route(command);
                        break;
                    case "SEWP":
                        command = serializer.TransformBytesToEraseWithPatternCommand(byteData);
                        response = Route(command);
                        break;
                    case "MS_START":
                        command = serializer.TransformBytesToMediaScanStartCommand(byteData);
                        response = Route(command);
                        break;
                    case "VRE":
                        command = serializer.TransformBytesToValidateRegexCommand(byteData);
                        response = Route(command);
                        break;
                    case "GEWFIS":
                        command = serializer.TransformBytesToGetEWFOnTargetSaveCommand(byteData);
                        response = Route(command);
                        break;
                    case "REWFI":
                        command = serializer.TransformBytesToRepairEWFOnTargetCommand(byteData);
                        response = Route(command);
                        break;
                    case "L01WF":
                        command = serializer.TransformBytesToL01WriteFileCommand(byteData);
                        response = Route(command);
                        break;
                    default:
                        // Returning false sends nothing and tells the caller this command is not a
                        // quick command.
                        return false;
                }
            }

            // Если команда выполнена на стороне сервера и не вызывала
            // исключений, то нужно отправить ответ, который в переменной
            // response. Даже если ответ не предусматривается командой,
            // например в некоторых процедурах класс Request ожидает получение
            // пакета описывающего метод который он прислал, из-за этого
            // в него передается тот же самый пакет, в который и пришел.
            if (response != null) {
                responseData = TransformResponseToBytes(response, serializer);
            }
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            // When decoding itself failed, command is still null, so the exception packet uses the
            // event's command name with all indexes 0.
            response = command != null
                    ? new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                    command.DeviceIndex(), true, new Object[]{e.toString()})
                    : new CommandPacket(commandName, (byte)0, (byte)0, (byte)0, true, new Object[]{e.toString()});
            responseData = TransformResponseToBytes(response, serializer);
        }
        // A null response from a no-answer command leaves responseData null. Nothing is sent, yet
        // true is still returned because the command was handled.
        if (responseData != null) {
            Request request = eventObject.Request();
            request.SetResponse(responseData);
            if (IsGPIOCommand(commandName)) {
                SendQuickCommandToGPIO(request);
            }
            else {
                SendQuickCommand(request);
            }
        }
        return true;
    }

    /**
     * Checks whether the command is one of the GPIO commands: GR, GW, GBO, GEO or GUS.
     * Used since those commands could be sent through different sockets
     * @param commandName Name of the command to check
     * @return Returns true, if command is one of GR, GW, GBO, GEO, GUS.
     */
    @Override
    public final boolean IsGPIOCommand(String commandName) {
        // Null or empty names throw IllegalArgumentException rather than returning false.
        if (commandName == null || commandName.length() == 0){
            throw new IllegalArgumentException("commandName");
        }
        return commandName.equals("GR") || commandName.equals("GW") || commandName.equals("GBO") || commandName.equals("GEO") || commandName.equals("GUS");
    }


    public void Stop() {
        // Shutdown order: the six senders, the TCP manager, the GPIO mediator, then the multicast
        // thread and serial mediator, both skipped when their creation failed.
        Arrays.stream(__LargeDataSenders).forEach(LargeDataSender::Stop);
        TcpPacketManager.Instance().Stop();
        GPIOMediator.Instance().Stop();
        if (__MulticastThread != null) {
            __MulticastThread.Stop();
        }

        if (__SerialPortMediator != null) {
            __SerialPortMediator.Stop();
        }
    }

    /**
     * Returns the singleton on every call; the router holds no GPIO state of its own.
     */
    public GPIOMediator GPIOMediator() {
        return GPIOMediator.Instance();
    }

    @Override
    public void ConnectionEstablished() {
        // Lets the mediator react when a client connects; IDC separately clears connection state
        // through the cleaner.
        __DrivesMediator.OnConnectionEstablished();
    }

    /**
     * The whole parameter array is passed to the mediator, which decides its layout; the answer is
     * whether the file was opened.
     */
    private CommandPacket SelectFileOnSource(final CommandPacket command) {
        boolean wasOpened = __DrivesMediator.SelectFileOnSource(command.Parameters());

        return new CommandPacket(command, new Object[]{ wasOpened });
    }

    private void SetServerHostname(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        // The host name is lower-cased before NetworkHelper sets it; no answer is sent.
        String hostname = ((String) parameters[0]).toLowerCase();

        NetworkHelper.SetHostName(hostname);
    }

    /**
     * The single password parameter goes to the mediator's volume unlock; the answer is whether
     * unlocking succeeded.
     */
    private CommandPacket UnlockVeracryptVolume(final CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        String password = (String) parameters[0];
        boolean unlocked = __DrivesMediator.UnlockVeracryptVolume(password);

        return new CommandPacket(command, new Object[]{ unlocked });
    }

    /**
     * Cancels an unlock in progress; the answer is empty.
     */
    private CommandPacket CancelUnlockVeracryptVolume(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.CancelUnlockVeracryptVolume();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Answers with the mediator's corruption check of the EWF image on the target.
     */
    private CommandPacket IsEWFOnTargetCorrupted(final CommandPacket command) {
        CheckParameters(command, 0);
        boolean isCorrupted = __DrivesMediator.IsEWFOnTargetCorrupted();

        return new CommandPacket(command, new Object[]{ isCorrupted });
    }

    /**
     * The single long is passed as the size to GetEWFOnTargetSave; the resulting EWFSave has its
     * own encoder under GEWFIS.
     */
    private CommandPacket GetEWFOnTargetChunksOffsets(final CommandPacket command) {
        CheckParameters(command, 1);
        long size = (long) command.Parameters()[0];
        EWFSave save = __DrivesMediator.GetEWFOnTargetSave(size);

        return new CommandPacket(command, new Object[]{ save });
    }

    /**
     * The EWFSave from the client, decoded by the REWFI quick decoder, is handed to the repair.
     */
    private CommandPacket RepairCorruptedEWFOnTarget(final CommandPacket command) {
        CheckParameters(command, 1);
        EWFSave save = (EWFSave)command.Parameters()[0];
        __DrivesMediator.RepairCorruptedEWFOnTarget(save);

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Closes the EWF image on the target; the answer is empty.
     */
    private CommandPacket CloseEWFOnTarget(final CommandPacket command) {
        CheckParameters(command, 0);
        __DrivesMediator.CloseEWFOnTarget();

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * The file is closed after size, examiner, evidence number and description are read, so the
     * answer's four values come from a file no longer open. A null file gives an answer with no
     * parameters.
     */
    private CommandPacket GetEWFMetadata(final CommandPacket command) {
        CheckParameters(command, 1);
        String fileName = (String)command.Parameters()[0];
        EWFExFatFile file = __DrivesMediator.GetEWFMetadata(fileName);

        if (file != null) {
            EWFImageFileDataSource ewfFile = file.GetImageFile();
            long size = ewfFile.Size();
            String examinerName = ewfFile.getMain().getExaminerName();
            String evidenceNumber = ewfFile.getMain().getEvidenceNumber();
            String description = ewfFile.getMain().getDescription();
            file.close();

            return new CommandPacket(command, new Object[]{ size, examinerName, evidenceNumber, description });
        }
        else {
            return new CommandPacket(command, new Object[]{});
        }
    }

    /**
     * Four parameters: path and three long timestamps. The true flag in EntryInfo marks a
     * directory, while L01CreateFile passes false for a file.
     */
    public CommandPacket L01CreateDirectory(final CommandPacket command) {
        CheckParameters(command, 4);
        String path = (String) command.Parameters()[0];
        long accessDateTime = (long)command.Parameters()[1];
        long createDateTime = (long)command.Parameters()[2];
        long modifyDateTime = (long)command.Parameters()[3];
        IEntryInfo entryInfo = new EntryInfo(true, accessDateTime, createDateTime, modifyDateTime);

        __DrivesMediator.L01CreateDirectory(path, entryInfo);

        return new CommandPacket(command, new Object[]{ });
    }
    /**
     * Answers with whether the path already exists as a directory in the L01 image.
     */
    public CommandPacket L01CheckDirectoryExists(CommandPacket command) {
        CheckParameters(command, 1);
        String path = (String) command.Parameters()[0];

        boolean exists = __DrivesMediator.L01CheckDirectoryExists(path);

        return new CommandPacket(command, new Object[]{ exists });
    }

    /**
     * Same layout as L01CreateDirectory; the first EntryInfo argument is false, which marks a
     * file.
     */
    public CommandPacket L01CreateFile(final CommandPacket command) {
        CheckParameters(command, 4);
        String path = (String) command.Parameters()[0];
        long accessDateTime = (long)command.Parameters()[1];
        long createDateTime = (long)command.Parameters()[2];
        long modifyDateTime = (long)command.Parameters()[3];
        IEntryInfo entryInfo = new EntryInfo(false, accessDateTime, createDateTime, modifyDateTime);

        __DrivesMediator.L01CreateFile(path, entryInfo);

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Returns the mediator's size for the given path as a long.
     */
    public CommandPacket L01GetFileSize(final CommandPacket command) {
        CheckParameters(command, 1);
        String path = (String) command.Parameters()[0];

        long size = __DrivesMediator.L01GetFileSize(path);

        return new CommandPacket(command, new Object[]{ size });
    }

    /**
     * Removes the file at the single path parameter; the answer is empty.
     */
    public CommandPacket L01RemoveFile(final CommandPacket command) {
        CheckParameters(command, 1);

        String filePath = (String) command.Parameters()[0];

        __DrivesMediator.L01RemoveFile(filePath);

        return new CommandPacket(command, new Object[]{ });
    }

    /**
     * Copies the bytes into a direct buffer before writing. Any exception from the write is
     * classified by remaining free space: fewer than 1024 bytes gives OutOfSpace, anything else
     * WriteError. For example 512 free bytes gives OutOfSpace. The answer is the result's ordinal.
     */
    public CommandPacket L01WriteFile(final CommandPacket command) {
        CheckParameters(command, 3);

        String path = (String) command.Parameters()[0];
        byte[] byteArray = (byte[]) command.Parameters()[1];
        long offset = (long) command.Parameters()[2];

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(byteArray.length);
        byteBuffer.put(byteArray);
        // clear() sets position back to 0 and limit to capacity after put, so the mediator reads
        // the buffer from its first byte.
        byteBuffer.clear();

        L01WriteResult result;

        try {
            __DrivesMediator.L01WriteFile(path, byteBuffer, offset);
            result = L01WriteResult.Success;
        }
        catch (Exception e) {
            long freeSpaceBytes = __DrivesMediator.GetFreeSpaceExFat();

            if (freeSpaceBytes < 1024) { // if exception cause - not enough space
                result = L01WriteResult.OutOfSpace;
            }
            else {
                result = L01WriteResult.WriteError;
            }
        }

        return new CommandPacket(command, new Object[]{ result.ordinal() });
    }

    /**
     * Hashes are passed as two Kotlin pairs, MD5 first and SHA1 second, both taken as text.
     */
    public CommandPacket L01SetHashesToFile(final CommandPacket command) {
        CheckParameters(command, 3);

        String path = (String) command.Parameters()[0];
        String md5 = (String) command.Parameters()[1];
        String sha1 = (String) command.Parameters()[2];

        List<kotlin.Pair<DigestType, String>> hashes = new ArrayList<>();
        hashes.add(new kotlin.Pair<>(DigestType.MD5, md5));
        hashes.add(new kotlin.Pair<>(DigestType.SHA1, sha1));

        __DrivesMediator.L01SetHashesToFile(path, hashes);

        return new CommandPacket(command, new Object[]{ });
    }

    private CommandPacket SetClientDate(CommandPacket command) {
        Object[] parameters = CheckParameters(command, 1);
        // String.valueOf turns any parameter type into text, and a null parameter into the text
        // "null".
        UnitCore.Instance().SetClientDate(String.valueOf(parameters[0]));
        return new CommandPacket(command, new Object[]{});
    }

    /**
     * Target channels are rejected with IllegalArgumentException. iSCSI channels use slot 3 plus
     * their index, other channels their plain index: an iSCSI channel with index 1 uses sender 4,
     * an ordinary channel with index 2 uses sender 2.
     */
    public LargeDataSender LargeDataSenderByChannel(ATAChannel channel) {
        if (channel.IsTarget()) {
            throw new IllegalArgumentException("channel.IsTarget()");
        }

        if (channel instanceof IScsiChannel) {
            return __LargeDataSenders[3 + channel.Index()];
        }

        return __LargeDataSenders[channel.Index()];
    }
}
