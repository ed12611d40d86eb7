package Common;

import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.ResultType;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class for common purposes
 *
 */
public final class Helper {
    /**
     * All members are static, and the charset encoders and decoders below are single shared
     * instances used by every caller.
     */
    private static final CharsetEncoder[] __Encoders;
    private static final CharsetDecoder[] __Decoders;
    private static final CharsetEncoder __ISO8859_1Encoder = Charsets.ISO_8859_1.newEncoder();
    /**
     * The Latin-1 pair is kept outside the arrays, so no HelperCharset index reaches it. Every
     * byte maps in ISO-8859-1, so this decoder does not fail even with the default error actions.
     */
    private static final CharsetDecoder __ISO8859_1Decoder = Charsets.ISO_8859_1.newDecoder();    
    public static final byte CharsetCount;

    static {
        // Runs first in the initializer so that LBA_FORMATTER is set before Fs can be called. The
        // later declaration of that field has no initializer and does not overwrite it.
        SetNumberFormat(' ');
        
        // HelperCharset.Index() selects from both arrays, so encoders and decoders must keep the
        // same order and length. CharsetCount is derived from this array, 4 here.
        __Encoders = new CharsetEncoder[] {
            Charsets.UTF_8.newEncoder(),
            Charsets.UTF_16LE.newEncoder(),
            Charsets.UTF_16BE.newEncoder(),
            Charsets.US_ASCII.newEncoder()
        };
        __Decoders = new CharsetDecoder[] {
            Charsets.UTF_8.newDecoder(),
            Charsets.UTF_16LE.newDecoder(),
            Charsets.UTF_16BE.newDecoder(),
            Charsets.US_ASCII.newDecoder()
        };
        // These decoders replace malformed or unmappable input instead of throwing, so decoding
        // with them does not fail on bad bytes. The encoders keep the default REPORT action and do
        // throw.
        for (CharsetDecoder d : __Decoders)
            d.onMalformedInput(CodingErrorAction.REPLACE)
             .onUnmappableCharacter(CodingErrorAction.REPLACE);
        
        CharsetCount = (byte)__Encoders.length;
    }
    
    /**
     * Constructor. Prevents making instances
     */
    private Helper() {
    }
    
    
    /**
     * Fills the specified byte buffer by LBA numbers. In each sector of buffer its own sector number is written (0, 1, 2, ...)
     * as ASCII decimal digits at the beginning of the sector.
     * @param byteBuffer Destination array of bytes
     * @param startSector Sector number of first sector. If only one sector is written, it's equal to sector number.
     * @param sectorCount Count of sectors to write
     * @param logicalSectorSize Logical sector size in bytes to use
     */
    public static void FillByteBufferWithLBANumber(ByteBuffer byteBuffer, 
                                                   long startSector, 
                                                   int sectorCount, 
                                                   int logicalSectorSize) {
        // The digit count never shrinks as the sector number grows, so reusing byteData leaves no
        // stale digits from an earlier sector, and the bytes after the digits stay zero. For
        // example, start 98 with count 3 writes "98", "99", "100".
        byte[] byteData = new byte[logicalSectorSize];

        for (int i = 0; i < sectorCount; i++) {
            Long sectorNumber = startSector + i;
            byte[] longInBytes = sectorNumber.toString().getBytes();
            
            System.arraycopy(longInBytes, 0, byteData, 0, longInBytes.length);
            
            // Sector i starts at offset i * logicalSectorSize, so the buffer must hold sectorCount
            // * logicalSectorSize bytes.
            byteBuffer.position(i * logicalSectorSize);
            byteBuffer.put(byteData, 0, byteData.length);
        }

    }
    
    /**
     * Writes LBA numbers to the specified byte buffer. At the beginning of each sector of buffer its own sector number 
     * is written (0, 1, 2, ...) as ASCII decimal digits; the rest of the sector is left untouched.
     * @param byteBuffer Destination array of bytes
     * @param startSector Sector number of first sector. If only one sector is written, it's equal to sector number.
     * @param sectorCount Count of sectors to write
     * @param logicalSectorSize Logical sector size in bytes to use
     */
    public static void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, 
                                                       long startSector, 
                                                       int sectorCount, 
                                                       int logicalSectorSize) {
        // Sized by the digit count of startSector + sectorCount, one past the last sector written,
        // so it is never shorter than the last number. For example, start 8 and count 5 give 2
        // bytes, the digits of 13.
        int maxBytesCount = CalculateDigits(startSector + sectorCount);
        byte[] byteData = new byte[maxBytesCount];

        boolean firstSectorConvreted = false;
        // byteData is reused across sectors, and each sector gets the full byteData length. With
        // start 8 and count 5 the sectors begin "8\0", "9\0", "10", "11", "12"; the zero byte is
        // the unused tail of the array.
        for (int i = 0; i < sectorCount; i++) {
            long sectorToWrite = startSector + i;
            byte lastByte = (byte)(sectorToWrite % 10L);
            // When the last digit is not 0, the number differs from the previous one only in its
            // last digit, so bumping that ASCII digit in place is enough. A last digit of 0 means
            // a carry or a longer number, which needs a full conversion. The first sector is
            // always converted in full.
            if (firstSectorConvreted && lastByte != 0) {
                int bytesCount = CalculateDigits(sectorToWrite);
                // bytesCount - 1 is the index of the last digit, because ConvertLongToStringBytes
                // writes the digits starting at index 0.
                byteData[bytesCount - 1]++;
            } else {
                Helper.ConvertLongToStringBytes(sectorToWrite, byteData);
                firstSectorConvreted = true;
            }
            
            
            byteBuffer.position(i * logicalSectorSize);
            byteBuffer.put(byteData, 0, byteData.length);
        }
    }
    
    private static final String DISK_UUID_PREFIX = "/dev/disk/by-uuid/";
    private static final String DISK_UUID_SEARCH_COMMAND = "cat /proc/mounts | grep " + DISK_UUID_PREFIX;
    private static final String PROC_FS_EXT4_FOLDER = "/proc/fs/ext4";
    private static final String PROC_FS_EXT4_SEARCH_COMMAND = "ls " + PROC_FS_EXT4_FOLDER;
    private static final String BOOT_DEVICE_SEARCH_COMMAND = "ls -l " + DISK_UUID_PREFIX + "%s";
    
    
    /**
     * Searches for device /dev/sdX that corresponds to boot device using command "cat /proc/mounts".<br/>
     * Step 1 of <code>FindBootDevice</code> algorithm.
     * @return Output of "ls -l" for the boot device UUID link. Empty string if device is not found.
     */
    private static String FindBootDeviceViaProcMounts() {
        String diskUuidSearchResult = ShellHelper.RunShellCommandStdOut(DISK_UUID_SEARCH_COMMAND);
        if (diskUuidSearchResult.isEmpty())
            return "";
        
        // The first field of a /proc/mounts line is the device path. Removing the by-uuid prefix
        // leaves the UUID, which names the link that "ls -l" then resolves. Only the first field
        // of the whole output is used.
        String uuid = diskUuidSearchResult.replace(DISK_UUID_PREFIX, "").split(" ")[0];
        
        String bootDeviceSearchResult = ShellHelper.RunShellCommandStdOut(String.format(BOOT_DEVICE_SEARCH_COMMAND, uuid));
        if (bootDeviceSearchResult.isEmpty())
            return "";
        
        return  bootDeviceSearchResult;
    }
    
    /**
     * Searches for device /dev/sdX that corresponds to boot device using folder /proc/fs/ext4.<br/>
     * Step 2 of <code>FindBootDevice</code> algorithm.<br/>
     * It assumes that in folder /proc/fs/ext4 the only existing subfolder is named as boot device, 
     * e.g. "sdb". If the subfolder has another name than the device, this method will not work!
     * @return Contents of folder /proc/fs/ext4, e.g. "sdb". Empty string if folder does not exist.
     */
    private static String FindBootDeviceViaProcFs() {
        File ext4Folder = new File(PROC_FS_EXT4_FOLDER);
        // Returns the raw ls output, which may list more than one entry; FindBootDevice trims and
        // parses it.
        if (!ext4Folder.exists() || !ext4Folder.isDirectory())
            return "";
        
        String result = ShellHelper.RunShellCommandStdOut(PROC_FS_EXT4_SEARCH_COMMAND);
       
        return result;
    }
    
    /**
     * Converts list of objects to array of objects
     * @param <T> Type of objects
     * @param objects List to convert
     * @param type Type of objects
     * @return Array of objects
     * @throws java.lang.IllegalArgumentException Object is null
     */
    public static final <T extends Object> T[] ConvertToArray(List<T> objects, Class<T> type) {
        if (objects == null)
            throw new IllegalArgumentException("objects");
        
        // A generic array cannot be created from T because of erasure, so the element class is
        // passed in to build a typed array.
        T[] result = (T[]) Array.newInstance(type, objects.size());

        for(int i = 0; i < objects.size(); i++)
            result[i] = objects.get(i);
        
        return result;
    }
    
     /**
     * Gets charset name
     * @param charset Charset value
     * @return Charset name
     */
    public static final String GetCharsetName(HelperCharset charset) {
        if (charset == null)
            throw new IllegalArgumentException("charset");
        
        // Uses the same index as the encoders, so the name is that of the charset used for
        // encoding.
        return __Encoders[charset.Index()].charset().displayName();
    }

    /**
     * Converts String to ByteBuffer
     * @param str String to convert
     * @param charset One of the system-approved charsets
     * @return Converted ByteBuffer
     * @throws java.nio.charset.CharacterCodingException Some UTF character is malformed and cannot be converted to desired charset
     */
    public static final ByteBuffer ConvertStringToByteBuffer(
            String str,
            HelperCharset charset) throws CharacterCodingException {
        if (str == null)
            throw new IllegalArgumentException("str");
        if (charset == null)
            throw new IllegalArgumentException("charset");
        
        return ConvertStringToByteBuffer(str, __Encoders[charset.Index()]);
    }
    
    /**
     * Converts String to ByteBuffer
     * @param str String to convert
     * @param encoder Encoder to convert String to ByteBuffer
     * @return Converted ByteBuffer
     * @throws java.nio.charset.CharacterCodingException Some UTF character is malformed and cannot be converted to desired charset
     */
    public static final ByteBuffer ConvertStringToByteBuffer(
            String str,
            CharsetEncoder encoder) throws CharacterCodingException {
        if (str == null)
            throw new IllegalArgumentException("str");
        if (encoder == null)
            throw new IllegalArgumentException("encoder");
        
        // CharsetEncoder instances keep state between calls and are not meant for concurrent use.
        // These encoders are shared statics, so each call locks the one it uses.
        synchronized (encoder) {
            // Worst-case capacity for the string. For example, "abc" in UTF-8, at 3.0 max bytes
            // per char, allocates 9 bytes.
            ByteBuffer result = ByteBuffer.allocateDirect((int)(str.length() * encoder.maxBytesPerChar()));
            // The encoders keep the default REPORT action, so an unmappable character, such as
            // non-ASCII text for US_ASCII, throws CharacterCodingException here. reset() clears
            // state left by the previous call.
            CoderResult cr = encoder.reset().encode(CharBuffer.wrap(str), result, true);
            if (cr.isError())
                cr.throwException();
            encoder.flush(result);

            // Flips the buffer by hand: the limit becomes the number of bytes written and the
            // position returns to 0. The capacity may exceed the encoded length.
            result.limit(result.position()).position(0);
            
            return result;
        }
    }

    /**
     * Converts ByteBuffer to String
     * @param src Buffer to convert
     * @param charset Desired charset
     * @return Converted String
     * @throws java.nio.charset.CharacterCodingException Some octet is malformed and cannot be converted to desired charset
     */
    public static final String ConvertByteBufferToString(
            ByteBuffer src,
            HelperCharset charset) throws CharacterCodingException {
        if (src == null)
            throw new IllegalArgumentException("str");
        if (charset == null)
            throw new IllegalArgumentException("charset");
        
        return ConvertByteBufferToString(src, __Decoders[charset.Index()]);
    }
    
    /**
     * Converts ByteBuffer to String
     * @param src Buffer to convert
     * @param decoder Decoder to convert ByteBuffer to String
     * @return Converted String
     * @throws java.nio.charset.CharacterCodingException Some octet is malformed and cannot be converted to desired charset
     */
    public static final String ConvertByteBufferToString(
            ByteBuffer src, 
            CharsetDecoder decoder) throws CharacterCodingException {
        if (src == null)
            throw new IllegalArgumentException("src");
        if (decoder == null)
            throw new IllegalArgumentException("decoder");
         
        // The decoders are shared statics that keep state, so each call locks the one it uses.
        synchronized (decoder) {
            // decode() consumes the buffer from position to limit. Both are saved and restored so
            // the caller's buffer looks untouched afterwards.
            int pos = src.position();
            int limit = src.limit();
            
            String result = decoder
                    .decode(src)
                    .toString();

            src.position(pos);
            src.limit(limit);

            return result;
        }

    }
    
    /**
     * Converts String to ASCII ByteBuffer
     * @param str String to convert
     * @return Converted ByteBuffer
     * @throws java.nio.charset.CharacterCodingException Some UTF character is malformed and cannot be converted to desired charset
     */
    public static final ByteBuffer ConvertStringToByteBufferASCII(String str) throws CharacterCodingException {
        return ConvertStringToByteBuffer(str, HelperCharset.US_ASCII);
    }

    /**
     * Converts String to ASCII-7 extended using Latin1 character set ByteBuffer
     * @param str String to convert
     * @return Converted ByteBuffer
     * @throws java.nio.charset.CharacterCodingException Some UTF character is malformed and cannot be converted to desired charset
     */
    public static final ByteBuffer ConvertStringToByteBufferExtendedASCII(String str) throws CharacterCodingException {
        return ConvertStringToByteBuffer(str, __ISO8859_1Encoder);
    }
    
    /**
     * Converts ASCII-7 extended using Latin1 ByteBuffer to String
     * @param src Buffer to convert
     * @return Converted String
     * @throws java.nio.charset.CharacterCodingException Some octet is malformed and cannot be converted to desired charset
     */
    public static final String ConvertByteBufferToStringExtendedASCII(
            ByteBuffer src) throws CharacterCodingException {
        return ConvertByteBufferToString(src, __ISO8859_1Decoder);
    }
    
    /**
     * Converts a 4-byte int to an array of 4 bytes.
     * <br/>LSB-First
     * @param integer The integer to convert.
     * @return An array of 4 bytes.
     */
    public static final byte[] ConvertToBytes(int integer) {
        byte[] result = new byte[4];
        ConvertToBytes(integer, result);
        return result;
    }
    
    /**
     * Converts a 4-byte int to an array of 4 bytes.
     * <br/>LSB-First
     * @param value The integer to convert.
     * @param result The array of bytes to which the integer will be converted
     */
    public static void ConvertToBytes(int value, byte[] result) {
        // result must hold at least 4 bytes. For example, 0x12345678 is stored as 78 56 34 12.
        result[3] = (byte) (0xFF & (value >> 24));
        result[2] = (byte) (0xFF & (value >> 16));
        result[1] = (byte) (0xFF & (value >> 8));
        result[0] = (byte) (0xFF & (value));
    }
    
    /**
     * Converts a 2-byte short to an array of 2 bytes.
     * <br/>LSB-First
     * @param value The short to convert.
     * @return An array of 2 bytes.
     */
    public static final byte[] ConvertToBytes(short value) {
        byte[] result = new byte[2];
        result[1] = (byte) (0xFF & (value >> 8));
        result[0] = (byte) (0xFF & (value));
        return result;
    }
    
    
    /**
     * Converts a 2-byte short to an array of 2 bytes.
     * <br/>MSB-First
     * @param value The short to convert.
     * @return An array of 2 bytes.
     */
    public static final byte[] ConvertToBytesBigEndian(short value) {
        byte[] result = new byte[2];
        // For example, 0x1234 gives {0x12, 0x34}.
        result[0] = (byte) (0xFF & (value >> 8));
        result[1] = (byte) (0xFF & (value));
        return result;
    }
    
    /**
     * Converts an 8-byte long to an array of 8 bytes.
     * <br/>LSB-First
     * @param value The long to convert.
     * @return An array of 8 bytes.
     */
    public static final byte[] ConvertToBytes(long value) {
        byte[] result = new byte[8];
        result[7] = (byte) (0xFF & (value >> 56));
        result[6] = (byte) (0xFF & (value >> 48));
        result[5] = (byte) (0xFF & (value >> 40));
        result[4] = (byte) (0xFF & (value >> 32));
        result[3] = (byte) (0xFF & (value >> 24));
        result[2] = (byte) (0xFF & (value >> 16));
        result[1] = (byte) (0xFF & (value >> 8));
        result[0] = (byte) (0xFF & (value));
        return result;
    }
    
    /**
     * Converts an 8-byte double to an array of 8 bytes.
     * <br/>LSB-First
     * @param value The double to convert.
     * @return An array of 8 bytes.
     */
    public static final byte[] ConvertToBytes(double value) {
        long longValue = Double.doubleToLongBits(value);
        byte[] result = ConvertToBytes(longValue);
        return result;
    }
    
    /**
     * Converts a 4-byte float to an array of 4 bytes.
     * <br/>LSB-First
     * @param value The float to convert.
     * @return An array of 4 bytes.
     */
    public static final byte[] ConvertToBytes(float value) {
        int intValue = Float.floatToIntBits(value);
        byte[] result = ConvertToBytes(intValue);
        return result;
    }
    
    /**
     * Converts a char byte to an array of 1 byte.
     * @param value The char to convert.
     * @return An array of 1 byte.
     */
    public static final byte[] ConvertToBytes(char value) {
        // Only the low 8 bits of the char are kept.
        byte[] result = new byte[]{(byte)value};
        return result;
    }
    
    /**
     * ConvertToBytes takes an array list of bytes and it will create an array of bytes from it.
     * @param list The input array list of bytes.
     * @return The Converted array.
     */
    public static final byte[] ConvertToBytes(ArrayList<Byte> list) {
        if (list == null)
            throw new IllegalArgumentException("list");
        
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Byte b = list.get(i);
            result[i] = b;
        }
        return result;
    }
    
    /**
     * Converts an array of integers (LSB) to an array of bytes.
     * @param intArray The array of integers.
     * @return The Converted array.
     */
    public static final byte[] ConvertToBytes(int[] intArray) {
        if (intArray == null)
            throw new IllegalArgumentException("intArray");
        
        byte[] result = new byte[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            result[i] = (byte)intArray[i];
        }
        return result;
    }
    
    /**
     * Converts an array of bytes to a char.
     * @param bytes The array of bytes.
     * @return The Converted char.
     */
    public static final char ConvertToChar(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");

        char result = (char)bytes[0];
        return result;
    }
    
    /**
     * Converts an int to a long preserving its unsignedness
     * @param value Int to convert
     * @return Unsigned value as long
     */
    public static final long ToUInt(int value) {
        // For example, -1 gives 4294967295.
        return value & 0xFFFFFFFFL;
    }
    
    /**
     * Converts an byte to a unsigned equivalent to an int 
     * @param value Byte to convert
     * @return Integer equivalent
     */
    public static final int ToUByte(byte value) {
        return value & 0xFF;
    }
    
    /**
     * Converts an array of bytes to a 4-byte int.
     * <br/>LSB-First
     * @param bytes The array of bytes.
     * @return The Converted int.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static final int ConvertToInt(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        int result = 0;
        // Shorter arrays fill only the low-order bytes, so {0x01, 0x02} gives 0x0201. Bytes beyond
        // index 3 are ignored.
        if (bytes.length > 3)
            result = (bytes[3] & 0xFF) << 24;
        if (bytes.length > 2)
            result |= (bytes[2] & 0xFF) << 16;
        if (bytes.length > 1)
            result |= (bytes[1] & 0xFF) << 8;
        if (bytes.length > 0)
            result |= bytes[0] & 0xFF;
        return result;
    }
    
    /**
     * Converts an array of bytes to a 4-byte int.
     * <br/>MSB-First
     * @param bytes The array of bytes.
     * @return The Converted int.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static int ConvertToIntBigEndian(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        int result = 0;
        // Shorter arrays fill the high-order bytes, so {0x01, 0x02} gives 0x01020000.
        if (bytes.length > 0)
            result = (bytes[0] & 0xFF) << 24;
        if (bytes.length > 1)
            result |= (bytes[1] & 0xFF) << 16;
        if (bytes.length > 2)
            result |= (bytes[2] & 0xFF) << 8;
        if (bytes.length > 3)
            result |= bytes[3] & 0xFF;
        return result;
    }
    
    /**
     * Converts an array of bytes to a 4-byte int.
     * <br/>LSB-First
     * @param byteBuffer The array of bytes.
     * @return The Converted int.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static final int ConvertToInt(ByteBuffer byteBuffer) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        
        // Absolute reads of indexes 0-3, ignoring the position and the buffer's byte order. For
        // example, bytes 78 56 34 12 give 0x12345678.
        int result = (byteBuffer.get(3) & 0xFF) << 24;
        result |= (byteBuffer.get(2) & 0xFF) << 16;
        result |= (byteBuffer.get(1) & 0xFF) << 8;
        result |= byteBuffer.get(0) & 0xFF;
        return result;
    }
    
    /**
     * Return direct ByteBuffer from byte[] array
     * @param value Bytes to copy into the buffer
     * @return Buffer with the copied bytes, position set to 0
     */
    public static ByteBuffer GetByteBuffer(byte[] value) {
        ByteBuffer result = ByteBuffer.allocateDirect(value.length);
        // clear() resets the position to 0 and the limit to the capacity after the put.
        result.put(value).clear();
        return result;
    }
    
    /**
     * Converts an int to an array of bytes (backwards) appended in ByteBuffer.
     * <br/>LSB-First
     * @param value The int to convert.
     * @param byteBuffer The byteBuffer
     */
    public static void ConvertToByteBuffer(int value, ByteBuffer byteBuffer) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        
        // Relative puts, so the position advances by 4. The output is little-endian regardless of
        // the buffer's byte order.
        byteBuffer.put((byte)(value & 0xFF));
        byteBuffer.put((byte)((value >> 8) & 0xFF));
        byteBuffer.put((byte)((value >> 16) & 0xFF));
        byteBuffer.put((byte)((value >> 24) & 0xFF));
    }
    
    /**
     * Converts an array of bytes to a double.
     * <br/>LSB-First
     * @param bytes The array of bytes.
     * @return The Converted double.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static final double ConvertToDouble(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        long longValue = ConvertToLong(bytes);
        double result = Double.longBitsToDouble(longValue);
        return result;
    }
    
    /**
     * Converts an array of bytes to a float.
     * <br/>LSB-First
     * @param bytes The array of bytes.
     * @return The Converted float.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static float ConvertToFloat(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        int intValue = ConvertToInt(bytes);
        float result = Float.intBitsToFloat(intValue);
        return result;
    }
    
    /**
     * Converts an array of bytes to a long.
     * <br/>LSB-First
     * @param bytes The array of bytes.
     * @return The Converted long.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static long ConvertToLong(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        long result = 0;
        // Shorter arrays fill the low-order bytes. Bytes beyond index 7 are ignored.
        if (bytes.length > 7)
            result = (long)(bytes[7] & 0xFF) << 56;
        if (bytes.length > 6)
            result |= (long)(bytes[6] & 0xFF) << 48;
        if (bytes.length > 5)
            result |= (long)(bytes[5] & 0xFF) << 40;
        if (bytes.length > 4)
            result |= (long)(bytes[4] & 0xFF) << 32;
        if (bytes.length > 3)
            result |= (long)(bytes[3] & 0xFF) << 24;
        if (bytes.length > 2)
            result |= (long)(bytes[2] & 0xFF) << 16;
        if (bytes.length > 1)
            result |= (long)(bytes[1] & 0xFF) << 8;
        if (bytes.length > 0)
            result |= (long)(bytes[0] & 0xFF);
        return result;
    }
    
    /**
     * Converts an array of bytes to a long.
     * <br/>MSB-First
     * @param bytes The array of bytes.
     * @return The Converted long.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static long ConvertToLongBigEndian(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        long result = 0;
        // Shorter arrays fill the high-order bytes, so {0x01} gives 0x0100000000000000.
        if (bytes.length > 0)
            result = (long)(bytes[0] & 0xFF) << 56;
        if (bytes.length > 1)
            result |= (long)(bytes[1] & 0xFF) << 48;
        if (bytes.length > 2)
            result |= (long)(bytes[2] & 0xFF) << 40;
        if (bytes.length > 3)
            result |= (long)(bytes[3] & 0xFF) << 32;
        if (bytes.length > 4)
            result |= (long)(bytes[4] & 0xFF) << 24;
        if (bytes.length > 5)
            result |= (long)(bytes[5] & 0xFF) << 16;
        if (bytes.length > 6)
            result |= (long)(bytes[6] & 0xFF) << 8;
        if (bytes.length > 7)
            result |= (long)(bytes[7] & 0xFF);

        return result;
    }
    
    /**
     * Clones ByteBuffer
     * @param original Original ByteBuffer
     * @return Clone of original ByteBuffer
     */
    public static ByteBuffer Clone(ByteBuffer original) {
        Preconditions.checkNotNull(original);
        
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        // rewind moves the position to 0 but keeps the limit, so the bytes from 0 up to the
        // original limit are copied, and flip then sets the clone's limit to that count. The
        // original is left at position 0, not at its former position. The clone is always a heap
        // buffer.
        original.rewind();//copy from the beginning
        clone.put(original);
        // allocate always starts big-endian, so the original's order is set explicitly.
        clone.order(original.order());
        original.rewind();
        clone.flip();
        return clone;
    }

    /**
     * Converts bytes from LSB order to long type
     * @param bytes Array with less than 8 bytes
     * @return Long value
     */
    public static long ConvertByteParamsToLong(byte... bytes) {
        // At most 7 bytes (56 bits), so the result is never negative. For example, {0x01, 0x02}
        // gives 0x0201.
        Preconditions.checkArgument(bytes.length < 8);
        if (bytes.length == 0)
            return 0L;
        
        long result = bytes[0] & 0xFF;
        for (int i = 1; i < bytes.length; i++) {
            long tmp = (bytes[i] & 0xFF);
            tmp <<= i * Byte.SIZE;
            result |= tmp;
        }

        return result;
    }
    
    /**
     * Converts bytes from LSB order to int type
     * @param bytes Array with less than 4 bytes
     * @return Int value
     */
    public static int ConvertByteParamsToInt(byte... bytes) {
        // At most 3 bytes, so the int is never negative.
        Preconditions.checkArgument(bytes.length < 4);
        if (bytes.length == 0)
            return 0;
        
        int result = bytes[0] & 0xFF;
        for (int i = 1; i < bytes.length; i++) {
            int tmp = (bytes[i] & 0xFF);
            tmp <<= i * Byte.SIZE;
            result |= tmp;
        }

        return result;
    }
    
    /**
     * Converts two bytes into short (MSB comes first as bytes are in Big Endian)
     * @param byteHigh MSB byte
     * @param byteLow LSB byte
     * @return Short value
     */
    public static final short ConvertToShort(byte byteHigh, byte byteLow) {
        short result = (short)((ToUByte(byteHigh) & 0xFF) << 8);
        result |= (short)(ToUByte(byteLow) & 0xFF);
        return result;
    }
    
    /**
     * Converts an array of bytes to a short.
     * <br/>LSB-First
     * @param bytes The array of bytes.
     * @return The Converted short.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static final short ConvertToShort(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        short result = 0;
        // A single byte becomes the low half, so {0x03} gives 0x0003.
        if (bytes.length > 1)
            result = (short)((ToUByte(bytes[1]) & 0xFF) << 8);
        if (bytes.length > 0)
            result |= (short)(ToUByte(bytes[0]) & 0xFF);
        
        return result;
    }
    

    /**
     * ConvertToShortBigEndian - converts an array of bytes to a short.
     * <br/>
     * MSB first. I.E. the first byte of the array will be placed at the 
     * upper portion of the short by used bytes with no regard to signedness.
     * For example. The following 2-bytes array will be converted to the
     * resulting value.
     * {0x03, 0xE8} : 0x03e8 (256x3+E8)
     *
     * @param bytes - the array of bytes.
     * @return short - the converted short.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static final short ConvertToShortBigEndian(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        short result = 0;
        // A single byte becomes the high half, so {0x03} gives 0x0300.
        if (bytes.length > 0)
            result = (short)((ToUByte(bytes[0]) & 0xFF) << 8);
        if (bytes.length > 1)
            result |= (short)(ToUByte(bytes[1]) & 0xFF);
        
        return result;
    }

    
    /**
     * Gets bytes from jniResult (all)
     * @param byteBuffer Source buffer
     * @return Array of bytes
     */
    public static final byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("jniResult");
        
        return GetBytesFromByteBuffer(byteBuffer, byteBuffer.capacity());
    }
    
    /**
     * Gets bytes from jniResult (specified count)
     * @param byteBuffer Source buffer
     * @param targetSize Count of bytes to get
     * @return Array of bytes
     */
    public static final byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer, int targetSize) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("jniResult");
        
        byte[] result = new byte[targetSize];
        // Absolute reads from index 0, independent of the buffer's position. targetSize must not
        // exceed the limit.
        for (int i = 0; i < targetSize; i++) 
            result[i] = byteBuffer.get(i);
        
        return result;
    }
    
    
    /**
     * Gets bytes from jniResult (specified count)
     * @param sourceByteBuffer Source buffer
     * @param targetArray Target byte buffer
     */
    public static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, byte[] targetArray) {
        if (targetArray == null)
            throw new IllegalArgumentException("targetArray");
        
        if (sourceByteBuffer == null)
            throw new IllegalArgumentException("jniResult");
        
        if (targetArray.length > sourceByteBuffer.capacity())
            throw new IllegalArgumentException("targetArray.length > sourceByteBuffer.capacity()");
        
        // Sets the source position to 0 as a side effect. The reads below use absolute indexes.
        sourceByteBuffer.position(0);
        for (int i = 0; i < targetArray.length; i++) {
            targetArray[i] = sourceByteBuffer.get(i);   
        }
    }
    
    /**
     * Adds bytes to ByteArrayList
     * @param sourceByteBuffer Source buffer
     * @param byteList Target byte list
     * @param dataSize Count of bytes to add
     */
    public static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, ByteArrayList byteList, int dataSize) {
        if (byteList == null)
            throw new IllegalArgumentException("byteList");
        
        if (sourceByteBuffer == null)
            throw new IllegalArgumentException("jniResult");
        
        if (dataSize > sourceByteBuffer.capacity())
            throw new IllegalArgumentException("dataSize > sourceByteBuffer.capacity()");
        
        byteList.Add(sourceByteBuffer, dataSize);
    }
    
    /**
     * Fills the specified byte buffer by pattern repeat.
     * Pattern that overflows the sector size is truncated on right. Each pattern
     * is started at the beginning of the sector
     * @param byteBuffer Destination array of bytes
     * @param pattern Array of bytes of the pattern
     * @param sectorCount Count of sectors to write
     * @param sectorSize Logical sector size in bytes to use
     */        
    private static final void FillByteBufferWithPattern(
            ByteBuffer byteBuffer,
            byte[] pattern, 
            long sectorCount, 
            int sectorSize) {
        if (byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        
        byte[] patternSector = new byte[sectorSize];
        // The limit is set to the total fill size, and the position ends at that limit after the
        // fill.
        byteBuffer.limit((int)(sectorCount * sectorSize));
       
        
        int patternBytesLength = pattern.length;
        // Builds one sector by repeating the pattern and cutting the last copy at the sector end.
        // For example, pattern {0xAA, 0xBB} in a 5-byte sector gives AA BB AA BB AA. The pattern
        // must hold at least one byte, since the loop steps by its length.
        for (int firstSectorIndex = 0; firstSectorIndex < sectorSize; firstSectorIndex += patternBytesLength) {
            int length = patternBytesLength;
            if (firstSectorIndex + length > sectorSize)
                length = sectorSize - firstSectorIndex;
            System.arraycopy(pattern, 0, patternSector, firstSectorIndex, length);          
        }

        // Sector i starts at i * sectorSize, so the buffer needs capacity for sectorCount *
        // sectorSize bytes.
        for (int sectorIndex = 0; sectorIndex < sectorCount; sectorIndex++) {
             byteBuffer.position(sectorIndex * sectorSize);
             byteBuffer.put(patternSector, 0, sectorSize);
        }
    }

    /**
     * Fills the specified byte buffer by pattern repeat.
     * Pattern that overflows the sector size is truncated on right. Each pattern
     * is started at the beginning of the sector
     * @param byteBuffer Destination array of bytes
     * @param pattern String with byte values in hex format, i.e. FFACDBFDE4AF...
     * @param sectorCount Count of sectors to write
     * @param sectorSize Logical sector size in bytes to use
     */        
    public static final void FillByteBufferWithPattern(
            ByteBuffer byteBuffer,
            String pattern, 
            long sectorCount, 
            int sectorSize) {
        if (pattern == null)
            throw new IllegalArgumentException("pattern");
        
        byte[] patternBytes = CreatePatternByteArray(pattern);
        FillByteBufferWithPattern(byteBuffer, patternBytes, sectorCount, sectorSize);
    }
        
    /**
     * Fills the specified byte array by pattern repeat 
     * @param byteData Destination array of bytes
     * @param pattern String with byte values in hex format, i.e. FFACDBFDE4AF...
     * @param sectorCount Count of sectors to write
     * @param sectorSize Logical sector size in bytes to use
     */        
    public static final void FillByteDataWithPattern(byte[] byteData, String pattern, long sectorCount, int sectorSize) {
        if (byteData == null)
            throw new IllegalArgumentException("byteData");
        
        byte[] patternBytes = CreatePatternByteArray(pattern);
        int patternBytesLength = patternBytes.length;
        // The first sector is built in place at the start of byteData, then copied to every
        // following sector.
        for (int firstSectorIndex = 0; firstSectorIndex < sectorSize; firstSectorIndex += patternBytesLength) {
            int length = patternBytesLength;
            if (firstSectorIndex + length > sectorSize)
                length = sectorSize - firstSectorIndex;
            System.arraycopy(patternBytes, 0, byteData, firstSectorIndex, length);          
        }

        // byteData must hold at least sectorCount * sectorSize bytes. The copies never overlap,
        // since the source is always the first sector and each target starts at sectorSize or
        // later.
        long byteCount = sectorCount * sectorSize;
        for (int sectorIndex = sectorSize; sectorIndex < byteCount; sectorIndex += sectorSize)
            System.arraycopy(byteData, 0, byteData, sectorIndex, sectorSize);          
    }
    
    /**
     * Creates byte array by a string with byte values in hex format, i.e. FFACDBFDE4AF...<br/>
     * Example: "FFACDB" converts to the byte array {(byte)0xFF, (byte)0xAC, (byte)0xDB}
     * @param pattern String with byte values in hex format, i.e. FFACDBFDE4AF...
     * @return Byte array from a given string
     */
    public static byte[] CreatePatternByteArray(String pattern) {
        // An odd-length pattern is doubled so it splits into whole bytes. For example, "ABC"
        // becomes "ABCABC", which gives {0xAB, 0xCA, 0xBC}.
        if (pattern.length() % 2 == 1)
            pattern = pattern + pattern;
        int patternLength = pattern.length();
        byte b, bHigh = 0;
        byte[] patternBytes = new byte[patternLength / 2];
        for (int i = 0; i < patternLength; i++) {
            char symbol = pattern.charAt(i);
            b = (byte)Character.digit(symbol, 16);
            // Even positions hold the high nibble, and odd positions combine it with the low
            // nibble. For example, "F1" gives 0xF0 | 0x1 = 0xF1.
            if (i % 2 == 1) {
                patternBytes[i / 2] = (byte)(bHigh | b);
            } else {
                bHigh = (byte)(b * 16);
            }
        }
        return patternBytes;
    }
    
    /**
     * Adds a folder to the JVM so that it can find the native library files located there.
     * @param libraryPath The name of the folder to add
     * @throws java.io.IOException 
     */
    public static void AddLibraryDirectory(String libraryPath) throws IOException {
        if (libraryPath == null || libraryPath.isEmpty())
            throw new IllegalArgumentException("libraryPath");
        
        try {
            // loadLibrary searches the paths cached in ClassLoader's private usr_paths field, so
            // changing java.library.path alone has no effect once that cache is filled. The field
            // is extended by reflection and the property is updated to match.
            Field field = ClassLoader.class.getDeclaredField(USR_PATHS_FIELD_NAME);
            field.setAccessible(true);
            String[] paths = (String[])field.get(null);
            // A folder already in the list leaves both the field and the property unchanged.
            for (int i = 0; i < paths.length; i++) {
                if (libraryPath.equals(paths[i])) {
                    return;
                }
            }
            String[] tmp = new String[paths.length+1];
            System.arraycopy(paths,0,tmp,0,paths.length);
            tmp[paths.length] = libraryPath;
            field.set(null, tmp);
            System.setProperty(JAVA_LIBRARY_PATH, System.getProperty(JAVA_LIBRARY_PATH) + File.pathSeparator + libraryPath);
        } catch (IllegalAccessException ex) {
            throw new IOException("Failed to get permissions to set library path");
        } catch (NoSuchFieldException e) {
            throw new IOException("Failed to get field handle to set library path");
        }
    }
    
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    private static final String USR_PATHS_FIELD_NAME = "usr_paths";
     
    /**
     * Deletes all files and subdirectories in a certain directory
     * @param directoryName Directory to empty
     */
    public static void EmptyDirectory(String directoryName) {
        File directory = new File(directoryName);
         
        File[] files = directory.listFiles();
        // listFiles returns null when the path does not exist or is not a directory.
        if (files == null)
            return;
        
        for (File file : files) {
            // Subdirectories are emptied first because File.delete cannot remove a non-empty
            // directory. The directory itself is kept, and failed deletions are not reported.
            if (file.isDirectory())
                EmptyDirectory(file.getAbsolutePath());
            file.delete();
        }
    }
    
    /**
     * Tells the thread to sleep for ms milliseconds
     * @param ms Milliseconds to sleep
     */
    public static void ThreadSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            AtolaLogger.WriteError(ex);
        }
    }
    
    /**
     Converts array of bytes to their Hex representation
     * @param bytes Array of bytes
     * @param addSpaces Set to true if each byte should be divided by space
     * @return Hex string representation of array of bytes
     * @throws java.lang.IllegalArgumentException Bytes is null 
     */
    public static String ConvertBytesToHexString(byte[] bytes, boolean addSpaces) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity(bytes.length * 2);

        for(int i = 0; i < bytes.length; i++) {
            int unsignedByte = ToUByte(bytes[i]);
            // Lower-case hex, so {0x0A, 0xFF} with spaces gives "0a ff".
            if (unsignedByte < 16)
                sb.append("0"); //Integer.toHexString(value) does not add a leading zero
            sb.append(Integer.toHexString(unsignedByte));
            
            if (addSpaces && i < (bytes.length - 1))
                sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
    * Converts byte to its Hex representation
    * @param b Byte
    * @return Hex string representation of byte
    */
    public static String ConvertByteToHexString(byte b) {
        int unsignedByte = ToUByte(b);
        // Always two lower-case digits, e.g. 0x0A gives "0a".
        if (unsignedByte < 16)
            return String.format("0%1$s", Integer.toHexString(unsignedByte));
        else return String.format("%1$s", Integer.toHexString(unsignedByte));        
    }
    
    /**
     * Converts minutes to a string with hours and minutes
     * @param minutes Minutes to convert
     * @return String representation of hours and minutes
     */
    public static String ConvertMinutesToString(int minutes) {
        // For example, 61 gives both an hour part and a minute part, 120 gives only the hour part
        // ending in a space, and 0 gives only the minute part.
        int hours = minutes / 60;
        minutes %= 60;
        String result = "";
        if (hours > 0) {
            result += hours + " ";
            if (hours == 1)
                result += Strings.Get("hour");
            else
                result += Strings.Get("hours");
            result += " ";
        }
        // The minute part is shown when there are no hours, or when minutes remain.
        if (hours == 0 || (hours > 0 && minutes != 0)) {
            result += minutes + " ";
            if (minutes == 1)
                result += Strings.Get("minute");
            else
                result += Strings.Get("minutes");
        }
        return result;
    }
    
    /**
    * Returns hex string representation of bytes in ByteBuffer where each byte is followed by space
    * @param bytes Bytes
    * @return Hex string representation of array of bytes
    * @throws java.lang.IllegalArgumentException bytes is null 
    */
    public static String ConvertByteBufferToHexStringWithSpaces(ByteBuffer bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        // Three characters per byte. The final space is cut off when the string is built, and
        // Math.max keeps an empty buffer at length 0. Reads from position to limit without moving
        // the position.
        char[] hexChars = new char[bytes.remaining() * 3];
        int i = 0;
        for ( int j = bytes.position(); j < bytes.limit(); j++, i++ ) {
            int v = bytes.get( j ) & 0xFF;
            hexChars[ i * 3 ] = hexArray[ v >>> 4 ];
            hexChars[ i * 3 + 1] = hexArray[ v & 0x0F ];
            hexChars[ i * 3 + 2] = ' ';
        }
        return new String( hexChars, 0, Math.max(0, hexChars.length - 1));
    }
    
    /**
     * Returns a byte array with UTF-8-encoded long value, with each number encoded to byte.<br/>
     * Example: 1234567 will be encoded as 0x31 0x32 0x33 0x34 0x35 0x36 0x37
     * @param value Long value to encode
     * @return Array of UTF-8-encoded bytes
     */
    public static byte[] ConvertLongToStringBytes(long value) {
        byte[] result = new byte[CalculateDigits(value)];
        ConvertLongToStringBytes(value, result);
        return result;
    }
    
    /**
     * Converts long value to UTF-8-encoded array of bytes with each number encoded to byte.<br/>
     * Example: 1234567 will be encoded as 0x31 0x32 0x33 0x34 0x35 0x36 0x37
     * @param value Long value to encode
     * @param result Resulting array where digits will be stored
     */
    public static void ConvertLongToStringBytes(long value, byte[] result) {
        if (result == null)
            throw new IllegalArgumentException("result");
        int bytesCount = CalculateDigits(value);
        // Digits are written from the right, with value % 10 at the last index. For example, 305
        // gives 0x33 0x30 0x35. result must hold at least CalculateDigits(value) bytes, and bytes
        // beyond that are left as they were.
        for (int i = bytesCount - 1; i >= 0; i--) {
            result[i] = (byte)(ASCII_NUMBER_OFFSET + value % 10L);
            value /= 10L;
        }
    }
    
    /**
     * Calculates digits count in UTF-8 string representation of long
     * @param value Long value
     * @return Digits count in UTF-8 string representation of long
     */
    public static int CalculateDigits(long value) {
        // Values below 10^12 are answered by range checks without division, and larger ones are
        // counted by repeated division. For example, 0 gives 1, 999 gives 3 and 1000 gives 4. A
        // negative value gives 0.
        if (value >= 0 && value < 10)
            return 1;
        if (value > 9 && value < 100)
            return 2;
        if (value > 99 && value < 1000)
            return 3;
        if (value > 999 && value < 10000)
            return 4;
        if (value > 9999 && value < 100000)
            return 5;
        if (value > 99999 && value < 1000000)
            return 6;
        if (value > 999999 && value < 10000000)
            return 7;
        if (value > 9999999 && value < 100000000)
            return 8;
        if (value > 99999999 && value < 1000000000)
            return 9;
        if (value > 999999999 && value < 10000000000L)
            return 10;
        if (value > 9999999999L && value < 100000000000L)
            return 11;
        if (value > 99999999999L && value < 1000000000000L)
            return 12;

        int result = 0;
        while (value > 0) {
            value /= 10L;
            result++;
        }
        return result;
    }
    
    private static final byte ASCII_NUMBER_OFFSET = 0x30;//ASCII 0
    
    /**
     * Swaps every byte with next in bytes array. [A] [B] [C] [D] will be swapped as [B] [A] [D] [C]
     * @param bytes Array of bytes to swap
     */
    public static void SwapWordBytes(byte[] bytes) {
        // An odd-length array keeps its last byte in place. The XOR steps swap without a
        // temporary, so {1, 2, 3} becomes {2, 1, 3}.
        for (int i = 0; i < bytes.length; i += 2) {
            if (i + 1 < bytes.length) {
                bytes[i] = (byte) (bytes[i] ^ bytes[i + 1]);
                bytes[i + 1] = (byte) (bytes[i + 1] ^ bytes[i]);
                bytes[i] = (byte) (bytes[i] ^ bytes[i + 1]);
            }
        }
    }
    
    /**
     * Verify that file with version exists and writes error message if not
     * @param versionFile Version file name inside the temp folder
     * @return true if file exists, false otherwise
     */
    public static final boolean CheckIfVersionFileExists(String versionFile) {
        String versionFileName = CommonConstants.TEMP_FOLDER + versionFile;
        boolean result = true;
        if (!new File(versionFileName).exists()) {
            AtolaLogger.WriteError("Version file does not exist - " + versionFileName);
            result = false;
        }
        return result;
    }
    
    /**
     * Empties the temp folder and unzips the given file into it
     * @param file File object to be unzipped
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public static final void UnzipAndCopyFirmware(File file) throws IOException {
        
        /* Get the zip file content */
        try (FileInputStream inputStream = new FileInputStream(file); 
                ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            
            ZipEntry ze;

            // The temp folder is emptied before any entry is read.
            Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
            // The trailing separator makes the prefix test match only paths inside the folder, not
            // a sibling whose name starts with the same text.
            String targetFolder = new File(CommonConstants.TEMP_FOLDER).getCanonicalPath() + File.separator;

            //while loop for all files inside a zip file
            while ((ze = zipInputStream.getNextEntry()) != null) 
            {               
                String outputFileName = CommonConstants.TEMP_FOLDER + "/" + ze.getName();
                // Skip entries that would be extracted outside of the temp folder
                if (!new File(outputFileName).getCanonicalPath().startsWith(targetFolder)) {
                    AtolaLogger.WriteError("Skipped zip entry outside of target folder: " + ze.getName());
                    continue;
                }
                if (ze.isDirectory()) {
                    File directory = new File(outputFileName);
                    // mkdir creates only the last level, so a nested directory is created only if
                    // its parent already exists.
                    directory.mkdir();
                } else {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFileName)) {
                        byte[] buffer = new byte[8192];
                        int readed;
                        while ((readed = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, readed);
                        }
                    } finally {
                        // closeEntry runs even when writing fails, so the next getNextEntry starts
                        // at an entry boundary.
                        zipInputStream.closeEntry();
                    }
                }
            }
          
            
        }
            
    }

    
    /**
     * Unzips a file and gives back a text of a target file as text
     * @param zipFile Zip file
     * @param targetFile Target file in zip file
     * @return Text of a target file
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public static String GetFileTextFromZipArchive(File zipFile, String targetFile) throws IOException {
        if (targetFile == null || targetFile.length() == 0)
            throw new IllegalArgumentException("targetFile");
        if (zipFile == null)
            throw new IllegalArgumentException("zipFile");

        if (!zipFile.exists())
            throw new IllegalArgumentException("!zipFile.exists()");

        String result = null;

        FileInputStream fileStream = null;
        // The whole archive is read into memory first, in an array sized by the file length.
        byte[] fileBytes = new byte[(int) zipFile.length()];
        try {
            fileStream = new FileInputStream(zipFile);
            fileStream.read(fileBytes);
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }

        ByteArrayInputStream file = new ByteArrayInputStream(fileBytes);
        /* Get the zip file content */
        try(ZipInputStream zipInputStream = new ZipInputStream(file)) {
            ZipEntry ze;
            
            while ((ze = zipInputStream.getNextEntry()) != null)
                if (ze.getName().equals(targetFile)) {
                    ByteArrayOutputStream targetFileBytes = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int readed;
                        while ((readed = zipInputStream.read(buffer)) != -1)
                            targetFileBytes.write(buffer, 0, readed);
                        // The bytes are decoded with the platform default charset.
                        result = new String(targetFileBytes.toByteArray());
                    } finally {
                        zipInputStream.closeEntry();
                    }
                }

        }
        
        return result;
    }
    

    /**
     * Loads a file returning as a byte buffer
     * @param fileName Name of file
     * @return ByteBuffer of file
     * @throws IOException 
     * @throws java.lang.IllegalArgumentException 
     */
    public static ByteBuffer LoadFile(String fileName) throws IOException {
        if (fileName == null)
            throw new IllegalArgumentException("file");
        
        File f = new File(fileName);
        if (!f.exists() || !f.isFile() || !f.canRead())
            throw new IOException("File '" + f.getAbsolutePath() + "' does not exist or is not a file or cannot be read from");
        
        ByteBuffer result;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            try (FileChannel channel = file.getChannel()) {
                long fileSize = channel.size();
                // The buffer is sized from the file length. clear() afterwards sets the position
                // to 0 and the limit to the capacity.
                result = ByteBuffer.allocateDirect((int)fileSize);
                channel.read(result);
                result.clear();
            }
        }
        return result;
    }

    /**
     * Returns RandomAccessFile that points to a boot device, e.g. /dev/sda
     * @return boot device file (e.g. /dev/sda)
     * @throws FileNotFoundException 
     */
    public static RandomAccessFile GetBootDeviceFile() throws FileNotFoundException{
        String bootDevice = FindBootDevice();
        File f = new File(DEVICE_PREFIX + bootDevice);
        // "rws" makes every write, of content and metadata, reach the device synchronously. With
        // no boot device found the path is just "/dev/".
        return new RandomAccessFile(f, "rws");
    }
    
    
    private static String __BootDevice = "";
       
    /**
     * Finds system disk by UUID and returns boot device, e.g. "sda"
     * @return String representation of boot device, e.g. "sda". Empty if not found.
     */
    public static String FindBootDevice() {
        // The boot device is searched once and then served from the cache for the rest of the
        // process.
        if (!__BootDevice.isEmpty())
            return __BootDevice;

        // Three lookups are tried in order: the newest by-uuid link, /proc/mounts, then
        // /proc/fs/ext4. Only a non-empty result is stored in __BootDevice, so a failed search is
        // repeated on the next call.
        String bootDevice = ShellHelper.RunShellCommandStdOut(LS_SEARCH_COMMAND);
        if (bootDevice == null || bootDevice.isEmpty()) {
            // Try the first method
            bootDevice = FindBootDeviceViaProcMounts();
            
            // Try the second method
            if (bootDevice.isEmpty())
                bootDevice = FindBootDeviceViaProcFs();

        }
        
        if (bootDevice == null || bootDevice.isEmpty()) {
            AtolaLogger.WriteCritical("Boot device is not found by 3 methods");
            return "";
        }
        
        bootDevice = bootDevice.trim();
        
        // Keeps the text after the last '/' up to the first digit, so "../../sdb1" becomes "sdb"
        // and "/dev/sda" stays "sda". With no '/', index is -1 and the scan starts at 0.
        String result = "";
        int index = bootDevice.lastIndexOf("/");
        for (int i = index + 1; i < bootDevice.length(); i++) {
            char c = bootDevice.charAt(i);
            if ('0' <= c && c <= '9')
                break;
            
            result += c;
        }
            
        AtolaLogger.Write("Boot device: " + result);
        __BootDevice = result;
        return result;
    }
    
    /**
     * $NF is the last field of the ls -l line, the link target, and substr takes the three
     * characters before its final one. For example, "../../sda1" (length 10) gives substr(s, 7, 3)
     * = "sda", printed as "/dev/sda".
     */
    private static final String AWK_EXPRESSION = "s = $NF; s = substr(s, length(s)-3, 3); print \"/dev/\"s";
    private static final String DEVICE_PREFIX = "/dev/";
    private static final String LS_SEARCH_COMMAND = "ls -l " + DISK_UUID_PREFIX + " | tail -n 1 | awk '{ " + AWK_EXPRESSION + "  }'";
    private static final String ADDITIONAL_DEVICE_SEARCH_COMMAND = "ls /dev | grep -Z sd.[1-9]$";
    private static final String PROC_USB_SEARCH_COMMAND = "ls /proc/scsi/usb-storage";
    private static final String SCSI_DEVICE_NAME_SEARCH_COMMAND = "ls /sys/class/scsi_device/%s:0:0:0/device/block";
    
    
    /**
     * Finds first USB partition that is not a boot device.
     * @return Path to the first USB partition that is not a boot device, null if there is none.
     */
    public static String FindAdditionalUsbPartition() {
        String[] result = FindAdditionalUsbPartitions();
        return result.length > 0 ? result[0] : null;
    }
    
    
    /**
     * Find USB partitions that are not a boot device.
     * @return Paths to USB partitions that are not a boot device.
     */
    public static String[] FindAdditionalUsbPartitions() {
        ArrayList<String> result = new ArrayList<String>();
        // When no boot device was found this is empty, and contains("") is true for every name, so
        // both methods below skip all entries.
        String bootDevice = FindBootDevice();
        
        // Method 1 - look for sdX1, sdX2, ... partitions
        String allUsbPartitions = ShellHelper.RunShellCommandStdOut(ADDITIONAL_DEVICE_SEARCH_COMMAND);
        String[] partitions = allUsbPartitions.split(CommonConstants.NEW_LINE);
        for (String partition : partitions) {
            partition = partition.trim();
            if (partition.isEmpty() || partition.contains(bootDevice))
                continue;
            
            result.add(DEVICE_PREFIX + partition);
        }
        
        // Method 2 - look for USB connected devices by search in /proc/scsi/usb-storage
        if (result.isEmpty()) {
            String allUsbIds = ShellHelper.RunShellCommandStdOut(PROC_USB_SEARCH_COMMAND);
            String[] usbIds = allUsbIds.split(CommonConstants.NEW_LINE);
            for (String usbId : usbIds) {
                String usbDeviceName = ShellHelper.RunShellCommandStdOut(String.format(SCSI_DEVICE_NAME_SEARCH_COMMAND, usbId));
                usbDeviceName = usbDeviceName.trim();
                if (usbDeviceName.isEmpty() || usbDeviceName.contains(bootDevice))
                    continue;
                
                result.add(DEVICE_PREFIX + usbDeviceName);
            }
        }
        return ConvertToArray(result, String.class);
    }
    
    /**
     * Gets current date and time as a formatted string
     * @return Formatted date string in format year-month-day hour_minute_second
     */
    public static String GetCurrentDateTimeAsString() {
        Calendar calendar = Calendar.getInstance();
        String result = String.format("%d-%02d-%02d %02d_%02d_%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, 
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 
                calendar.get(Calendar.SECOND));
        return result;
    }
    
    /**
     * Gets current time as a formatted string
     * @return Formatted time string in format hour:minute:second
     */
    public static String GetCurrentTimeAsString(){
        Calendar calendar = Calendar.getInstance();
        String result = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), 
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return result;
    }
    
    private static DecimalFormat LBA_FORMATTER;
    
    /**
     * Returns a new array holding the elements of objects in reverse order. The input is not
     * modified.
     */
    public static <T extends Object> T[] ReverseArray(T[] objects, Class<T> type) {
        if (objects == null)
            throw new IllegalArgumentException("objects");
        
        // The element class is needed for the same reason as in ConvertToArray. For example, {a,
        // b, c} becomes {c, b, a}.
        T[] result = (T[]) Array.newInstance(type, objects.length);
        for (int i = 0; i < objects.length; i++) 
            result[i] = objects[objects.length - i - 1];
        
        return result;
    }
    
    /**
     * Gets a file name without existing on FS
     * @param directory Directory where file name must appear
     * @param fileNamePrefix Prefix of file name
     * @param fileNameSuffix Suffix of file name
     * @return New file name without existing on FS
     */
    public static String DetermineIncrementalFileName(String directory, String fileNamePrefix, String fileNameSuffix) {
        if (fileNameSuffix == null)
            throw new IllegalArgumentException("fileNameSuffix");
        if (fileNamePrefix == null)
            throw new IllegalArgumentException("fileNamePrefix");
        if (directory == null)
            throw new IllegalArgumentException("directory");
        if (!new File(directory).exists())
            throw new IllegalArgumentException("!new File(directory).exists()");
        
        String result = "";
        
        int increment = 1;
        boolean found = false;
        while (!found) {
            // Names count up from 1. Directory "/tmp", prefix "log" and suffix ".txt" try
            // "/tmp/log - 1.txt", then "/tmp/log - 2.txt", and so on.
            String filePath = String.format("%s/%s - %d%s", directory, fileNamePrefix, increment, fileNameSuffix);
            if (!new File(filePath).exists()) {
                result = filePath;
                break;
            }
            
            increment++;
        }
        
        return result;
    }

    /**
     * Truncates lines and appends the specifed end string
     * @param lines Lines to shorten
     * @param suffix End string to appends to truncated lines
     * @param maxLength Max.allowed lenght of any string in lines. Longer strings will be shortened.
     * @return Shortened lines
     */
    public static String[] ShortenLines(String[] lines, String suffix, int maxLength) {
        if (lines == null)
            throw new IllegalArgumentException("lines");
        
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > maxLength) {
                // The cut keeps maxLength - 1 characters before the suffix. For example, maxLength
                // 5 with suffix "..." turns "abcdefg" into "abcd...". maxLength must be at least
                // 1.
                result[i] = lines[i].substring(0, maxLength - 1) + suffix;
            } else result[i] = lines[i];
                
        }
        
        return result;
    }
    
    /**
     * Returns new array of object T that is a copy of provided objects plus newObj as the last element
     * @param <T> Type of objects
     * @param type  Class type
     * @param objects Objects to copy to a new array
     * @param newObj One more object that will be added to a new array
     * @return New array equals to a provided array + newObj as the last element
     */
    public static <T extends Object> T[] GetArrayWithNewObject(Class<T> type, T[] objects, T newObj) {
        // For example, {a, b} with c gives {a, b, c}. objects must not be null.
        T[] result = (T[]) Array.newInstance(type, objects.length + 1);
        System.arraycopy(objects, 0, result, 0, objects.length);
        result[objects.length] = newObj;
        
        return result;
    }
    
    /**
     * Converts a char string to an ASCII equivalent Hex string,
     * e.g. "abc" converts to:
     * 616263
     * @param text Character string to convert
     * @return Hex equivalent string
     */
    public static String ConvertHexStringToAsciiString(String text) {        
        if (text == null || text.isEmpty())
            throw new IllegalArgumentException("password");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each char becomes its hex code without zero padding, so "\n" gives "a" rather than
            // "0a".
            Integer b = (int)text.charAt(i);
            String c = Integer.toHexString(b);
            result.append(c);                
        }
        
        return result.toString();
    }

    
    /**
     * Gets bool value of startIndex within broader index (len), used to check array boundaries
     * @param startIndex Index value <br/> 
     * @param arrayLength Length of an array to validate <br/>
     * 
     * @return bool - true if startIndex between 0 and len
     */
    public static boolean IsValidStartIndexForArray(long startIndex, long arrayLength) {
        // True only for 0 <= startIndex < arrayLength, so always false when arrayLength is 0 or
        // less.
        return (startIndex > -1 && startIndex < arrayLength);
    }
    
    /**
    * Replaces the characters that are invalid for a windows file
    * @param filename Filename replace invalid characters from
    * @param replaceString Characters to replace invalid characters with
    * @return Returns the fixed filename
    */
    public static String ReplaceInvalidFilenameCharacters(final String filename, final String replaceString) {
        // Anything other than ASCII letters, digits, underscore, period, hyphen and whitespace is
        // replaced.
        final String result = filename.replaceAll("[^A-Za-z0-9_\\.\\-\\s]", replaceString);
        return result;
    }

    /**
     * Converts uuid to byte array
     * @param guid uuid to convert
     * @return byte array with uuid value
     */
    public static byte[] ConvertToBytes(UUID guid) {
        if (guid == null)
            throw new IllegalArgumentException("guid");
        
        ByteArrayOutputStream ba = new ByteArrayOutputStream(16);
        DataOutputStream da = new DataOutputStream(ba);

        try {
            // Produces 16 bytes, most significant half first, each long written big-endian by
            // DataOutputStream.
            da.writeLong(guid.getMostSignificantBits());
            da.writeLong(guid.getLeastSignificantBits());
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
        finally {
            try {
                da.close();
                ba.close();
            } catch (IOException ex) {
                AtolaLogger.WriteError(ex);
            }
        }

        return ba.toByteArray();
    }

    /**
     * Creates new direcotry if not exist
     * @param directory name of the directory to create
     * @return true if directory created successfully
     */
    public static boolean CreateDirectoryIfNotExists(String directory) {
        boolean res = false;
        File dir = new  File(directory);

        if ( !dir.exists() ) {
            res = dir.mkdir();
        }
        return res;
    }

    /**
     * Loads native library
     * @param fileName name of library to load (without extension)
     */
    public static void LoadNativeLibrary(String fileName) {
        if (fileName == null || fileName.isEmpty()) 
            throw new IllegalArgumentException("fileName");
        else {
            // A library placed in the current working directory is loaded from there, any other
            // from java.library.path (the usr_paths field AddLibraryDirectory needs is gone since
            // Java 9).
            String currDir = (new File(".")).getAbsolutePath();
            File local = new File(currDir, System.mapLibraryName(fileName));
            if (local.isFile())
                System.load(local.getAbsolutePath());
            else
                System.loadLibrary(fileName);
        }
    }
    
    /**
     * Converts an speed value to a formatted string
     * @param speed Speed to convert
     * @return Formatted string containing a converted speed
     */
    public static String FormatSpeed(double speed) {
        String speedStringValue;
        // Values of 1 or more, and of 0 or less, are truncated to whole numbers. Only fractions
        // strictly between 0 and 1 get two decimals, e.g. 0.456 prints as "0.46" with the default
        // locale's separator.
        if (speed >= 1.0 || speed <= 0.0) {
            speedStringValue = String.format("%d", (int)speed);
        } else {
            speedStringValue = String.format("%.2f", speed);
        }
        return speedStringValue;
    }
    
    
    /**
     * Converts an sector number (LBA) value to a formatted string
     * @param value Sector number (LBA) value to convert
     * @return Formatted string representation of LBA value
     */
    public static String Fs(long value) {
        return LBA_FORMATTER.format(value);
    }
    
    /**
     * Reads LBA48 value from bytes.
     * LSB comes first.
     * @param lba0 First and is the least significant byte of LBA
     * @param lba1 Second byte is 8 bits more significant than first byte
     * @param lba2 Third byte is 16 bits more significant than first byte
     * @param lba3 Fourth byte is 24 bits more significant than first byte
     * @param lba4 Fifth byte is 32 bits more significant than first byte
     * @param lba5 Sixth and is the most significant byte of LBA
     * @return LBA48 sector number
     */
    public static long LBA48FromBytes(byte lba0, byte lba1, byte lba2, byte lba3, byte lba4, byte lba5) {
        // lba1 and lba2 shifted as int stay below 2^24 and remain positive. From lba3 on, the
        // value is widened to long first, because an int shifted by 24 turns negative for bytes
        // from 0x80 up, and a shift by 32 would wrap. For example, lba3 = 0x80 adds 0x80000000 as
        // a positive long.
        return ToUByte(lba0)
                + (ToUByte(lba1) << 8)
                + (ToUByte(lba2) << 16)
                + (((long)ToUByte(lba3)) << 24)
                + (((long)ToUByte(lba4)) << 32)
                + (((long)ToUByte(lba5)) << 40);
    }
    
    /**
     * Reads LBA28 value from bytes.
     * LSB comes first.
     * @param lba0 First and is the least significant byte of LBA
     * @param lba1 Second byte is 8 bits more significant than first byte
     * @param lba2 Third byte is 16 bits more significant than first byte
     * @param lba3 Fourth byte is 24 bits more significant than first byte
     * @return LBA28 sector number
     */
    public static long LBA28FromBytes(byte lba0, byte lba1, byte lba2, byte lba3) {
        // lba3 is widened before shifting for the same reason, so the result is at most 0xFFFFFFFF
        // and never negative.
        return ToUByte(lba0)
                + (ToUByte(lba1) << 8)
                + (ToUByte(lba2) << 16)
                + ((long)ToUByte(lba3) << 24);
    }
    
    /**
     * Converts byte array to hex string view without delimiters between bytes
     * @param bytes Array of bytes to convert
     * @return Hex string view
     */
    public static String BytesToHexString(byte[] bytes) {
        Preconditions.checkNotNull(bytes);
        // Two characters per byte without separators, e.g. {0x0A, 0xFF} gives "0aff".
        StringBuilder result = new StringBuilder(bytes.length);
        for(int i = 0; i < bytes.length; i++) 
            result.append(ConvertByteToHexString(bytes[i]));
        
        return result.toString();
    }

    /**
     * Converts byte array to hexadecimal view. 
     * @param bytes Array of bytes to convert
     * @return String view
     */
    public static String BytesToHexView(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        
        if (bytes.length == 0)
            return "";

        final int bytesInRow = 16;
        final String indention = "    ";

        StringBuilder textView = new StringBuilder();
        StringBuilder res = new StringBuilder();

        for(int i = 0; i < bytes.length; i++) {
            // Each row starts with a 4-digit hex offset and the indent. The text of the previous
            // row is appended only when the next row begins, and the text of the last row is
            // appended after the loop.
            if ((i % bytesInRow) == 0) {
                if (i > 0) 
                    res.append(indention).append(textView).append("\r\n");

                textView = new StringBuilder();

                res.append(String.format("%04x%s", i, indention));
            } 

            res.append(String.format("%s ",ConvertByteToHexString(bytes[i]).toUpperCase()));
            textView.append(ByteToChar(ToUByte(bytes[i])));               
        }            

        if(textView.length() > 0) {
            // Pads a short last row so its text column lines up with the full rows: each missing
            // byte takes 3 characters ("XX "), plus the indent. For example, 20 bytes leave 4 in
            // the last row, so (16 - 4) * 3 + 4 = 40 spaces.
            int spacesToAdd = (bytesInRow - textView.length()) * 3 + indention.length();

            for (int j = 0; j < spacesToAdd; j++)
                res.append(" ");

            res.append(textView);
        }

        return res.toString();
    }   
    
    /**
     * Converts byte to char if in [32-126] or [160-255] diapason (except 173), period otherwise
     * @param b Unsigned byte value
     * @return Printable char or period
     */
    public static char ByteToChar(int b) {
        // Values 0-31 and 127-159 are control codes in ISO-8859-1 and become a period, as does
        // 173.
        if (b == 173) 
            return '.';
        else 
            return (b > 31 && (b <= 126 || b >= 160)) ? (char)b : '.';
    }
    
    /**
     * Gets string representation of result
     * @param result Result to get representation for
     * @return String representation of result
     */
    public static String ToString(Result result) {
        if (result == null)
            throw new IllegalArgumentException("result");
        if (result.DiskResult() == null)
            throw new IllegalArgumentException("result.DiskResult()");
        
        DiskResult diskResult = result.DiskResult();
        // An empty text falls back to the name of the DiskResult constant.
        return result.Text().isEmpty() ? diskResult.name() : result.Text();
    }
    
    /**
     * Reads text file and returns its context as a string
     * @param file Text file to read
     * @return Text read from file
     * @throws IOException Error while reading file occured
     */
    public static String ReadTextFile(File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("scriptFile");
        
        String content = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // Every line, including the last, ends with NEW_LINE, whatever line terminator the
            // file used.
            while ((line = reader.readLine()) != null)
                content += line + CommonConstants.NEW_LINE;
        }

        return content;
    }
    
    /**
     * Reads text file and returns its context as a string
     * @param filePath Name of file to read
     * @return Text read from file
     */
    public static String ReadTextFile(String filePath) {
        File file = new File(filePath);
        if (file.exists())
            try {
                return ReadTextFile(file);
            } catch (IOException ex) {
                AtolaLogger.WriteWarning(ex);
                return null;
            }
        else return null;
    }    
    
    /**
     * Parses contents of text file as hex long value
     * @param filePath Name of file to read
     * @return Parsed value
     */
    public static long ParseHexLongFromTextFile(String filePath) {
        try {
            String value = ReadTextFile(filePath);
            if (value == null)
                return 0L;
            
            // A missing or unreadable file, or text that is not plain hex digits, gives 0. For
            // example, "1f" gives 31 and "0x1f" gives 0.
            return Long.parseLong(value.trim(), 16);
        } catch (NumberFormatException ex) {
            AtolaLogger.WriteWarning(ex);
            return 0L;
        }
    }
    
    /**
     * Gets first file in folder that contains the specified fileFilter in its name.
     * File name is returned.
     * @param directory Directory to search file in 
     * @param fileFilter File name filter
     * @return First file in folder that matches filter
     */
    public static String GetFirstFile(File directory, final String fileFilter) {
        if (fileFilter == null)
            throw new IllegalArgumentException("fileFilter");
        if (directory == null)
            throw new IllegalArgumentException("directory");
        
        String[] files = directory.list((dir, name) -> {
            return name.contains(fileFilter);
        });
        if (files == null || files.length <= 0)
            return null;
        
        // Sorting makes the result the lexicographically smallest match rather than depend on the
        // order the file system lists.
        Arrays.sort(files, Comparator.naturalOrder());
        return files[0];        
    }
    
    /**
     * Gets all files in folder that contains the specified fileFilter in their name.
     * Each file name is returned.
     * @param directory Directory to search file in 
     * @param fileFilter File name filter
     * @return Files in folder that match filter
     */
    public static String[] GetFiles(File directory, final String fileFilter) {
        if (fileFilter == null)
            throw new IllegalArgumentException("fileFilter");
        if (directory == null)
            throw new IllegalArgumentException("directory");
        
        String[] files = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(fileFilter);
            }
        });
        
        // Null when the directory cannot be listed.
        return files;
    }
    
    /**
     * Converts an array of 8 bytes to long (MSB-first (big-endian))
     * @param bytes The array of bytes.
     * @return The Converted long.
     * @throws java.lang.IllegalArgumentException Bytes is null 
     * @throws java.lang.IllegalArgumentException Bytes.length < 8
     */
    public static long ConvertToLongMsb(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");
        // Unlike ConvertToLongBigEndian, fewer than 8 bytes is an error rather than a zero-filled
        // result.
        if (bytes.length < 8)
            throw new IllegalArgumentException("bytes.length < 8");
        
        long result = (long)(bytes[0] & 0xFF) << 56;

        result |= (long)(bytes[1] & 0xFF) << 48;
        result |= (long)(bytes[2] & 0xFF) << 40;
        result |= (long)(bytes[3] & 0xFF) << 32;
        result |= (long)(bytes[4] & 0xFF) << 24;
        result |= (long)(bytes[5] & 0xFF) << 16;
        result |= (long)(bytes[6] & 0xFF) << 8;
        result |= (long)(bytes[7] & 0xFF);

        return result;
    }
    
    /**
     * Converts Result to ATAResultWithData
     * @param result Result to convert
     * @param timeUnit Time unit of result
     * @return ATAResultWithData converted from Result
     */
    public static ATAResultWithData ConvertToATAResult(Result result, 
            TimeUnit timeUnit) {
        if (result == null)
            throw new IllegalArgumentException("result");
        
        ATAResult ataResult = ATAResult.ataOk;
        // The flags are checked in order. An aborted result maps to ataUserAborted even if it also
        // timed out or failed, and a timeout wins over an error.
        if (result.Aborted())
            ataResult = ATAResult.ataUserAborted;
        else if (result.Timeout())
            ataResult = ATAResult.ataRDYTimeout;
        else if (result.Error())
            ataResult = ATAResult.ataERR;
        
        ATAResultWithData r;
        // Byte results carry the processed count and the data. Other results carry the elapsed
        // time in timeUnit, cast to int, and the data length.
        if (result.Type() == ResultType.Bytes)
            r = new ATAResultWithData(ataResult, result.BytesProcessed(), result.Bytes());
        else r = new ATAResultWithData(ataResult, (int)result.ElapsedTime(timeUnit), result.Bytes().length);
        
        return r;
    }
    
    /**
     * Converts Result to ATAResultWithData working with millisecond time
     * @param result Result to convert
     * @return ATAResultWithData converted from Result
     */
    public static ATAResultWithData ConvertToATAResultWithMillitime(Result result) {
        return ConvertToATAResult(result, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Converts Result to ATAResultWithData working with nanosecond time
     * @param result Result to convert
     * @return ATAResultWithData converted from Result
     */
    public static ATAResultWithData ConvertToATAResultWithNanotime(Result result) {
        return ConvertToATAResult(result, TimeUnit.NANOSECONDS);
    }
    
    /**
     * Converts DiskResultWithData to ATAResultWithData
     * @param result DiskResultWithData to convert
     * @return ATAResultWithData
     */
    public static ATAResultWithData ConvertToATAResultWithData(DiskResultWithData result) {
        Preconditions.checkNotNull(result);
        
        ATAResult ataResult;
        // Any DiskResult constant other than these four ends in AssertionError.
        switch (result.DiskResult()) {
            case Aborted:
                ataResult = ATAResult.ataUserAborted;
                break;
            case Error:
                ataResult = ATAResult.ataERR;
                break;
            case Timeout:
                ataResult = ATAResult.ataRDYTimeout;
                break;
            case Ok:
                ataResult = ATAResult.ataOk;
                break;
            default:
                throw new AssertionError();
        }
        
        return new ATAResultWithData(ataResult, result.LongResult() * 1000L, result.IntegerSubresult(), result.ByteData());
    }
    
    /**
     * Converts ATAResultWithData to DiskResultWithData
     * @param ataResult ATAResultWithData to convert
     * @return DiskResultWithData
     */
    public static DiskResultWithData ConvertToDiskResultWithData(ATAResultWithData ataResult) {
        DiskResultWithData result;
        
        // ataRDYTimeout, ataDRQTimeout and ataHangUp all become Timeout, and any code not listed
        // becomes Error. Only ataOk keeps the sector info.
        switch (ataResult.Result()) {
            case ataOk:
                result = new DiskResultWithData(DiskResult.Ok, (int)ataResult.SectorInfo());
                break;
            case ataUserAborted:
                result = new DiskResultWithData(DiskResult.Aborted, 0);
                break;
            case ataERR:
                result = new DiskResultWithData(DiskResult.Error, 0);
                break;
            case ataRDYTimeout:
            case ataDRQTimeout:
            case ataHangUp:
                result = new DiskResultWithData(DiskResult.Timeout, 0);
                break;
            default:
                result = new DiskResultWithData(DiskResult.Error, 0);
        }
        // Time() fills both the long result and the operation time.
        result.SetLongResult(ataResult.Time());
        result.SetOperationTime(ataResult.Time());
        
        return result;
    }
    
    
    /**
     * Determines if disk is locked by specified idSector
     * @param idSector Identify Drive sector
     * @return true if disk is locked, false otherwise
     */
    public static boolean IsDiskLocked(byte[] idSector) {
        if (idSector == null)
            throw new IllegalArgumentException("idSector == null");
        // Identify data is exactly 512 bytes. Bytes 256 and 257 are the low and high bytes of
        // 16-bit word 128.
        if (idSector.length != 512)
            throw new IllegalArgumentException("idSector.length != CommonConstants.STANDARD_SECTOR_SIZE");
        
        // Word 128 bit 2 is set while the drive is locked.
        return (idSector[256] & 0x4) == 0x4;
    }
    
    /**
     * Returns array of indexes that derive from uniqueIndex with a step of 8<br/>
     *  For example, uniqueIndex 0 with 8 indexes will return array: 0 8 16 24 32 40 48 56. 
     * @param uniqueIndex Unique index of disk, e.g. 3 for controller 3:0. 
     * @param numberOfIndexes Size of resulting array
     * @return Array of indexes that derive from uniqueIndex
     */
    public static int[] DeriveIndexes(int uniqueIndex, int numberOfIndexes) {
        final int maxNumberOfPorts = 8;

        if (numberOfIndexes < 1)
            throw new IllegalArgumentException("numberOfIndexes < 1");
        
        int[] arr = new int[numberOfIndexes];
        arr[0] = uniqueIndex;
        for (int i = 1; i < numberOfIndexes; i++) {
            // Indexes are spaced by the eight ports. For example, uniqueIndex 3 with 4 indexes
            // gives 3, 11, 19, 27.
            arr[i] = uniqueIndex + (i * maxNumberOfPorts);
        }

        return arr;
    }
    
    /**
     * Gets ethernet card name by its IP address
     * @param ip IP for a card
     * @return Card name, e.g. eth4
     */
    public static String GetEthernetCardByIP(String ip) {        
        // grep -B1 prints the line before each match, which carries the interface name. The result
        // is empty when nothing matches.
        Preconditions.checkArgument(ip != null && !ip.isEmpty());
        // The IP is single-quoted so the shell does not interpret it
        String command = String.format("ifconfig | grep -B1 '%s' | head -n1 | awk '{print $1}' | grep -oP \"eth\\d+\"", 
                ip.replace("'", "'\\''"));
        return ShellHelper.RunShellCommandStdOut(command).trim(); 
    }
    
    /**
     * Represents array of Blocks as a string (blocks are separated on new lines)
     * @param blocks Blocks to represent
     * @return  String with blocks representation
     */
    public static String BlocksToText(Block[] blocks) {
        if (blocks == null)
            throw new IllegalArgumentException("blocks");
        
        StringBuilder sb = new StringBuilder();
        if (blocks.length > 0)
            sb.append(Strings.Get("FinishedSectorBlocks")).append("\r\n");
        else
            sb.append(Strings.Get("FinishedNoBlocks"));

        // Each block is printed as "(first; count)" with Fs grouping.
        for (Block block : blocks)
            sb.append(String.format("(%s; %s)", Fs(block.First()), Fs(block.Count()))).append("\r\n");
        
        return sb.toString();
    }
    
    /**
     * Gets whether any arg is null
     * @param <T> T arg
     * @param arr Arguments to check
     * @return True if at least one argument is null
     */
    public static <T> boolean AnyNull(T[] arr) {
        for (T arr1 : arr) {
            if (arr1 == null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Determines total heap memory JVM can take
     * @return Heap memory (in bytes) JVM can claim
     */
    public static long TotalVMFreeMemory() {
        // Free space in the current heap, plus the room the heap may still grow by up to
        // maxMemory.
        long maxMemory = Runtime.getRuntime().maxMemory();
        long allocatedMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        return (freeMemory + (maxMemory - allocatedMemory));
    }
    
    /**
     * Changes number format
     * @param numberDelimiter Number group delimiter, e.g. Space ( ).
     */
    public static void SetNumberFormat(char numberDelimiter) {
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setGroupingSeparator(numberDelimiter);//e.g. 1 000 000
        // Groups every three digits with the given separator, so 1234567 prints as "1 234 567"
        // with a space. This replaces the shared formatter used by Fs.
        LBA_FORMATTER = new DecimalFormat("###,###,###,###,###,###,###", formatSymbols);
    }
    
    /**
     * Formats a size value as a human readable text
     * @param bytes Size in bytes
     * @param si Using SI or binary format rules
     * @return Formatted text, e.g. 1000 bytes with SI rules prints as "1.0 kB"
     */
    public static String HumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. For example, 1536 with binary rules
        // gives exp 1 and "1.5 KiB", and 2000000 with SI rules gives exp 2 and "2.0 MB". Values
        // below one unit, including negatives, are printed as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * Returns number that's represented by ASCII byte, e.g. 0x35 => 5
     * @param b Byte that represents a number, e.g. 0x35 => 5
     * @return Number that's represented by ASCII byte
     */
    public static int AsciiByteToInt(byte b)  {
        // Accepts only '0' (0x30) through '9'. For example, 0x35 gives 5.
        if (b < ASCII_NUMBER_OFFSET || b > ASCII_NUMBER_OFFSET + 9)
            throw new NumberFormatException("Invalid byte");
        
        return b - ASCII_NUMBER_OFFSET;
    }
    
    /**
     * Returns number that's represented in ByteBuffer by ASCII bytes, e.g. 0x35 31 => 51
     * @param bb Buffer with bytes that represents a number, e.g. 0x35 31 => 51
     * @return Number that's represented by ASCII byte
     */
    public static int AsciiByteBufferToInt(ByteBuffer bb) {
        Preconditions.checkNotNull(bb);
        Preconditions.checkArgument(bb.remaining() > 0);

        int radix = 10;
        int result = 0;
        int i = 0;
        int len = bb.remaining();
        // Digits are accumulated as a negative number, as Integer.parseInt does, so the range
        // check against -Integer.MAX_VALUE happens before a step can overflow. For example, "51"
        // gives -5, then -51, and -(-51) = 51.
        int limit = -Integer.MAX_VALUE;
        int multmin;
        
        if (len > 0) {
            multmin = limit / radix;
            while (i < len) {
                // Reads by absolute index from the position, so the position is not moved. Any
                // byte outside '0'..'9' throws NumberFormatException, and no sign is accepted.
                int digit = AsciiByteToInt(bb.get(bb.position() + i++));
                // multmin is the smallest value that can still be multiplied by 10 without passing
                // limit.
                if (result < multmin) {
                    throw new NumberFormatException("");
                }
                result *= radix;
                // Checks result - digit >= limit without doing the subtraction, which could
                // overflow.
                if (result < limit + digit) {
                    throw new NumberFormatException("");
                }
                result -= digit;
            }
        } else {
            throw new NumberFormatException("");
        }
        
        return -result;
    }
    
    /**
     * Returns int that's retrieved from N ByteBuffer bytes, e.g. 0x33 31 => 31
     * @param match Buffer with bytes to parse
     * @param n Count of bytes to parse
     * @return Int retrieved from bytes
     */
    public static int AsciiByteBufferToIntN(ByteBuffer match, int n) {
        int pos = match.position();
        int lim = match.limit();
        // The limit is narrowed to position + n so only n bytes are parsed, then position and
        // limit are restored. For example, bytes 0x33 0x31 0x32 with n = 2 give 31.
        int result = AsciiByteBufferToInt(match.limit(match.position() + n));
        match.position(pos);
        match.limit(lim);
        return result;
    }
    
    /**
     * Converts DiskResult to SCSI command code
     * @param result Result to convert
     * @return SCSI command code
     */
    public static int ConvertResultToScsiCommandCode(DiskResult result) {
        // Aborted and Ok both map to 0. -99 marks a DiskResult not covered here.
        switch (result) {
            case Aborted:
                return 0;
            case Error:
                return -1;
            case Timeout:
                return 65536;
            case Ok:
                return 0;
            default:
                AtolaLogger.WriteError("Unsupported DiskResult: " + result.name());
                return -99;
        }
    }
    
    /**
     * Remounts system (root) disk to r/w mode
     */
    public static void RemountRootRW() {
        String cmd = "mount -o remount,rw /";
        ShellHelper.RunShellCommandFull(cmd);
    }
    
    /**
     * Remounts system (root) disk to r/o mode
     */
    public static void RemountRootRO() {
        String cmd = "mount -o remount,ro /";
        ShellHelper.RunShellCommandFull(cmd);
    }
    
    
    /**
     * Creates new directory in system temp folder
     * @return Path to temp dir
     */
    public static Path GetTempDir(){
        // Guava's createTempDir makes a new, uniquely named directory under java.io.tmpdir.
        return Paths.get(Files.createTempDir().getPath());
    }
    
    
    /**
     * Parses dir contents with "-1" key (one file per line) and returns a list of files first-levelentries with full path
     * @param dir Directory to parse
     * @return List of entries, e.g. /etc/passwd
     */
    public static List<String> GetFilesInDir(String dir){
        // The directory is single-quoted so the shell does not interpret it
        String output = ShellHelper.RunShellCommand(String.format("ls -1 '%s'", dir.replace("'", "'\\''")));
        List<String> result = new ArrayList<>();
        String[] files = output.split("\\r?\\n");
        for (String file : files){
            result.add(Paths.get(dir, file).toString());
        }
        return result;
    }
    
    /**
     * Calculates CRC32 for array of bytes
     * @param data Input bytes
     * @return CRC32 as long value
     */
    public static long GetCrc32(byte[] data) {
        CRC32 checksum = new CRC32();
        checksum.update(data);
        return checksum.getValue();
    }
    
    /**
     * Calculates CRC32 for data in ByteBuffer from its position
     * @param data Input buffer, its position is left unchanged
     * @return CRC32 as long value
     */
    public static long GetCrc32(ByteBuffer data) {
        // Only the bytes from position to limit are checksummed, and the position is restored
        // after the copy.
        int pos = data.position();
        byte[] dataArray = new byte[data.remaining()];
        data.get(dataArray);
        data.position(pos);
        return GetCrc32(dataArray);
    }
    
    /**
     * Returns a hex dump string of the theses bytes.
     * @param prefix Prefix String to write on first line
     * @param array Data
     * @return Hex dump of input byte array
     */
    public static String HexDump(String prefix, byte[] array) {
        final int width = 16;
        final int offset = 0;
        final int length = array.length;

        StringBuilder builder = new StringBuilder();
        if (prefix != null && !prefix.isEmpty())
            builder.append(prefix + "\n");
        // Offsets are printed as 6-digit decimal numbers, not hex.
        for (int rowOffset = offset; rowOffset < offset + length; rowOffset += width) {
            if(rowOffset > offset) 
                builder.append("\n");
            builder.append(String.format("%06d:  ", rowOffset));

            for (int index = 0; index < width; index++) {
                if (rowOffset + index < array.length) {
                    // Formatter prints a negative Byte with %x as its unsigned value, e.g.
                    // (byte)-1 as "ff", so no masking is needed.
                    builder.append(String.format("%02x ", array[rowOffset + index]).toUpperCase());
                } else {
                    builder.append("   ");
                }
            }

            if (rowOffset < array.length) {
                final int asciiWidth = Math.min(width, array.length - rowOffset);
                builder.append("  |  ");
                // The text column decodes the row as UTF-8 and turns \p{C} characters into
                // periods. Bytes that are not valid UTF-8 show as the replacement character.
                builder.append(new String(array, rowOffset, asciiWidth, StandardCharsets.UTF_8).replaceAll("\\p{C}", "."));
            }
        }

        return builder.toString();
    }
    
    /**
     * Returns a bool that the name of the given file is a known E01/L01 file name
     * @param fileName String to check
     * @return true if fileName is a known E01/L01 file name
     */
    public static boolean IsE01FileName(String fileName){
        // Case-insensitive match on the extension only, so "disk.e01" and "DISK.L01" both match.
        return fileName.toLowerCase().endsWith("." + "E01".toLowerCase()) || 
                fileName.toLowerCase().endsWith("." + "L01".toLowerCase());
    }
    
    /**
     * Finds the first occurrence of smallerArray in outerArray starting at the given index
     * @param outerArray Array to search in
     * @param smallerArray Array to search for
     * @param start Index to start the search from
     * @return Index of the first occurrence, -1 if not found
     */
    public static int IndexOfByteArrayInByteArray(byte[] outerArray, byte[] smallerArray, int start){
        // The last start tried is outerArray.length - smallerArray.length, so no window runs past
        // the end. For example, lengths 10 and 3 try starts up to 7. An empty smallerArray matches
        // at start itself when start is at most outerArray.length.
        for(int i = start; i < outerArray.length - smallerArray.length+1; ++i) {
            boolean found = true;
            for(int j = 0; j < smallerArray.length; ++j) {
               if (outerArray[i+j] != smallerArray[j]) {
                   found = false;
                   break;
               }
            }
            if (found) return i;
         }
      return -1;
  }
    
}
