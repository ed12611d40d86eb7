package DalmeTix.IDEBridge;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.Helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge's IDE communications controller.
 */
public class IDEBridgeController extends HDDController {

    /** Index of the GPIO chip associated with the IDEBridgeController. */
    public static final int GPIO_INDEX = 8;

    /** Virtual ATA channel. */
    public IDEBridgeChannel SourceChannel() {
        // Returns null when there are no channels or the first is not an IDEBridgeChannel.
        return Channels().isEmpty() || !(Channels().get(0) instanceof IDEBridgeChannel) ? null : (IDEBridgeChannel)Channels().get(0);
    }

    private final ExecutorService __Executor;

    /** Ctor, creates the parent controller class and prepares the executor. */
    public IDEBridgeController() {
        super(0, "IDE Bridge Controller",
                DeviceRecognizer.AddUnitTypeToName("IDE Bridge Controller"), true);
        // A single worker thread, so channel reinitializations run one at a time in submission
        // order.
        __Executor = Executors.newSingleThreadExecutor();
    }

    /** Lock used when channel is being reinitialized after power has changed. */
    private boolean __InitInProgress = false;

    @Override
    public IDEBridgeDisk FindSourceDisk() {
        IDEBridgeDisk result = null;
        // Unlike SourceChannel, this expects channel 0 to exist and to be an IDEBridgeChannel.
        IDEBridgeChannel channel = (IDEBridgeChannel) Channels().get(0);
        int deviceId = channel.Devices()[0].OSDeviceId();
        // Probes master first and the slave only if no disk is detected on master. Each probe
        // waits up to 20000 ms.
        ATADeviceLocation location = ATADeviceLocation.dlMaster;
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
            location = ATADeviceLocation.dlSlave;
            deviceId = channel.Devices()[1].OSDeviceId();
            identifyData = channel.IdentifyDevice(ATADeviceLocation.dlSlave, 20000);
            if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
                return null;
            }
        }
        result = new IDEBridgeDisk(channel,
                location, deviceId, identifyData.DeviceInfo());
        return result;
    }

    /** Called when IDE Bridge HDD connection has been established. */
    @Override
    public void OnConnectionEstablished() {
    }

    /**
     * Called when GPIO power for the current IDB unit has changed.
     * @param value Power state.
     */
    public void OnPowerChanged(boolean value) {
        IDEBridgeChannel ideChannel = SourceChannel();
        if (ideChannel == null) return;

        // Reinitializes only slave channels. While the flag is set, further power events are
        // ignored until the scheduled reinit clears it.
        if (ideChannel.IsSlave() && !__InitInProgress) {
            __InitInProgress = true;
            // Blocks the caller for 500 ms; with the worker's 3500 ms wait, reinit starts about 4
            // s after the power change.
            Helper.ThreadSleep(500);
            __Executor.submit(new Runnable() {
                @Override
                public void run() {
                    Helper.ThreadSleep(3500);
                    ideChannel.ReinitChannel();
                    __InitInProgress = false;
                }
            });
        }
    }

    /**
     * Closes controller.
     */
    @Override
    public void Close() {
        super.Close();
        SourceChannel().Close();
    }

    /**
     * Sets up MSC BOT device attached to the IDEBridgeChannel.
     */
    public void Initialize() {
        SourceChannel().ReinitializeMSCBOTDevice();
    }
}
