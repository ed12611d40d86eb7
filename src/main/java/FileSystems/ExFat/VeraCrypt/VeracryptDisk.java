package FileSystems.ExFat.VeraCrypt;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommandSimple;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommandSimple;
import DalmeTix.ComplexAtaDisk;
import DalmeTix.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Helper;

import FileSystems.Native;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Partitionless and filesystemless wrapper disk for encrypted veracrypt disk.
 */
public class VeracryptDisk extends ComplexAtaDisk {
    /**
     * Both the underlying and the exposed sector size are fixed at 512; the constructor rejects
     * anything else.
     */
    private static final int VC_SECTOR_SIZE = 512;
    private static final int VC_HEADER_SALT_SIZE = 64;
    private static final int VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT = 500_000;
    /**
     * The header is decrypted as XTS data unit 0.
     */
    private static final int VC_HEADER_XTS_DATA_UNIT_NO = 0;

    private static final int VC_HEADER_MAGIC = 0x56455241;

    // encryption header offsets
    private static final int VC_HEADER_OFFSET_MASTER_KEYDATA = 256;
    private static final int VC_HEADER_OFFSET_MAGIC = 64;
    private static final int VC_HEADER_OFFSET_VERSION = 68;
    private static final int VC_HEADER_OFFSET_KEY_AREA_CRC = 72;
    private static final int VC_HEADER_OFFSET_VOLUME_SIZE = 100;
    private static final int VC_HEADER_OFFSET_ENCRYPTED_AREA_START = 108;
    private static final int VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH = 116;
    private static final int VC_HEADER_OFFSET_FLAGS = 124;
    private static final int VC_HEADER_OFFSET_SECTOR_SIZE = 128;
    private static final int VC_HEADER_OFFSET_HEADER_CRC = 252;

    /**
     * CRC ranges are [start, end). The header CRC covers 64..251 and so excludes the stored CRC at
     * 252.
     */
    private static final int VC_HEADER_KEY_AREA_CRC_START = 256;
    private static final int VC_HEADER_KEY_AREA_CRC_END = 512;
    private static final int VC_HEADER_HEADER_CRC_START = 64;
    private static final int VC_HEADER_HEADER_CRC_END = 252;

    private static final int AES_256_KEY_SIZE_BYTES = 32;

    private static final int VERACRYPT_DATA_AREA_START_SECTOR = 256;

    private long __EncryptedStartLba;
    private long __EncryptedLbCount;

    private final ByteBuffer __WriteTmpBuffer;
    private final ByteBuffer __ReadTmpBuffer;
    private final VeracryptParallelProcessor __Processor;

    /**
     * Init for decryption.
     * @param underlyingDisk disk containing the encrypted partition
     * @param passwordStr VeraCrypt password
     */
    public VeracryptDisk(ATADisk underlyingDisk, String passwordStr) throws ATADeviceException, IOException, UnsatisfiedLinkError {
        super(underlyingDisk, "Veracrypt");
        if(underlyingDisk.SectorSize() != VC_SECTOR_SIZE) {
            String error = String.format("Unsupported underlying disk sector size. Underlying disk: %d, sector size: %d",
                    underlyingDisk.GetInformationId(),
                    underlyingDisk.SectorSize());
            throw new VeracryptException(error);
        }

        // The header is one sector: bytes 0..63 are the salt in the clear, and 64..511 are
        // encrypted.
        ByteBuffer firstSectorEncrypted = ByteBuffer.allocateDirect(VC_SECTOR_SIZE);
        ByteBuffer volumeHeader = ByteBuffer.allocateDirect(firstSectorEncrypted.remaining());

        // 1. read the first encryption sector from underlying device.
        // 2. pick the salt from its first 64 bytes
        // 3. derive the header encryption key with salt
        // 4. decrypt rest of the header


        int result = underlyingDisk.DoReadSectors(
                firstSectorEncrypted,
                underlyingDisk.OSDeviceId(),
                underlyingDisk.LBA48Supported(),
                true,
                0,
                1,
                20_000);
        // A negative result means the header sector at LBA 0 could not be read.
        if(result < 0) {
            String error = String.format("Cannot read from underlying disk. Result: %d", result);
            throw new VeracryptException(error);
        }
        ByteBuffer password = Helper.ConvertStringToByteBufferASCII(passwordStr);

        // The salt is a view of the first 64 bytes, not a copy.
        firstSectorEncrypted.position(0).limit(VC_HEADER_SALT_SIZE);
        ByteBuffer salt = firstSectorEncrypted.slice();
        // 64 bytes of derived key, enough for the two 256-bit keys XTS needs.
        ByteBuffer derivedKey = ByteBuffer.allocateDirect(VC_HEADER_SALT_SIZE);
        Native.DeriveKeySHA512(password, salt, VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT, derivedKey);
        // TODO: add PIM (Personal Information Multiplier) support

        firstSectorEncrypted.clear().position(VC_HEADER_SALT_SIZE);
        // Decrypted bytes land at the same offsets 64..511, so the header offset constants index
        // volumeHeader directly. Bytes 0..63 stay zero.
        volumeHeader.position(VC_HEADER_SALT_SIZE);
        long ctx = 0;
        try {
            ctx = Native.XtsAes256InitDecryptCtx(derivedKey);
            Native.XtsAes256DecryptDataUnit(ctx,
                    firstSectorEncrypted.slice(),
                    volumeHeader.slice(),
                    VC_HEADER_XTS_DATA_UNIT_NO,
                    firstSectorEncrypted.remaining());
        } catch (Throwable ex) {
            if(ctx != 0) Native.FreeCtx(ctx);
        }

        // if header decrypted correctly, we should now see the "VERA" magic number
        volumeHeader.order(ByteOrder.BIG_ENDIAN);
        // A wrong password yields effectively random bytes, so a magic mismatch is the usual
        // outcome.
        int magic = volumeHeader.getInt(VC_HEADER_OFFSET_MAGIC);
        if(magic != VC_HEADER_MAGIC) throw new VeracryptException("Invalid magic number");

        long storedKeyAreaCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_KEY_AREA_CRC));
        long storedHeaderCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_HEADER_CRC));

        // validate crc of header key area
        volumeHeader.clear().position(VC_HEADER_KEY_AREA_CRC_START).limit(VC_HEADER_KEY_AREA_CRC_END);
        // GetCrc32 reads the position..limit window; clear() resets the buffer before each window
        // is set.
        long computedKeyAreaCrc = Helper.GetCrc32(volumeHeader);

        // validate crc of header
        volumeHeader.clear().position(VC_HEADER_HEADER_CRC_START).limit(VC_HEADER_HEADER_CRC_END);
        long computedHeaderCrc = Helper.GetCrc32(volumeHeader);

        // Stored values go through ToUInt because getInt is signed, so they compare against the
        // CRC as unsigned values.
        if(storedKeyAreaCrc != computedKeyAreaCrc) {
            throw new VeracryptException("Invalid header key area crc32.");
        }
        if(storedHeaderCrc != computedHeaderCrc) {
            throw new VeracryptException("Invalid header crc32.");
        }

        // log veracrypt volume version
        int version = volumeHeader.getShort(VC_HEADER_OFFSET_VERSION);
        AtolaLogger.Write(String.format("Detected Veracrypt volume version %d", version));
        // TODO: some VeraCrypt versions support multiple master keys. For the initial version we will not support it, but for future
        // maybe support it?

        // verify no system encryption flag
        int flags = volumeHeader.getInt(VC_HEADER_OFFSET_FLAGS);
        // Any non-zero flag is rejected, not only the system-encryption bit.
        if(flags != 0) throw new VeracryptException("Partition is a system partition.");

        // validate encrypted volume sector size == VC_SECTOR_SIZE
        int sectorSize = volumeHeader.getInt(VC_HEADER_OFFSET_SECTOR_SIZE);
        if(sectorSize != VC_SECTOR_SIZE) {
            String error = String.format("Wrong stored secdtor size %d.", sectorSize);
            throw new VeracryptException(error);
        }

        // validate encrytped area start location is aligned to VC_SECTOR_SIZE
        long encStartOffset = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_START);
        // SectorSize() is always 512 here. For example, offset 131,072 gives start LBA 256.
        if(encStartOffset % SectorSize() != 0) throw new VeracryptException("Invalid encryption start offset.");
        __EncryptedStartLba = encStartOffset / SectorSize();

        // validate encryption area length is aligned to VC_SECTOR_SIZE
        long encLength = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH);
        if(encLength % SectorSize() != 0) throw new VeracryptException("Invalid encryption area length.");
        // This becomes SectorCount(). For example, 1 GiB gives 2,097,152 sectors.
        __EncryptedLbCount = encLength/SectorSize();

        // verify volume size == encrypted area length, TODO: remove this validation
        long volumeSize = volumeHeader.getLong(VC_HEADER_OFFSET_VOLUME_SIZE);
        if(volumeSize != encLength) throw new VeracryptException("Some shitty partition detected.");

        // read header key data and remember it for future decryption/encryption
        // 512 - 256 = 256, however aes 256 xts has 2 keys of 256 bits = 64 bytes total.
        ByteBuffer masterKey = ByteBuffer.allocateDirect(2 * AES_256_KEY_SIZE_BYTES); // 512 bits
        // The master key is header bytes 256..319.
        volumeHeader.clear().position(VC_HEADER_OFFSET_MASTER_KEYDATA).limit(VC_HEADER_OFFSET_MASTER_KEYDATA + masterKey.remaining());
        masterKey.put(volumeHeader);
        //TODO: zero memory of password, volumeHeader and derivedKey

        //TODO: check if a veracrypt volume already exists, by checking SAMPLE checksum (VC_HEADER_OFFSET_KEY_AREA_CRC),
        //reject the exFat format in this case, without touching anything

        //TODO: calculate actual io size according to allocation unit size. 2MB may induce unnecessary operations inside veracrypt,
        //if some of the sectors are already allocated
        __WriteTmpBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024); // 2MB
        __ReadTmpBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024); // 2MB
        // The processor keeps the master key until Close.
        __Processor = new VeracryptParallelProcessor(masterKey);
    }

    /**
     * @param prevfiles Previous list of files in the /dev/mapper folder
     * @param curFiles Current list of files in the /dev/mapper folder
     * @return Veracrypt device name.
     */
    public static String GetDeviceInDevMapper(List<String> prevfiles, List<String> curFiles) {
        // Returns the one entry present in curFiles but not in prevfiles. More than one new entry
        // throws.
        Set<String> prev = new HashSet<String>(prevfiles);
        Set<String> cur = new HashSet<String>(curFiles);
        cur.removeAll(prev);
        if (cur.size() > 1) {
            throw new IllegalArgumentException("More than two files were created.");
        }
        return cur.toArray()[0].toString();
    }

    @Override
    public long SectorCount() {
        // Only the encrypted area is exposed; volume LBA 0 is its first sector.
        return __EncryptedLbCount;
    }

    @Override
    public int SectorSize() {
        return VC_SECTOR_SIZE;
    }
    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
        WriteSectorsCommand command = new WriteSectorsCommandSimple(this, copyBuffer, LBA, LBCount, timeout);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        if (byteData == null)
            throw new IllegalArgumentException("byteData");
        WriteSectorsCommand command = new WriteSectorsCommandSimple(this, byteData, LBA, LBCount, 1000);
        return command;
    }
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommandSimple(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }
    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        ReadSectorsCommand command = this.CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, true, 1);
        command.run();
        return command.Result();
    }

    @Override
    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException {
        WriteSectorsCommand command = this.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
        command.run();
        return command.Result();
    }

    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        WriteSectorsCommand command = this.CreateWriteSectorsCommand(byteData, LBA, LBCount, 20000);
        command.run();
        return command.Result();
    }
    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        ReadSectorsCommand command = this.CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        return command.Result();
    }


    // Move all LBAs by the amount required to skip the VeraCrypt header
    private long TranslateLba(long inputLba) {
        // For example, with the encrypted start at 256, volume LBA 10 maps to underlying LBA 266.
        return inputLba + __EncryptedStartLba;
    }

    private boolean CheckBounds(String methodName, ByteBuffer buffer, long LBA, int LBCount) {
        // A request must fit the caller's buffer, the 2 MiB temporary buffer and the volume. A
        // rejected request returns false, and the caller returns -1.
        if(buffer.remaining() < LBCount * SectorSize()) {
            String error = String.format("VeracryptDisk.%s: Buffer is smaller than request size " +
                            "(buffer.ramaining(): %d, request size: %d, lba: %d, lbcount %d)",
                    methodName, buffer.remaining(), LBCount * SectorSize(), LBA, LBCount);
            AtolaLogger.Write(error);
            return false;
        }

        if(LBCount * SectorSize() > 2 * 1024 * 1024) {
            String error = String.format("VeracryptDisk.%s: request exceeds max supported size " +
                    "Request: (lba: %d, lbcount: %d)",
                    methodName, LBA, LBCount);
            AtolaLogger.Write(error);
            return false;
        }

        // bounds are checked in volume LBAs, before translation to the underlying disk
        if(LBA + LBCount - 1 >= SectorCount()) {
            String error = String.format("VeracryptDisk.%s: request outside of encrypted bounds. " +
                            "Request: (lba: %d, lbcount: %d). Encrypted length: %d",
                    methodName, LBA, LBCount, __EncryptedLbCount);
            AtolaLogger.Write(error);
            return false;
        }

        return true;
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        if (!CheckBounds("DoWriteSectors", buffer, LBA, LBCount)) return -1;
        // Writes share one temporary buffer, so they are serialized. Reads use a separate buffer
        // and lock, so they can run alongside writes.
        synchronized (__WriteTmpBuffer) {
            try {
                long dataAreaLba = TranslateLba(LBA);

                int initialPos = buffer.position();
                int initialLim = buffer.limit();
                int bytesToWrite = LBCount * this.SectorSize();

                // pass data from buffer to __WriteTmpBuffer and encrypt it
                buffer.limit(buffer.position() + bytesToWrite);
                __WriteTmpBuffer.clear().limit(bytesToWrite);
                // The XTS data unit number is the underlying-disk LBA, not the volume LBA. Reads
                // decrypt with the same number, so both must stay in step.
                __Processor.Encrypt(buffer, __WriteTmpBuffer, SectorSize(), dataAreaLba);

                // write data from the temporary buffer to underlying disk
                __WriteTmpBuffer.clear().limit(bytesToWrite);
                int writeResult = __UnderlyingDisk.DoWriteSectors(__WriteTmpBuffer, deviceId, LBA48Supported, dataAreaLba, LBCount);
                // These status values are treated as failures; any other non-negative result is
                // passed back to the caller.
                if (writeResult < 0 || writeResult == 0x1 || (writeResult & 0x10051) == 0x10051 || writeResult == 0x51) {
                    AtolaLogger.WriteError("VeracryptDisk.DoWriteSectors underlying disk write error.");
                    return -1;
                }

                // On success the caller's limit is restored and its position is advanced past the
                // bytes written.
                buffer.limit(initialLim).position(initialPos + bytesToWrite);
                return writeResult;
            } catch (Throwable ex) {
                AtolaLogger.Write(ex);
                return -1;
            }
        }
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        if (!CheckBounds("DoReadSectors", buffer, LBA, LBCount)) return -1;
        synchronized (__ReadTmpBuffer) {
            try {
                // read data from underlying disk to temporary buffer
                int bytesToRead = LBCount * this.SectorSize();
                long dataAreaLba = TranslateLba(LBA);
                __ReadTmpBuffer.clear().limit(bytesToRead);
                // The same status values as on writes, except 0x1, are treated as failures.
                int readResult = __UnderlyingDisk.DoReadSectors(__ReadTmpBuffer, deviceId, LBA48Supported, useDMA, dataAreaLba, LBCount, timeout);
                if (readResult < 0 || (readResult & 0x10051) == 0x10051 || readResult == 0x51) {
                    AtolaLogger.WriteError("VeracryptDisk.DoReadSectors underlying disk read error.");
                    return -1;
                }

                // decrypt data from temporary buffer to buffer
                __ReadTmpBuffer.clear().limit(bytesToRead);
                int intialLim = buffer.limit();
                // The limit bounds decryption to exactly the requested sectors, and the original
                // limit is restored afterwards.
                buffer.limit(buffer.position() + bytesToRead);
                __Processor.Decrypt(__ReadTmpBuffer, buffer, SectorSize(), dataAreaLba);
                buffer.limit(intialLim);

                return readResult;
            } catch (Throwable ex) {
                AtolaLogger.Write(ex);
                return -1;
            }
        }
    }

    @Override
    public void Close(int deviceId) {
        super.Close(deviceId);
        // The processor is released only after the underlying close.
        __Processor.close();
    }

    public void SetUnderlyingDiskAsChannelMasterDevice() {
        this.__UnderlyingDisk.Channel().SetMasterDevice(__UnderlyingDisk);
    }


}
