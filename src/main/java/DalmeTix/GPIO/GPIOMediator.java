/*
 * Drives two USB GPIO boards through one shared instance: a main board, and an IDE extension board
 * that serves channel 8. Each exchange builds a 16-byte command holding a two-byte signature, a
 * 16-bit tag and a command byte. It writes the command to the write endpoint and reads the 16-byte
 * reply back into the same buffer. This happens under one lock, and only after the client
 * operation flag has cleared. Current-measure selection and reads, power, LEDs, a character
 * display and a beeper are built on these exchanges. StartMainTasks launches two background loops,
 * one mirroring busy channels onto LEDs and one showing network addresses on the display, which
 * run until Stop sets the stopped flag.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pair;
import Common.Pools.ByteArrayPool;

import Communication.NetworkHelper;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;

import common.ExtensionsKt;

import gpio.IdeGpioListener;
import gpio.MainGpioListener;
import gpio.measure.CurrentMeterImpl;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GPIOMediator {

    public static final int DISKSENSE_GPIO_VENDOR_ID = 42778;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 62240;
    public static final int READ_ENDPOINT_1 = 0x81;
    public static final int WRITE_ENDPOINT_1 = 0x01;

    public static final char GPIO_FIRST_SIGN = 0x47;
    public static final char GPIO_SECOND_SIGN = 0x43;

    /**
     * A set-text command carries its length in byte 6 and its text from byte 7, so 7 + 9 bytes
     * fill the 16-byte command exactly.
     */
    public static final int MAX_DISPLAY_TEXT_PORTION = 9;
    public static final int MAX_DISPLAY_SYMBOLS_IN_LINE = 16;

    /**
     * Timeout handed to every bulk write and read in this class.
     */
    public static final int DEFAULT_GPIO_TIMEOUT = 1000;

    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;
    public static final int GPIO_COMMAND_HEADER_SIZE = 5;

    /**
     * Size of every command and of every reply read back into it; an exchange counts as good only
     * when the whole buffer was transferred.
     */
    public static final int GPIO_COMMAND_SIZE = 16;

    public static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;

    public static final int ATA_CHANNEL_COUNT = 6;
    /**
     * Channel indices run 0..9; index 8 is served by the IDE board and every other index by the
     * main board (see GetByChannelIndex).
     */
    public static final int ALL_GPIO_CHANNEL_COUNT = 10;

    /**
     * Milliseconds that WaitSelectCurrentMeasureIsReady keeps polling, measured with ElapsedMS.
     */
    public static final int SELECT_CM_READY_TIMEOUT = 2000;

    /**
     * Created at class load; the constructor logs failures instead of throwing, so Instance()
     * returns this object even when board setup failed.
     */
    private static final GPIOMediator __Instance = new GPIOMediator();

    private boolean __IsStopped;

    //--Synchronization fields
    private final Object __OperationLock = new Object();
    /**
     * Serializes write/read exchanges so one thread's reply cannot be read by another; ReadMeasure
     * holds it across its write and both reads.
     */
    private final Object __GpioCommandLock = new Object();

    //If client operation performs now, Server must not perform any operations
    //via GPIO: no measuring, no (re)initialization of CM etc.
    private volatile boolean __IsClientOperationPerforming;

    //To control the client operation state, when server called CM. If server called CM,
    //we must prohibit the client call and return an error
    private volatile boolean __IsServerOperationPerforming;

    private GPIOEventHandler __EventHandler;

    /**
     * Bit n holds the LED state of channel n. The cached copy lets SetOperationLed and
     * SetAllOperationLeds skip sending when nothing changes. Both the LED task thread and
     * SetOperationLed callers write it without a lock.
     */
    private short __ChannelToLedState = 0x0000;

    private final ByteArrayPool __ByteArrayPool = new ByteArrayPool();

    private final ExecutorService __LedTaskExecutor = Executors.newSingleThreadExecutor();

    private volatile boolean __IsLedTaskEnabled = true;

    private final ExecutorService __UnitIpTaskExecutor = Executors.newSingleThreadExecutor();

    private volatile boolean __ShowUnitIP = true;

    //--Devices
    private final GPIOMainDevice __GpioMainDevice = new GPIOMainDevice(__OperationLock);
    private final GPIOIdeExtensionDevice __GpioIdeDevice = new GPIOIdeExtensionDevice(__OperationLock);

    /**
     * Clears both operation flags and opens both boards; any failure is only logged, so building
     * the singleton does not throw.
     */
    public GPIOMediator() {
        try {
            //fix the invalid state
            SetServerOperationPerforming(false);
            SetClientOperationPerforming(false);

            __GpioMainDevice.Initialize();
            __GpioIdeDevice.Initialize();

        } catch ( Throwable e ) {
            AtolaLogger.WriteCritical(e);
        }
    }

    /**
     * Listeners start before the loops, and the unit is reported ready last; an exception at any
     * step is logged and skips the steps after it.
     */
    public void StartMainTasks(){
        try {
            MainGpioListener.INSTANCE.Start();
            IdeGpioListener.INSTANCE.Start();
            StartLedTask();
            StartUnitIpTask();

            SetUnitReady( true );

        } catch ( Throwable e ) {
            AtolaLogger.WriteCritical(e);
        }
    }

    public void TryInitializeGpioIde(){
        __GpioIdeDevice.Initialize();
    }

    public final AtomicInteger __Tag = new AtomicInteger(0);

    /**
     * Bytes 2 and 3 carry the low 16 bits of the tag, high byte first: tag 0x1234 gives 0x12 then
     * 0x34, and tag 65536 gives 0x00 0x00 again. Bytes from 5 on stay zero for the caller to fill.
     * The atomic counter gives concurrent callers distinct tags.
     */
    public byte[] CreateGpioCommand(byte commandByte){
        int tag = __Tag.getAndIncrement();

        byte[] result = new byte[GPIO_COMMAND_SIZE];

        result[0] = (byte)GPIO_FIRST_SIGN;
        result[1] = (byte)GPIO_SECOND_SIGN;

        result[2] = (byte)(tag >> 8);
        result[3] = (byte)tag;

        result[4] = commandByte;

        return result;
    }

    public byte[] CreateGpioCommand(byte commandByte, byte feature){
        byte[] result = CreateGpioCommand(commandByte);

        result[5] = feature;

        return result;
    }

    /**
     * Same layout as the two-argument CreateGpioCommand, but the buffer comes from the pool; every
     * caller here returns it with Free after the exchange.
     */
    public byte[] CreateGpioCommandFromPool(byte commandByte, byte feature){
        int tag = __Tag.getAndIncrement();
        byte[] result = __ByteArrayPool.Allocate(GPIO_COMMAND_SIZE);

        result[0] = (byte)GPIO_FIRST_SIGN;
        result[1] = (byte)GPIO_SECOND_SIGN;

        result[2] = (byte)(tag >> 8);
        result[3] = (byte)tag;

        result[4] = commandByte;
        result[5] = feature;

        return result;
    }

    /**
     * First stops measuring and selects channels 0..5 and 8, then calibrates the same ports in
     * that order.
     */
    public void CalibrateCurrentMeter(){
        //---Disable measure, before the calibration
        InitializeCurrentMeasure();

        for ( int gpioIndex = 0; gpioIndex < ATA_CHANNEL_COUNT; gpioIndex++ ) {
            CurrentMeterImpl.INSTANCE.CalibratePort(gpioIndex);
        }
        //Calibrate OE
        CurrentMeterImpl.INSTANCE.CalibratePort( 8 );
    }

    /**
     * false addresses the IDE board and true the main board (see GetGpioDevice), so measuring
     * stops on both boards before selection starts.
     */
    private void InitializeCurrentMeasure(){
        Instance().SendStopMeasure(false);
        Instance().SendStopMeasure(true);

        for (int gpioIndex = 0; gpioIndex < ATA_CHANNEL_COUNT; gpioIndex++ ) {
            GPIOMediator.Instance().SelectCurrentMeasure(gpioIndex,
                    SELECT_CM_READY_TIMEOUT);
        }
        GPIOMediator.Instance().SelectCurrentMeasure(8, SELECT_CM_READY_TIMEOUT);
    }

    /**
     * Every 10 ms, while a handler is attached and the task is enabled, builds a mask of busy
     * channels; channels 3 and 8 busy give 0x0108. An exception is logged and ends the loop for
     * good.
     */
    private void StartLedTask(){
        __LedTaskExecutor.submit(()-> {
            try {
                while ( !__IsStopped ) {

                    if ( __EventHandler != null && __IsLedTaskEnabled ) {
                        short ledState = 0;

                        for (int gpioIndex = 0; gpioIndex < ALL_GPIO_CHANNEL_COUNT; gpioIndex++) {
                            short enabledBit = (short) (__EventHandler.IsChannelBusy(gpioIndex) ? 1 : 0);
                            ledState |= enabledBit << gpioIndex;
                        }

                        SetAllOperationLeds(ledState);
                    }

                    Helper.ThreadSleep(10);
                }

            } catch ( Throwable e ) {
                AtolaLogger.Write( e );
            }
        });
    }

    /**
     * Only gates the loop; nothing here sends a command to change the LEDs already set.
     */
    public void SwitchLedTask( boolean enable ){
        __IsLedTaskEnabled = enable;
    }

    public boolean IsLedTaskEnabled(){
        return __IsLedTaskEnabled;
    }

    /**
     * Every 2 s while enabled, re-reads the address text and rewrites the display when the text
     * changed or more than 30 s passed since the last write. Up to two newline-separated addresses
     * go to line one and line two. With no address, the cable message is written once, and
     * currentDisplayText remembers that it was shown.
     */
    private void StartUnitIpTask() {
        __UnitIpTaskExecutor.submit(()-> {
            try {
                String currentDisplayText = "";
                Stopwatch mandatoryUpdateWatch = Stopwatch.createStarted();

                while ( !__IsStopped ) {

                    if ( __ShowUnitIP ) {

                        String ips = NetworkHelper.RefreshConnection();

                        boolean isTimeToUpdateIPs =
                                !ips.equals( currentDisplayText ) ||
                                        mandatoryUpdateWatch.elapsed( TimeUnit.SECONDS ) > 30;

                        if ( !ips.isEmpty() && isTimeToUpdateIPs ) {
                            mandatoryUpdateWatch.reset();
                            mandatoryUpdateWatch.start();

                            DisplayClear();

                            String[] ip = ips.split( "\n" );

                            for ( int i = 0; i < Math.min( ip.length, 2 ); i++) {
                                if ( i == 0 ) {
                                    DisplaySetPositionFirstLine();

                                } else {
                                    DisplaySetPositionSecondLine();
                                }

                                DisplayWriteText( ip[i] );
                            }

                            currentDisplayText = ips;

                        } else if ( ips.isEmpty() && !currentDisplayText.equals( "Plug ethernet cable" ) ) {
                            //Short pause before showing the message
                            Helper.ThreadSleep( 200 );

                            currentDisplayText = "Plug ethernet cable";
                            DisplayClear();
                            DisplayWriteText("Plug ethernet");
                            DisplaySetPositionSecondLine();
                            DisplayWriteText("cable");
                        }
                    } else if ( !currentDisplayText.isEmpty() ) {
                        currentDisplayText = "";
                    }

                    Helper.ThreadSleep(2000);
                }

            } catch ( Throwable e ) {
                AtolaLogger.Write( e );
            }
        });
    }

    public void ShowUnitIP( boolean value ){
        __ShowUnitIP = value;
    }

    /**
     * Returns the write result when it is negative, else the read count. The reply overwrites the
     * command buffer, so callers read result bytes from the same array afterwards. The server flag
     * is cleared in finally, even when the transfer throws.
     */
    private int RunCommand(GPIOUsbDevice gpioDevice, byte[] command) {

        synchronized (__GpioCommandLock) {
            try {
                EnableServerOperationPerforming();

                //number of bytes actually transferred or LIBUSB_ERROR code on failure
                int writeRes = gpioDevice.UsbBulkWrite(WRITE_ENDPOINT_1, command, GPIO_COMMAND_SIZE,
                        DEFAULT_GPIO_TIMEOUT);

                if(writeRes < 0 ) {
                    return writeRes;
                }

                //The reply is read back into the command buffer
                int transferredBytes = gpioDevice.UsbBulkRead(READ_ENDPOINT_1, command, GPIO_COMMAND_SIZE,
                        DEFAULT_GPIO_TIMEOUT);

                return transferredBytes;

            } finally {
                SetServerOperationPerforming(false);
            }
        }
    }

    /**
     * Makes at most two attempts; success means the whole buffer was transferred on the last one.
     */
    private boolean RunWithRetry(GPIOUsbDevice gpioDevice, byte[] command){
        int byteCount = RunCommand(gpioDevice, command);

        if (byteCount != command.length) {
            byteCount = RunCommand(gpioDevice, command);
        }

        return byteCount == command.length;
    }

    /**
     * Busy-waits in 1 ms steps; callers hold __GpioCommandLock meanwhile, so other command threads
     * queue behind a long client operation.
     */
    private void EnableServerOperationPerforming() {
        while (__IsClientOperationPerforming) {
            Helper.ThreadSleep(1);
        }
        SetServerOperationPerforming(true);
    }

    /**
     * Tests feature byte 5 against the value that SetPower writes there.
     */
    public static boolean IsPowerCommand(byte[] bytes) {
        return bytes != null && bytes[5] == 16;
    }

    /**
     * The result byte sits at offset 6 of the reply that overwrote the command.
     */
    private byte GetCommandResult(byte[] command) {
        return command[6];
    }

    /**
     * Channels 0 and 8 share the default address, 1..5 each have their own, and any other index
     * also falls back to the default.
     */
    private short GetMeasureAddressForChannel(int channelIndex) {

        final short DEFAULT_ADDRESS = 0x4140;

        switch (channelIndex) {
            case 0:
            case 8:
                return DEFAULT_ADDRESS;
            case 1:
                return 0x4342;
            case 2:
                return 0x4544;
            case 3:
                return 0x4746;
            case 4:
                return 0x4948;
            case 5:
                return 0x4B4A;
            default:
                return DEFAULT_ADDRESS;
        }
    }

    /**
     * The first read fills destination with measure data and the second reads the 16-byte reply.
     * The pair is (reply count, data count); when the first read fails the reply count is -1, so
     * the caller's length check fails.
     */
    private Pair<Integer, Integer> ReadMeasureTwice(boolean useMainGpio, byte[] destination,
                                                    byte[] tmpReplyBuffer) {
        int firstReadResult = GetGpioDevice(useMainGpio).UsbBulkRead(READ_ENDPOINT_1,
                destination, destination.length, DEFAULT_GPIO_TIMEOUT);

        if (firstReadResult < 0) {
            return new Pair<>(-1, firstReadResult); //-1 means other read status;
        }

        //Second read takes the command reply
        int secondReadResult = GetGpioDevice(useMainGpio).UsbBulkRead(READ_ENDPOINT_1,
                tmpReplyBuffer, tmpReplyBuffer.length, DEFAULT_GPIO_TIMEOUT);
        return new Pair<>(secondReadResult, firstReadResult);
    }

    /**
     * Writes a tagged request, then reads the data and the reply while holding the command lock.
     * It succeeds only with a full reply, the reply signature and a zero status nibble, and
     * returns the number of data bytes read. Every failure throws GPIOException.
     */
    public Integer ReadMeasure(boolean useMainGpio, byte[] destination) throws GPIOException {
        final byte[] tmpReplyBuffer = new byte[GPIO_COMMAND_SIZE];
        byte[] writeBuffer;

        //we need tagging for map request to a corresponding response
        writeBuffer = CreateGpioCommand((byte) 9);

        synchronized (__GpioCommandLock) {
            try {
                EnableServerOperationPerforming();
                int result = GetGpioDevice(useMainGpio).UsbBulkWrite(WRITE_ENDPOINT_1, writeBuffer,
                        GPIO_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);

                if (result != GPIO_COMMAND_SIZE) {
                    throw new GPIOException("Failed to run read measure buffer command");
                }

                Pair<Integer, Integer> readMeasureResult = ReadMeasureTwice(useMainGpio,
                        destination, tmpReplyBuffer);

                if (readMeasureResult.GetFirst() != tmpReplyBuffer.length) {
                    throw new GPIOException("Failed to run read measure command");
                }

                // Only the low nibble counts: a byte of 0x23 gives status 3.
                byte status = (byte) (tmpReplyBuffer[4] & 0x0000000F);

                //Reply signature is 'G', 'R'
                if (tmpReplyBuffer[0] != GPIO_FIRST_SIGN ||
                        tmpReplyBuffer[1] != 'R') {
                    throw new GPIOException("Invalid GPIO Signature");

                } else if (status != 0) {
                    AtolaLogger.WriteError("Bad status( " + status + ")on Read Measure Command");

                    throw new GPIOException("Bad status( " + status + ")on Read Measure Command");
                }
                return readMeasureResult.GetSecond();
            } finally {
                SetServerOperationPerforming(false);
            }
        }
    }

    /**
     * Address 0x4342 for channel 1 goes out as command[6]=0x42 and command[7]=0x43. The board is
     * chosen by channel index, so channel 8 goes to the IDE board.
     */
    private boolean SelectCurrentMeasureExecute(int channelIndex) {
        short address = GetMeasureAddressForChannel(channelIndex);

        byte[] command = CreateGpioCommand((byte) 13,
                GPIOSelectCmFeature.EXECUTE);
        command[6] = (byte) (address & 0x0000_00FF);
        command[7] = (byte) ((address >> 8) & 0x0000_00FF);

        return RunWithRetry(GetByChannelIndex(channelIndex), command);
    }

    /**
     * Sends RESULT every 50 ms until reply byte 5 is 1 or the timeout passes. Byte 6 of the last
     * good but not-ready reply is logged, and a failed exchange keeps the previous report.
     */
    private boolean WaitSelectCurrentMeasureIsReady(int channelIndex, int timeout ){
        byte errorReport = 0;

        Stopwatch timer = Stopwatch.createStarted();
        while(ExtensionsKt.ElapsedMS(timer) <= timeout){
            byte[] command = CreateGpioCommand((byte) 13,
                    GPIOSelectCmFeature.RESULT);

            if(RunWithRetry(GetByChannelIndex(channelIndex), command)) {
                boolean isReady = command[5] == 1;

                if (isReady) {
                    return true;
                }
                errorReport = command[6];
            }

            Helper.ThreadSleep(50);
        }

        AtolaLogger.WriteError("SelectCurrentMeasureResult: not ready. Error report: " + errorReport);

        return false;
    }

    /**
     * The execute step must succeed before readiness is polled; either failing returns false.
     */
    public boolean SelectCurrentMeasure(int channelIndex, int timeout) {

        if(!SelectCurrentMeasureExecute(channelIndex)){
            return false;
        }
        return WaitSelectCurrentMeasureIsReady(channelIndex, timeout);

    }

    /**
     * Start and stop differ only in feature byte 1 versus 0.
     */
    public boolean SendStartMeasure(boolean useMainGpio) {
        byte[] command = CreateGpioCommand((byte) 5,
                (byte) 1);
        return RunWithRetry(GetGpioDevice(useMainGpio), command);
    }

    public boolean SendStopMeasure(boolean useMainGpio) {
        byte[] command = CreateGpioCommand((byte) 5,
                (byte) 0);
        return RunWithRetry(GetGpioDevice(useMainGpio), command);
    }

    /**
     * Reply bytes 5..15, the eleven bytes up to the end of the 16-byte buffer, form the state
     * parsed by UnitState or IdeUnitState.
     */
    private byte[] GetUnitState( GPIOUsbDevice gpioDevice ){

        byte[] command = CreateGpioCommand((byte) 12);
        RunWithRetry( gpioDevice, command);

        byte[] result = new byte[11];
        System.arraycopy(command, 5, result, 0, result.length);

        return result;
    }

    /**
     * Each call runs a fresh exchange; no state is cached.
     */
    public IdeUnitState IdeUnitState() {
        return new IdeUnitState( GetUnitState( __GpioIdeDevice ) );
    }

    public UnitState UnitState() {
        return new UnitState( GetUnitState( __GpioMainDevice ) );
    }

    /**
     * State of the main GPIO board, read anew through the single instance.
     */
    public static UnitState GetMainGpioState() {
        return Instance().UnitState();
    }

    /**
     * Returns early when the cached bit already matches. Otherwise it updates the cache and sends
     * a single-channel command, with the channel in byte 6 and 1 or 0 in byte 7. The next LED task
     * pass may overwrite this with the busy mask.
     */
    public void SetOperationLed( int channelIndex, boolean value ) {

        if ( GetOperationLed( channelIndex ) == value ) {
            return;
        }

        short enableMask = (short)(1 << channelIndex);

        if ( value ) {
            __ChannelToLedState |= enableMask;
        } else {
            __ChannelToLedState &= ~enableMask;
        }

        byte[] command = CreateGpioCommandFromPool( (byte) 4,
                                              (byte) 17 );
        command[6] = (byte)channelIndex;
        command[7] = (byte)( value ? 1 : 0 );

        RunWithRetry(__GpioMainDevice, command);

        __ByteArrayPool.Free( command );
    }

    /**
     * Sends the whole mask low byte first: 0x0108 goes out as 0x08 then 0x01. The cache is updated
     * before sending.
     */
    private void SetAllOperationLeds( short ledState ){

        if (__ChannelToLedState == ledState) {
            return;
        }
        __ChannelToLedState = ledState;

        byte[] command = CreateGpioCommandFromPool((byte) 4,
                (byte) 18);
        command[6] = (byte) (ledState & 0x000000FF);
        command[7] = (byte) ((ledState >> 8) & 0x000000FF);

        RunWithRetry(__GpioMainDevice, command);

        __ByteArrayPool.Free(command);
    }

    /**
     * With mask 0x0108, channel 3 gives (0x0108 >> 3) & 1 = 1, so true.
     */
    public boolean GetOperationLed( int channelIndex ) {
        return ( ( __ChannelToLedState >> channelIndex ) & 1 ) == 1;
    }

    public static GPIOMediator Instance(){
        return __Instance;
    }

    /**
     * Signals the IDE board only when it is initialized; uses single attempts with no retry.
     */
    public void SetUnitReady( boolean isReady ) {
        RunCommand( __GpioMainDevice, CreateUnitReadyCommand( isReady ) );
        if ( __GpioIdeDevice.IsInitialized() ) {
            RunCommand( __GpioIdeDevice, CreateUnitReadyCommand( isReady ) );
        }
    }

    private byte[] CreateUnitReadyCommand( boolean isReady ) {
        byte[] command = CreateGpioCommand( (byte) 4,
                                            (byte) 14 );
        command[6] = (byte)(isReady ? 1: 0);
        return command;
    }

    public final boolean IsClientOperationPerforming(){
        return __IsClientOperationPerforming;
    }

    public final void SetClientOperationPerforming(boolean value){
        __IsClientOperationPerforming = value;
    }

    public final boolean IsServerOperationPerforming(){
        return __IsServerOperationPerforming;
    }

    public final void SetServerOperationPerforming(boolean value){
        __IsServerOperationPerforming = value;
    }

    /**
     * Both loops exit at their next flag check; the devices are closed right away.
     */
    public void Stop(){
        __IsStopped = true;

        __GpioMainDevice.Close();
        __GpioIdeDevice.Close();
    }

    public boolean IsInitialized() {
        return __GpioMainDevice.IsInitialized();
    }

    public boolean IsGpioIdeInitialized() {
        return __GpioIdeDevice.IsInitialized();
    }

    public final boolean IsWriteProtectedSource(){
        return __GpioMainDevice.IsWriteProtectionEnabled();
    }

    /**
     * Clearing the client flag releases any thread spinning in EnableServerOperationPerforming.
     */
    public void ResetOperations(){
        SetClientOperationPerforming(false);
        SetServerOperationPerforming(false);
    }

    /**
     * Single attempt; reply byte 6 equal to 1 means pressed.
     */
    public boolean HardResetButtonPressed(){
        byte[] cmd = CreateGpioCommand((byte) 3,
                                       (byte) 15);

        RunCommand(__GpioMainDevice, cmd);

        byte result = GetCommandResult(cmd);

        return result == 1;
    }

    /**
     * Index 8 asks the IDE board, whose state takes no index; every other index selects a bit of
     * the main board state.
     */
    public boolean DevicePower(int gpioIndex){
        if ( IsMainGpioIndex( gpioIndex ) ) {
            return UnitState().GetPower(gpioIndex);
        } else {
            return IdeUnitState().GetPower();
        }
    }

    public boolean DevicePowerFault(int gpioIndex){
        if ( IsMainGpioIndex( gpioIndex ) ) {
            return UnitState().GetPowerFault(gpioIndex);
        } else {
            return IdeUnitState().GetPowerFault();
        }
    }

    /**
     * The main board gets the channel index in byte 6, while the IDE board always gets 0.
     */
    public void SetPower(int gpioIndex, boolean value) {
        GPIOUsbDevice gpio = GetByChannelIndex(gpioIndex);

        byte[] command = CreateGpioCommandFromPool((byte) 4,
                                             (byte) 16);

        command[6] = (byte) ( IsMainGpioIndex(gpioIndex) ? gpioIndex : 0 );
        command[7] = (byte) ( value ? 1 : 0 );

        RunWithRetry(gpio, command);

        __ByteArrayPool.Free(command);
    }

    public void AttachEventHander(GPIOEventHandler handler){

        __EventHandler = handler;

        __GpioMainDevice.AttachEventHander(handler);
        __GpioIdeDevice.AttachEventHander(handler);
        // An IDE board found before the handler came is announced now, so the bridge opens.
        if (__GpioIdeDevice.IsInitialized()) {
            handler.InIdeStateChange(true);
        }
    }

    private byte[] CreateDisplayTechCommand(byte techCommand){
        byte[] command = CreateGpioCommand((byte) 14,
                                           (byte) 0);
        command[6] = techCommand;
        return command;
    }

    /**
     * checkArgument throws IllegalArgumentException for more than nine bytes.
     */
    private byte[] CreateSetTextDisplayCommand(byte[] textBytes){
        Preconditions.checkArgument(textBytes.length <= MAX_DISPLAY_TEXT_PORTION);

        byte[] command = CreateGpioCommand((byte) 14,
                                           (byte) 2);
        command[6] = (byte)textBytes.length;

        System.arraycopy(textBytes, 0, command, 7, textBytes.length);

        return command;
    }

    /**
     * Clear and home are two separate exchanges on the main board.
     */
    public void DisplayClear(){

        byte[] cmd = CreateDisplayTechCommand((byte) 1);
        RunCommand(__GpioMainDevice, cmd);
        DisplaySetHome();
    }

    public void DisplaySetHome(){
        byte[] cmd = CreateDisplayTechCommand((byte) 2);
        RunCommand(__GpioMainDevice, cmd);
    }

    /**
     * The second line start 0x40 becomes 0xC0; positions above 0x4F are rejected.
     */
    public void DisplaySetPosition(byte position){
        Preconditions.checkArgument(position <= 0x4F);

        //Set address tech command: high bit plus the position
        byte[] cmd = CreateDisplayTechCommand((byte)( 0x80 | position));
        RunCommand(__GpioMainDevice, cmd);
    }

    public void DisplayWriteChar(char value){
        byte[] command = CreateGpioCommand((byte) 14,
                                           (byte) 1);
        command[6] = (byte)value;
        RunCommand(__GpioMainDevice, command);
    }

    public void DisplayWriteText(String text){

        final Iterable<String> parts = Splitter.fixedLength(MAX_DISPLAY_TEXT_PORTION).split(text);

        for(String part: parts) {
            byte[] cmd = CreateSetTextDisplayCommand(part.getBytes());

            RunCommand(__GpioMainDevice, cmd);
        }
    }

    public void DisplaySetPositionFirstLine(){
        DisplaySetPosition((byte)0);
    }

    public void DisplaySetPositionSecondLine(){
        //Second display line starts at address 0x40
        DisplaySetPosition((byte)0x40);
    }

    /**
     * Twenty bytes give ceil(20/9) = 3 portions. copyOfRange pads past the end with zeros, so the
     * last portion is 2 data bytes plus 7 zero bytes. An empty array sends nothing.
     */
    public void DisplayWriteBytes(byte[] bytes){
        int portions = (int)Math.ceil((double)bytes.length / MAX_DISPLAY_TEXT_PORTION);

        for(int i = 0 ; i < portions; i++){
            int from = i * MAX_DISPLAY_TEXT_PORTION;

            byte[] portionToWrite = Arrays.copyOfRange(bytes, from, from + MAX_DISPLAY_TEXT_PORTION);
            byte[] cmd = CreateSetTextDisplayCommand(portionToWrite);

            RunCommand(__GpioMainDevice, cmd);
        }
    }

    /**
     * Copies up to 10 sound bytes from offset 6, filling through byte 15; longer arrays are cut
     * off.
     */
    public void Beep(byte[] sound) {

        byte[] command = CreateGpioCommand((byte) 6,
                (byte) 1);

        System.arraycopy(sound, 0, command, 6, Math.min(sound.length, 10));

        RunWithRetry(__GpioMainDevice, command);
    }

    public GPIOUsbDevice GetGpioDevice(boolean useMainGpio) {
        return useMainGpio ? __GpioMainDevice : __GpioIdeDevice;
    }

    /**
     * Throws IllegalArgumentException for any index outside 0..9.
     */
    public GPIOUsbDevice GetByChannelIndex(int channelIndex) {

        if (channelIndex < 0 || channelIndex >= GPIOMediator.ALL_GPIO_CHANNEL_COUNT) {
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex >= 10");
        }

        return channelIndex == 8 ? __GpioIdeDevice : __GpioMainDevice;
    }

    public boolean IsStopped(){
        return __IsStopped;
    }

    /**
     * No range check: any index other than 8, even a negative one, counts as main.
     */
    public static boolean IsMainGpioIndex(int gpioIndex) {
        return gpioIndex != 8;
    }
}
