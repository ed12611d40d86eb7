/*
 * Drives one SATA disk over an AHCIChannel: sector reads and writes, verify, native-max and
 * set-max, the device configuration overlay, SMART, and SCT temperature history, each sent to the
 * channel as a FIS or an ATA register command. The logical sector size is read from identify data
 * in the constructor and again in UpdateIdentifyData, and SectorSize() feeds it into transfer
 * sizes and portion offsets. The ByteBuffer entry points DoReadSectors and DoWriteSectors borrow a
 * native buffer through the channel's RunWithNativeBuffer and delegate to DoReadWithResult and
 * DoWriteWithResult. Those split 28-bit commands over 256 sectors into portions. Each sector read,
 * write and verify path first asks the emulator's GetDestructionATAStatus and returns that status
 * instead of reaching the disk when it is not OK.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
* Class implement AHCI dependent disk
*/
public class AHCIDisk extends ATADisk implements ISmartSupportedDevice {
    /**
     * The timeout passed to WaitRDY in WaitBeforeReadWrite.
     */
    public static final int PRE_READ_WRITE_TIMEOUT = 5000;
    /**
     * A 2 MiB staging buffer owned by this disk and used by ReadInPortions. It is rewound and
     * resized on each call rather than reallocated.
     */
    private final CopyBuffer __TemporaryReadBuffer;
    /**
     * Bytes per logical sector. It starts at 512 until the constructor reads identify data, and
     * UpdateIdentifyData refreshes it.
     */
    private int __LogicalSectorSize = 512;

    public AHCIDisk( ATAChannel channel, byte[] identifyData ) {
        super( channel,
                ATADeviceLocation.dlMaster,
                -1,
                identifyData );

        // The disk acts as its own command factory, so the Create*SectorsCommand overrides below
        // supply the AHCI command objects.
        SetCommandFactory( this );
        __TemporaryReadBuffer = new CopyBuffer( 2 * 1048576 );//2Mb
        __LogicalSectorSize = GetLogicalSectorSize( identifyData );
    }

    /**
     * Reads LBCount sectors in portions of at most 256, advancing lba, offset and readSectors
     * together. For example, with 512-byte sectors and LBCount 600, the portions are 256, 256 and
     * 88 sectors at offsets 0, 131072 and 262144. Each portion is staged in __TemporaryReadBuffer,
     * which is copied back into buffer once all portions succeed. The success result carries the
     * elapsed milliseconds multiplied by 1,000,000, that is, nanoseconds.
     */
    private ATAResultWithData ReadInPortions( byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout ) {
        AHCIChannel channel = AHCIChannel();
        long lba = LBA;
        int offset = 0;
        int readSectors = 0;
        long stopwatchTime = 0;
        // The total byte count. The staging buffer is given this size before the loop, and the
        // caller's buffer after it.
        final int transferSize = LBCount * SectorSize();
        __TemporaryReadBuffer.Buffer().rewind();
        __TemporaryReadBuffer.SetSize( transferSize );
        final Stopwatch sw = Stopwatch.createStarted();

        try {
            while( readSectors < LBCount ) {
                final int sectorsToRead = Math.min( 256, LBCount - readSectors );
                final int portionSize = sectorsToRead * SectorSize();

                // Checked again for every portion. A non-OK emulator status takes the place of the
                // channel call and is returned by the check below.
                final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( AHCIChannel(), LBA, LBCount, true /* toRead */ );
                // The cast of timeout - stopwatchTime gives the first portion the full timeout and
                // each later portion only what remains.
                final ATAResultWithData res = badEmulatorResult.IsOK()
                        ? channel.RunFisRead( ataCommand, buffer, lba, sectorsToRead, offset,
                                              portionSize, (int)( timeout - stopwatchTime ) )
                        : badEmulatorResult;

                stopwatchTime = sw.elapsed( TimeUnit.MILLISECONDS );

                //Any non ok statuses should be returned as the result.
                if( !res.IsOK() ) {
                    // Any non-OK status ends the whole read at once. Sectors already read stay
                    // only in the staging buffer and are never copied back into buffer.
                    return res;
                }

                // Checked only after a successful portion, so a portion that finishes past the
                // deadline still yields ataDRQTimeout. The byte count it reports covers only the
                // earlier portions.
                if( stopwatchTime > timeout ) {
                    return new ATAResultWithData( ATAResult.ataDRQTimeout, stopwatchTime,
                                                  readSectors * SectorSize() );
                }

                // Gathers each portion into the staging buffer at the same offset, so the staging
                // buffer holds the whole transfer in LBA order when the loop ends.
                buffer.CopyWithTargetOffset( __TemporaryReadBuffer, offset, portionSize );

                lba += sectorsToRead;
                offset += sectorsToRead * SectorSize();
                readSectors += sectorsToRead;
            }

            // Reached only when every portion succeeded. The buffer is resized to the full
            // transfer and the staged data copied back into it from offset 0.
            buffer.SetSize( transferSize );
            __TemporaryReadBuffer.CopyWithTargetOffset( buffer, 0, transferSize );

            return new ATAResultWithData( ATAResult.ataOk, stopwatchTime * 1000000L, transferSize );
        }
        finally {
            // Guava's Stopwatch.stop throws IllegalStateException on a stopwatch that is not
            // running, hence the check.
            if( sw.isRunning() ) {
                sw.stop();
            }
        }
    }

    /**
     * Writes LBCount sectors in portions of at most 256 from a private copy of the caller's data.
     * It uses the same remaining-time, error and deadline rules as ReadInPortions. Success reports
     * the elapsed milliseconds and LBCount * SectorSize() bytes, while a deadline overrun reports
     * only the bytes of earlier portions.
     */
    private ATAResultWithData WriteInPortions( byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout ) {
        AHCIChannel channel = AHCIChannel();
        long lba = LBA;
        int offset = 0;
        int writtenSectors = 0;
        long stopwatchTime = 0;

        // The copy is taken before the stopwatch starts, so copying the data does not count
        // against the timeout.
        final CopyBuffer temporaryBuffer = new CopyBuffer( LBCount * 512 );
        buffer.CopyWithTargetOffset( temporaryBuffer, 0, temporaryBuffer.Buffer().capacity() );

        final Stopwatch sw = Stopwatch.createStarted();

        try {
            while( writtenSectors < LBCount ) {
                final int sectorsToWrite = Math.min( 256, LBCount - writtenSectors );
                final int transferSize = sectorsToWrite * SectorSize();

                temporaryBuffer.ShiftData( offset, transferSize );

                final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( channel, LBA, LBCount, false /* toRead */ );
                // Each portion passes the same offset into temporaryBuffer that ShiftData was just
                // given, and gets only the remaining time.
                final ATAResultWithData res = badEmulatorResult.IsOK()
                        ? channel.RunFisWrite( ataCommand, temporaryBuffer, lba, sectorsToWrite, offset,
                                               transferSize, (int)( timeout - stopwatchTime ) )
                        : badEmulatorResult;

                stopwatchTime = sw.elapsed( TimeUnit.MILLISECONDS );

                //Any non ok statuses should be returned as the result.
                if( !res.IsOK() ) {
                    return res;
                }

                if( stopwatchTime > timeout ) {
                    return new ATAResultWithData( ATAResult.ataDRQTimeout, stopwatchTime,
                                                  writtenSectors * SectorSize() );
                }

                lba += sectorsToWrite;
                offset += sectorsToWrite * SectorSize();
                writtenSectors += sectorsToWrite;
            }

            return new ATAResultWithData( ATAResult.ataOk, stopwatchTime, LBCount * SectorSize() );
        }
        finally {
            if( sw.isRunning() ) {
                sw.stop();
            }
        }
    }

    private int GetLogicalSectorSize( byte[] identifyData ) {
        // Bit 4 of identify byte 213 controls the lookup. When it is set, GetWord(117) is taken as
        // a size in 16-bit words and doubled to bytes, so 2048 gives 4096. When it is clear, the
        // size is 512.
        boolean isLogicalSectorSizeSUpported = ( ( ( identifyData[213] >> 4 ) & 0x01 ) == 1 );
        if( isLogicalSectorSizeSUpported ) {
            return GetWord( (byte)117 ) * 2;
        }
        else {
            return 512;
        }
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand( byte[] byteData, long LBA, int LBCount, int timeout ) {
        WriteSectorsCommand command = new AHCIWriteSectorsCommand( this, byteData, LBA, LBCount, timeout );
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand( CopyBuffer copyBuffer, long LBA, int LBCount, int timeout ) {
        WriteSectorsCommand command = new AHCIWriteSectorsCommand( this, copyBuffer, LBA, LBCount, timeout );
        return command;
    }

    /**
     * Builds an AHCIReadSectorsCommand bound to this disk and passes every parameter through Set,
     * whereas the write variants pass theirs to the constructor.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand( long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount ) {
        ReadSectorsCommand command = new AHCIReadSectorsCommand( this );
        command.Set( LBA, LBCount, mode, timeout, useReadlong, allocationCount );
        return command;
    }

    public AHCIChannel AHCIChannel() {
        return (AHCIChannel)__Channel;
    }

    @Override
    public void Uninstall() {
        Stop();
    }

    /**
     * The disk counts as identified only when the identify data is exactly 512 bytes and both the
     * model and the serial number are non-empty.
     */
    public boolean IsIdentified() {
        return ( __IdentifyData.length == 512 &&
                    !Model().isEmpty() &&
                    !SerialNumber().isEmpty() );
    }

    /**
     * Returns a fixed id without opening anything, and Close(int) does nothing with it.
     */
    @Override
    public int OpenDevice( boolean readMode, boolean writeMode ) {
        return 999;
    }

    @Override
    public void Close( int deviceId ) {
    }

    /**
     * Reads through a native buffer lent by the channel and copies SectorSize() * LBCount bytes
     * into buffer, which needs that much room remaining or put throws BufferOverflowException. The
     * return value is 65536 on timeout, -1 on error, and otherwise the channel's status and error
     * bytes combined by ATAStatus.
     */
    @Override
    public int DoReadSectors( final ByteBuffer buffer, int deviceId, final boolean LBA48Supported, final boolean useDMA, final long LBA, final int LBCount, final int timeout ) {
        Preconditions.checkNotNull( buffer );

        final ATAResultWithData result = AHCIChannel().RunWithNativeBuffer( new Function<CopyBuffer, ATAResultWithData>() {
            /**
             * Reads into the native buffer and copies the data to the caller's buffer.
             */
		@Override
            public ATAResultWithData apply( CopyBuffer nativeBuffer ) {
                Preconditions.checkNotNull( nativeBuffer );
                final int transferSize = SectorSize() * LBCount;
                ATAResultWithData result = DoReadWithResult( nativeBuffer, useDMA ? IOMode.DMA : IOMode.PIO, transferSize, LBA, LBCount, timeout );
                // The limit confines the put to the transferred bytes. It is then set back to
                // 2097152 and the buffer rewound, so the native buffer goes back to the channel
                // with position 0.
                nativeBuffer.Buffer().limit( transferSize );
                buffer.put( nativeBuffer.Buffer() );
                nativeBuffer.Buffer().limit( 2097152 );
                nativeBuffer.Buffer().rewind();
                return result;
            }
        } );

        if( result.IsTimeout() ) {
            return 65536;
        }

        if( result.IsError() ) {
            return -1; //Device error occurred.
        }

        final ATAStatus status = ATAStatus.Create( AHCIChannel().State().StatusByte(), AHCIChannel().State().ErrorByte() );
        return status.AsInt();
    }

    /**
    * Do read sectors and wait obtaining data
    */
    public ATAResultWithData DoReadWithResult( CopyBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout ) {
        // LBCount must be in 1..4096 and LBA must be non-negative, or Guava throws
        // IllegalArgumentException before any command is chosen.
        Preconditions.checkArgument( LBCount > 0 && LBCount <= 4096 );
        Preconditions.checkArgument( LBA >= 0 );

        byte ataCommand = DetermineReadCommand( mode == IOMode.DMA );
        ATAResultWithData result;
        // Only a 28-bit command over 256 sectors is split, since a 28-bit sector count reaches at
        // most 256. LBA48 commands and smaller counts go out as one FIS with offset 0.
        if( ATACommands.IsLba28( ataCommand ) && LBCount > 256 ) {
            result = ReadInPortions( ataCommand, buffer, LBA, LBCount, timeout );
        }
        else {
        	final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( AHCIChannel(), LBA, LBCount, true /* toRead */ );
        	if( !badEmulatorResult.IsOK() ) {
            	return badEmulatorResult;
        	}
            result = AHCIChannel().RunFisRead( ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout );
        }

        return result;
    }

    @Override
    public int DoWriteSectors( final ByteBuffer buffer, int deviceId, final boolean LBA48Supported, final long LBA, final int LBCount ) {
        Preconditions.checkNotNull( buffer );

        // Copies the remaining bytes of buffer into the native buffer and writes them with a fixed
        // 10000 timeout. The result maps to 0 on success, 2 on a RDY or DRQ timeout, and 1 on any
        // other failure.
        ATAResultWithData result = AHCIChannel().RunWithNativeBuffer( new Function<CopyBuffer, ATAResultWithData>() {
            /**
             * Copies the caller's data into the native buffer and writes it.
             */
		@Override
		public ATAResultWithData apply( CopyBuffer copyBuffer ) {
                Preconditions.checkNotNull( copyBuffer );
                // The put consumes buffer from its position to its limit, and the rewind makes the
                // write start at the first byte of the native buffer.
                copyBuffer.Buffer().put( buffer );
                copyBuffer.Buffer().rewind();
                final ATAResultWithData result = DoWriteWithResult( copyBuffer, SectorSize() * LBCount, LBA, LBCount, 10000 );
                return result;
            }
        } );

        if( result.IsOK() ) {
            return 0;
        }
        else if( result.Result().equals( ATAResult.ataRDYTimeout ) ||
                result.Result().equals( ATAResult.ataDRQTimeout ) ) {
            return 2;
        }
        else {
            return 1;
        }
    }

    /**
    * Do write sectors and wait obtaining data
    */
    public ATAResultWithData DoWriteWithResult( CopyBuffer buffer, int transferSize, long LBA, int LBCount, int timeout ) {
        // Writes always select the DMA opcode, because this method takes no IOMode.
        final boolean DMA = true;
        Preconditions.checkArgument( LBCount > 0 && LBCount <= 4096 );
        Preconditions.checkArgument( LBA >= 0 );

        byte ataCommand = DetermineWriteCommand( DMA );
        ATAResultWithData result;
        if( ATACommands.IsLba28( ataCommand ) && LBCount > 256 ) {
            result = WriteInPortions( ataCommand, buffer, LBA, LBCount, timeout );
        }
        else {
        	final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( AHCIChannel(), LBA, LBCount, false /* toRead */ );
        	if( !badEmulatorResult.IsOK() ) {
            	return badEmulatorResult;
        	}
            result = AHCIChannel().RunFisWrite( ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout );
        }

        return result;
    }

    /**
     * An LBA48-capable disk gets the extended opcode and other disks the 28-bit one. IsLba28 in
     * DoReadWithResult tests this choice to decide whether to split the read.
     */
    public final byte DetermineReadCommand( boolean useDma ) {
        if( useDma ) {
            return LBA48Supported() ? (byte)0x25 : (byte)0xC8;
        }
        else {
            return LBA48Supported() ? (byte)0x24 : (byte)0x20;
        }
    }

    public final byte DetermineWriteCommand( boolean useDma ) {
        if( useDma ) {
            return LBA48Supported() ? (byte)0x35 : (byte)0xCA;
        }
        else {
            return LBA48Supported() ? (byte)0x34 : (byte)0x30;
        }
    }

    /**
    * Wait ATA devices before read write ops
    */
    public ATAResult WaitBeforeReadWrite() {
        // Any non-OK wait outcome becomes ataRDYTimeout, so the caller cannot tell which failure
        // occurred.
        final ATAResult waitRes = WaitRDY( PRE_READ_WRITE_TIMEOUT );
        if( waitRes != ATAResult.ataOk ) {
            return ATAResult.ataRDYTimeout;
        }

        return waitRes;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
    	final ATAResultWithData result = AHCIChannel().RunFis( (byte)0x27 );

    	return result;
    }

    /**
    *
    * @return Result of command
    */
    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
    	// Sends the 28-bit native-max command, then builds the address from the LBA registers left
    	// on the channel: ir3 is the low byte, followed by ir4 and ir5, and the low four bits of
    	// ir6 become bits 24 to 27.
    	final ATAResultWithData result = AHCIChannel().RunFis( (byte)0xF8 );
        final int lba0 = Helper.ToUByte( AHCIChannel().ReadB( IDERegister.ir3 ) );
        final int lba1 = Helper.ToUByte( AHCIChannel().ReadB( IDERegister.ir4 ) );
        final int lba2 = Helper.ToUByte( AHCIChannel().ReadB( IDERegister.ir5 ) );
        final int lba3 = Helper.ToUByte( AHCIChannel().ReadB( IDERegister.ir6 ) );
        // For example, the bytes 0xFF, 0xFF, 0xFF and 0xEF give 0x0FFFFFFF, because only 0xF of
        // the top byte is kept.
        final long lba = lba0 + ( ( long )lba1 << 8 ) + ( ( long )lba2 << 16 ) + ( ( long )( lba3  & 0x0F ) << 24 );

        result.SetLBA( lba );

        return result;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28( final long lba, final short sectorCount, final int timeout ) {
        // A non-OK emulator status is returned without the verify command being sent.
        // ReadVerifyLBA48 follows the same order.
        final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( __Channel, lba, sectorCount, true /* toRead */ );
        if( !badEmulatorResult.IsOK() ) {
        	return badEmulatorResult;
        }

        return AHCIChannel().RunFis( (byte)0x40, lba, sectorCount, timeout );
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48( final long lba, final short sectorCount, final int timeout ) {
        final ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus( __Channel, lba, sectorCount, true /* toRead */ );
        if( !badEmulatorResult.IsOK() ) {
        	return badEmulatorResult;
        }

        return AHCIChannel().RunFis( (byte)0x42, lba, sectorCount, timeout );
    }

    /**
    * Get power on device
    * return True if power on or False otherwise
    */
    @Override
    public boolean GetPowerOnChannel() {
        boolean boolResult = false;
        // Both branches query power twice, retrying once on false, and differ only in whether the
        // GPIO index is read through AHCIChannel() or __Channel. A false after the retry returns
        // false. Otherwise a disk busy reading or writing adds a 1 ms sleep before true is
        // returned.
        if( __Channel.IsTarget() ) {
            boolResult = GPIOMediator.Instance().DevicePower( AHCIChannel().GPIOIndex() );
            if( !boolResult ) {
                boolResult = GPIOMediator.Instance().DevicePower( AHCIChannel().GPIOIndex() );
            }
            if( !boolResult ) {
                return false;
            }
        }
        else {
            boolResult = GPIOMediator.Instance().DevicePower( __Channel.GPIOIndex() );
            if( !boolResult ) {
                boolResult = GPIOMediator.Instance().DevicePower( __Channel.GPIOIndex() );
            }
            if( !boolResult ) {
                return false;
            }
        }

        //If the disk is busy reading or writing, then wait for 1ms
        if( IsDiskReading() || IsDiskWriting() ) {
            Helper.ThreadSleep( 1 );
        }

        return true;
    }

    @Override
    public void SetPower( boolean value ) {
        GPIOMediator.Instance().SetPower( AHCIChannel().GPIOIndex(), value );
    }

    /**
    * Get information identity
    * @return Information identity
    */
    @Override
    public String GetInformationId() {
        // Builds a label such as "AHCI 0" from the channel's Index().
        return "AHCI " + Integer.toString( Channel().Index() );
    }

    @Override
    public int NativePortNumber() {
        return __Channel.UniqueIndex();
    }

    @Override
    public void UpdateIdentifyData( byte[] identifyData ) {
        super.UpdateIdentifyData( identifyData );
        // Recomputed so that SectorSize() follows the new identify data.
        __LogicalSectorSize = GetLogicalSectorSize( identifyData );
    }

    @Override
    public ATAResultWithData SetMaxAddress( final long lba ) {
        // The matching native-max read is issued immediately before each set-max command, and its
        // result is discarded. LBA48 disks use the extended pair and other disks the 28-bit pair,
        // each with count 1 and a 20000 timeout.
        if( LBA48Supported() ) {
            ReadNativeMaxAddressExt();
            return AHCIChannel().RunFis( (byte)0x37,
                                            lba,
                                            1,
                                            20000 );
        }
        else {
            ReadNativeMaxAddress();
            return AHCIChannel().RunFis( (byte)0xF9,
                                            lba,
                                            1,
                                            20000 );
        }
    }

    @Override
    public Result ReadDeviceConfigurationOverlay() {
        // Borrows a buffer from CopyBufferManager and reads one block into it. On success it wraps
        // a slice framed by position 0 and limit 512 in the Result. Free runs in finally whenever
        // allocation succeeded, and an allocation failure is logged and returned as Result.Error.
        CopyBuffer buffer = null;
        Result result = null;
        try {
            buffer = CopyBufferManager.Instance().Allocate( this );
            final ATAResultWithData internalResult = AHCIChannel()
                                        .RunFisRead( ( byte )0xB1,
                                                        buffer,
                                                        0xC2,
                                                        0L,
                                                        1,
                                                        20000 );

            buffer.Buffer().position( 0 );
            buffer.Buffer().limit( 512 );
            if( internalResult.IsError() ) {
                result = new Result( false );
            }
            else {
                result = new Result( Helper.ConvertToDiskResultWithData( internalResult ),
                                        buffer.Buffer().slice(),
                                        512 );
                result.SetBytesResult();
            }

            return result;
        }
        catch( CopyBufferAllocationException ex ) {
            AtolaLogger.Write( ex );
            return Result.Error;
        }
        finally {
            if( buffer != null ) {
                CopyBufferManager.Instance().Free( buffer );
            }
        }
    }

    @Override
    public Result SetDeviceConfigurationOverlay( DeviceConfigurationIdentifySector dco ) {
        // Changes the caller's array in place: byte 510 gets the signature and byte 511 the value
        // that makes all 512 bytes sum to zero modulo 256. The first 511 bytes are summed in a
        // wrapping byte and negated in two's complement. For example, a sum of 0x37 gives 0xC9,
        // and 0x37 + 0xC9 = 0x100.
        Preconditions.checkNotNull( dco );
        // signature byte and checksum
        dco.Data()[510] = (byte)0xA5;
        byte checksum = 0;

        for( int i = 0 ; i < 511 ; i++ )
            checksum += dco.Data()[i];

        dco.Data()[511] = (byte)( ( ( byte )~checksum ) + 1 );


        final ATAResultWithData result = AHCIChannel().RunFisWrite( ( byte )0xB1,
                dco.Data(),
                0xC3,
                20000 );

        return new Result( Helper.ConvertToDiskResultWithData( result ) );
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay() {
        final ATAResultWithData result = AHCIChannel().RunFis( ( byte )0xB1,
                0xC0,
                1L,
                512,
                20000 );
        return new Result( Helper.ConvertToDiskResultWithData( result ) );
    }

    /**
    * Process ATACommand with bytes result
    */
    private Result ProccesATACommandWithBytesResult( final ATARegisters register, int resultBufferSize ) {
        byte[] buffer = new byte[resultBufferSize];
        final ATAResultWithData internalResult = AHCIChannel().ProcessATACommand(
                register,
                buffer,
                DataDirection.ddIn,
                20000,
                resultBufferSize );
        Result result = new Result( Helper.ConvertToDiskResultWithData( internalResult ),
                ByteBuffer.allocate( resultBufferSize ).put( internalResult.Data() ),
                resultBufferSize );
        return result.SetBytesResult();
    }


    /**
    * Switch smart operation
    */
    @Override
    public Result SwitchSmart( final boolean switchSmart ) {
        final ATARegisters reg = ATACommands.SwitchSmartCommand( switchSmart );
        // Has no data phase: a null buffer, ddNone and a size of 0.
        final ATAResultWithData result = __Channel.ProcessATACommand( reg,
                null,
                DataDirection.ddNone,
                20000,
                0 );
        return new Result( Helper.ConvertToDiskResultWithData( result ) );
    }

    /**
    * Read smart features: Read Data
    */
    @Override
    public Result ReadSmartFeatureReadData() {
        final ATARegisters reg =  ATACommands.SmartReadDataCommand();
        return ProccesATACommandWithBytesResult( reg, 512 );
    }

    /**
    * Read smart features: Threshold
    */
    @Override
    public Result ReadSmartFeatureThreshold() {
        final ATARegisters reg =  ATACommands.SmartThresholdCommand();
        return ProccesATACommandWithBytesResult( reg, 512 );
    }

    /**
    * Read smart features: Temperature history
    */
    @Override
    public Result ReadSmartTemperatureHistory() {
        if( !SCTDataTableSupported() ) {
            return Result.Error;
        }

        final int resultBufferSize = 512;

        // 1. issue SCT temperature command
        byte[] commandSct = ATACommands.SCTTemperatureReadCommand();
        // The SCT command must succeed before the data read is attempted. Its failure is returned
        // as a converted status, whereas a failed data read returns only the generic Result.Error.
        ATAResultWithData resultWithData = SCTIssueCommand_SMART( commandSct, 20000 );
        if( !resultWithData.IsOK() ) {
            return new Result( Helper.ConvertToDiskResultWithData( resultWithData ) );
        }

        // 2. read data
        resultWithData = SCTReadData_SMART( (byte)0x01, 20000 );
        return resultWithData.IsOK()
                ? new Result( new DiskResultWithData( DiskResult.Ok, resultWithData.Data(), resultBufferSize ) )
                : Result.Error;
    }

    @Override
    public int SectorSize() {
        return __LogicalSectorSize;
    }
}
