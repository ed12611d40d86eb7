/*
 * Converts command packets to and from the byte form sent between the two ends of a command
 * channel. Outgoing packets either go through TransformToBytes, which sizes the packet with
 * CalculateSizeInBytes and writes each parameter according to its runtime type, or through a
 * dedicated Transform...ToBytes method that writes a fixed field layout after the base data.
 * Incoming byte arrays go through the TransformBytesTo... methods, which read the base data with
 * DeserializeBaseData, then take each field in the order the sender wrote it and wrap the values
 * in a new CommandPacket. All low-level encoding and decoding is delegated to one
 * BinaryDataFormatter held by the instance. The only other state is three GPIO read buffers that
 * are reused from call to call.
 */
package MeltaNix.Communication;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ListFilesOnTargetResult;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.IntermediateResult;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.ByteArrayList;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Pair;
import Common.Pools.LargeByteArrayPool;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DataPacket;
import Communication.IQuickCommandSerializer;
import Communication.IQuickCommandSerializerFactory;

import MeltaNix.Imaging.Entropy.EntropyResult;
import MeltaNix.VerifyIntermediateResult;

import Hashing.DigestState;

import ScriptEngine.ScriptLog;

import com.google.common.base.Preconditions;

import imageFiles.ewf.EWFSave;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the serializer and as its own factory. Each instance holds one formatter and its
 * own GPIO buffers, and every Transform method writes into or reads through that formatter.
 */
public class QuickCommandSerializer implements IQuickCommandSerializer, IQuickCommandSerializerFactory
{
    /**
     * Used by every method for base data, primitive, enum and string encoding, and as the reader
     * that TakeX calls advance through an incoming byte array.
     */
    protected final BinaryDataFormatter __Formatter;
    /**
     * Allocated once per instance and passed to TakeByteArray by TransformBytesTGPIOCommand. Which
     * of the three is used depends on the incoming packet length, so they are state shared by
     * every GPIO decode on this serializer.
     */
    protected final byte[] __GPIOReadBuffer;
    protected final byte[] __GPIOReadMeasure1024Buffer;
    protected final byte[] __GPIOReadMeasure1600Buffer;
    
    public QuickCommandSerializer(BinaryDataFormatter formatter)
    {
        // A missing formatter is rejected at construction, so later methods can use __Formatter
        // without checking it; the GPIO buffers are also allocated here, before any call can need
        // them.
        if (formatter == null)
        {
            throw new IllegalArgumentException("formatter");
        }
        
        this.__Formatter = formatter;
        
        this.__GPIOReadBuffer = new byte[16];
        this.__GPIOReadMeasure1024Buffer = new byte[1024];
        this.__GPIOReadMeasure1600Buffer = new byte[1600];
    }
    
    /**
     * Estimates the packet size written by TransformReadSectorsCommandToBytes: the base data plus
     * the six fixed fields that follow it. The CopyBuffer contents are linked in later and are not
     * part of this figure.
     */
    protected int CalculateSizeOfReadSectorsCommand(CommandPacket command)
    {
        int size = CalculateBaseDataSize(command);
        
            // The six additions match the write order: one byte for the SCSI result, an int for
            // bytes processed, a long result, one status byte, one error byte and the int buffer
            // size, 19 bytes in all. For a six-character command name this gives 14 + 19 = 33.
            size += Byte.BYTES;
            size += Integer.BYTES;
            size += Long.BYTES;
            size += Byte.BYTES;
            size += Byte.BYTES;
            size += Integer.BYTES;
        return size;
    }
    
    /**
     * Counts an int, one byte per character of the command name, and four single bytes for the
     * values written after the name. For example, a six-character name gives 4 + 6 + 4 = 14 bytes.
     * Most of the fixed-layout serializers below start their size estimate from this value.
     */
    protected static int CalculateBaseDataSize(CommandPacket command)
    {
        return Integer.BYTES + command.CommandName().length() + Byte.BYTES + Byte.BYTES + Byte.BYTES + Byte.BYTES;
    }
    
    /**
     * Sums the base data size and a per-parameter size, choosing each branch from the parameter's
     * runtime class in the same order as SerializeParameters. The total is the size passed to the
     * ByteArrayList in TransformToBytes. Any type not listed here throws, so such a command cannot
     * be sent through the generic path.
     */
    protected int CalculateSizeInBytes(CommandPacket command)
    {
        int size = CalculateBaseDataSize(command);
        // Each parameter must be non-null, because getClass on a null element throws
        // NullPointerException before any branch is tested.
        for (Object param : command.Parameters())
        {
            Class type = param.getClass();
            
            if (type.isArray())
            {
                Class elementType = type.getComponentType();
                
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
                {
                    // A byte array costs an int length prefix plus its raw bytes; a 10-byte array
                    // adds 14.
                    size += Integer.BYTES;
                    size += ((byte[])param).length;
                }
                else if (Long.class.isAssignableFrom(elementType) || long.class == elementType)
                {
                    // A long array costs an int element-count prefix plus eight bytes per element;
                    // three longs add 4 + 24 = 28.
                    size += Integer.BYTES;
                    size += ((long[])param).length * Long.BYTES;
                }
                else
                {
                    throw new UnsupportedOperationException("SerializeParameters: " + type + ", element type " + elementType);
                }
            }
            else if (CopyBuffer.class.isAssignableFrom(type))
            {
                // Linked buffer data is not counted here.
            }
            else if (String.class.isAssignableFrom(type))
            {
                // A string costs an int prefix plus one byte per char as returned by length();
                // "abc" adds 7.
                size += Integer.BYTES;
                size += ((String)param).length();
            }
            else if (Enum.class.isAssignableFrom(type) || type.isEnum())
            {
                // Enums are sized by GetEnumSize, which counts a type name and a value string
                // rather than a fixed-width ordinal.
                size += GetEnumSize(type, param);
            }
            else if (Integer.class.isAssignableFrom(type) || int.class == type)
            {
                size += Integer.BYTES;
            }
            else if (Byte.class.isAssignableFrom(type) || byte.class == type)
            {
                size += Byte.BYTES;
            }
            else if (Short.class.isAssignableFrom(type))
            {
                size += Short.BYTES;
            }
            else if (Long.class.isAssignableFrom(type) || long.class == type)
            {
                size += Long.BYTES;
            }
            else if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            {
                // A Boolean is counted as a single byte.
                size += Byte.BYTES;
            }
            else if (Date.class.isAssignableFrom(type))
            {
                // Date and BigDecimal parameters stop the size calculation with an exception, so
                // commands holding them cannot pass through TransformToBytes.
                throw new UnsupportedOperationException("CalculateSizeInBytes: Date");
            }
            else if (BigDecimal.class.isAssignableFrom(type))
            {
                throw new UnsupportedOperationException("CalculateSizeInBytes: Bigdecimal");
            }
            else if (Float.class.isAssignableFrom(type) || float.class == type)
            {
                size += Float.BYTES;
            }
            else if (Double.class.isAssignableFrom(type) || double.class == type)
            {
                size += Double.BYTES;
            }
            else
            {
                // Any other parameter type, including a Character, ends the calculation here.
                throw new UnsupportedOperationException("SerializeParameters: " + type);
            }
        }
        return size;
    }
    
    protected ATADeviceLocation ConvertByteToATADeviceLocation(byte locationByte)
    {
        // A zero byte means master; every other value, negative ones included, maps to slave.
        return locationByte == 0 ? ATADeviceLocation.dlMaster : ATADeviceLocation.dlSlave;
    }
    
    /**
     * Counts an int-prefixed canonical type name followed by an int-prefixed string form of the
     * value. For DataDirection, whose canonical name "DalmeTix.Enums.DataDirection" has 28
     * characters, a constant whose toString is "ddOut" gives 4 + 28 + 4 + 5 = 41 bytes.
     */
    protected int GetEnumSize(Class type, Object param)
    {
        int enumSize = 0;
        String typeName = type.getCanonicalName();
            enumSize += Integer.BYTES;
            enumSize += typeName.length();
            
            String stringEnum = param.toString();
            enumSize += Integer.BYTES;
            enumSize += stringEnum.length();
        return enumSize;
    }
    
    /**
     * Appends every parameter to result in array order, choosing the encoding from the runtime
     * class in the same branch order as CalculateSizeInBytes. Arrays are tested first, so a byte[]
     * is always written with a length prefix and never as a single value. A null element throws
     * NullPointerException at getClass, and an unsupported type throws after the earlier
     * parameters have already been appended.
     */
    protected void SerializeParameters(Object[] parameters, ByteArrayList result)
    {
        if (parameters == null)
        {
            throw new IllegalArgumentException("parameters");
        }
        if (result == null)
        {
            throw new IllegalArgumentException("result");
        }
        
        // Position of the current parameter, used only to check that a CopyBuffer is the final
        // element.
        int c = 0;
        for (Object param : parameters)
        {
            byte[] bytes = null;
            Class type = param.getClass();
            
            if (type.isArray())
            {
                Class elementType = type.getComponentType();
                
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
                {
                    // The int written before the raw bytes is the array length in bytes.
                    byte[] sizeBytes = __Formatter.Serialize(((byte[])param).length);
                    result.Add(sizeBytes);
                    bytes = (byte[])param;
                }
                else if (Long.class.isAssignableFrom(elementType) || long.class == elementType)
                {
                    // For long arrays the prefix is the element count rather than the byte length.
                    // Each long goes through the formatter and its first eight bytes are copied to
                    // offset i * 8, so an array of 3 longs gives a 4-byte count of 3 followed by
                    // 24 bytes.
                    long[] longArray = (long[])param;
                    byte[] sizeBytes = __Formatter.Serialize(longArray.length);
                    result.Add(sizeBytes);
                    bytes = new byte[longArray.length * Long.BYTES];
                    for (int i = 0; i < longArray.length; ++i)
                    {
                        byte[] longInBytes = __Formatter.Serialize(Long.valueOf(longArray[i]));
                        System.arraycopy(longInBytes, 0, bytes, i * Long.BYTES, Long.BYTES);
                    }
                }
                else
                {
                    throw new UnsupportedOperationException("SerializeParameters: " + type + ", element type " + elementType);
                }
            }
            
            else if (CopyBuffer.class.isAssignableFrom(type))
            {
                // A CopyBuffer must come last because its contents are linked in behind everything
                // already in result; with any later parameter the error is raised before that
                // buffer is touched.
                if (c != parameters.length - 1)
                {
                    throw new UnsupportedOperationException("CopyBuffer can only be the last parameter");
                }
                
                CopyBuffer buffer = (CopyBuffer)param;
                // Only the size prefix is added as bytes here. The buffer itself is attached
                // through Link, and bytes stays null, so the common Add after the branches skips
                // this parameter.
                byte[] sizeBytes = __Formatter.Serialize(buffer.Size());
                result.Add(sizeBytes);
                result.Link(buffer);
            }
            
            else if (String.class.isAssignableFrom(type))
            {
                // Strings go through SerializeName rather than SerializeString, so their wire form
                // is whatever that method produces for names.
                bytes = __Formatter.SerializeName((String)param);
            }
            else if (Enum.class.isAssignableFrom(type) || type.isEnum())
            {
                // The enum's class is passed with it so the formatter can write the type as well
                // as the value, which is what GetEnumSize counts.
                bytes = __Formatter.Serialize((Enum)param, type);
            }
            else if (Character.class.isAssignableFrom(type) || char.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Integer.class.isAssignableFrom(type) || int.class == type)
            {
                bytes = __Formatter.Serialize((Integer)param);
            }
            else if (Byte.class.isAssignableFrom(type) || byte.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Short.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize((Short)param);
            }
            else if (Long.class.isAssignableFrom(type) || long.class == type)
            {
                bytes = __Formatter.Serialize((Long)param);
            }
            else if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Date.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (BigDecimal.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Float.class.isAssignableFrom(type) || float.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Double.class.isAssignableFrom(type) || double.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else
            {
                throw new UnsupportedOperationException("SerializeParameters: " + type);
            }
            
            // bytes is null only after the CopyBuffer branch, whose data has already been linked.
            if (bytes != null)
            {
                result.Add(bytes);
            }
            
            ++c;
        }
    }
    
    /**
     * Variant that writes into a caller-supplied ByteBuffer at its current position. It supports
     * byte arrays but no long arrays or CopyBuffer. ByteBuffer.put throws BufferOverflowException
     * when the buffer lacks room, and the parameters written before that point stay in the buffer.
     */
    protected void SerializeParameters(Object[] parameters, ByteBuffer result, int dataCursor)
    {
        if (parameters == null)
        {
            throw new IllegalArgumentException("parameters");
        }
        if (result == null)
        {
            throw new IllegalArgumentException("result");
        }
        
        for (Object param : parameters)
        {
            Class type = param.getClass();
            byte[] bytes;
            
            if (type.isArray())
            {
                Class elementType = type.getComponentType();
                
                if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
                {
                    byte[] sizeBytes = __Formatter.Serialize(((byte[])param).length);
                    // The length prefix goes in before the raw array bytes, as in the
                    // ByteArrayList variant.
                    result.put(sizeBytes, 0, sizeBytes.length);
                    dataCursor += sizeBytes.length;
                    bytes = (byte[])param;
                }
                else
                {
                    throw new UnsupportedOperationException("SerializeParameters: " + type + ", element type " + elementType);
                }
            }
            else if (String.class.isAssignableFrom(type))
            {
                bytes = __Formatter.SerializeName((String)param);
            }
            else if (Enum.class.isAssignableFrom(type) || type.isEnum())
            {
                bytes = __Formatter.Serialize((Enum)param, type);
            }
            else if (Character.class.isAssignableFrom(type) || char.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Integer.class.isAssignableFrom(type) || int.class == type)
            {
                bytes = __Formatter.Serialize((Integer)param);
            }
            else if (Byte.class.isAssignableFrom(type) || byte.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Short.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize((Short)param);
            }
            else if (Long.class.isAssignableFrom(type) || long.class == type)
            {
                bytes = __Formatter.Serialize((Long)param);
            }
            else if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Date.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (BigDecimal.class.isAssignableFrom(type))
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Float.class.isAssignableFrom(type) || float.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else if (Double.class.isAssignableFrom(type) || double.class == type)
            {
                bytes = __Formatter.Serialize(param);
            }
            else
            {
                throw new UnsupportedOperationException("SerializeParameters: " + type);
            }
            
            // Every branch that reaches this point has set bytes, so each parameter contributes
            // exactly one put after any prefix.
            result.put(bytes, 0, bytes.length);
            dataCursor += bytes.length;
        }
    }
    
    /**
     * Reads a location enum, a long LBA and a short sector count after the base data. The
     * formatter keeps its own read position in byteData, so these Take calls must stay in the
     * sender's field order.
     */
    CommandPacket TransformBytesToVerifyCommand(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        // Unlike the other location readers here, this one decodes the location with TakeEnum
        // rather than from a raw byte, so the sender must use the formatter's enum encoding for
        // it.
        ATADeviceLocation location = (ATADeviceLocation)__Formatter.TakeEnum(byteData);
        long LBA = __Formatter.TakeLongBytes(byteData);
        // The sector count is two bytes in this command, while the other read commands use four.
        short LBCount = __Formatter.TakeShortBytes(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { location, LBA, LBCount });
        return result;
    }
    
    /**
     * Decodes, in order: a location byte, a long LBA, an int sector count, an IOMode ordinal byte,
     * an int timeout and a read-long flag byte. The six values are placed in the parameter array
     * in that same order.
     */
    CommandPacket TransformBytesToReadTimeoutCommand(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        byte locationByte = __Formatter.TakeByte(byteData);
        // Uses the zero-means-master rule of ConvertByteToATADeviceLocation, so any non-zero byte
        // selects slave.
        ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
        
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        // The byte is used directly as an ordinal index. Because Java bytes are signed, a value of
        // 128 or more becomes negative and throws ArrayIndexOutOfBoundsException, as does any
        // value at or beyond the number of IOMode constants.
        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];
        int timeOut = __Formatter.TakeIntegerBytes(byteData);
        // Only a byte equal to 1 yields true; 0, 2 and every other value yield false.
        boolean useReadLong = __Formatter.TakeByte(byteData) == 1;
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { location, LBA, LBCount, mode, timeOut, useReadLong });
        return result;
    }
    
    /**
     * Same layout as the timeout read without the location byte and the read-long flag: long LBA,
     * int count, IOMode ordinal byte, int timeout.
     */
    CommandPacket TransformBytesToReadSectorsIgnoreDiskMode(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];
        int timeOut = __Formatter.TakeIntegerBytes(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[]{ LBA, LBCount, mode, timeOut });
        return result;
    }
    
    /**
     * Reads a start and end LBA, a scan type and a timeout. The scan type is an ordinal byte, so
     * the same signed-index limit as IOMode applies.
     */
    CommandPacket TransformBytesToMediaScanStartCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        long startLBA = __Formatter.TakeLongBytes(byteData);
        long endLBA = __Formatter.TakeLongBytes(byteData);
        // The scan type is an index into MediaScanType.values(); an out-of-range byte throws
        // rather than falling back to a default.
        MediaScanType scanType = MediaScanType.values()[__Formatter.TakeByte(byteData)];
        int timeout = __Formatter.TakeIntegerBytes(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { startLBA, endLBA, scanType, timeout });
        return result;
    }
    
    /**
     * Layout of the timeout read with one leading flag byte. The resulting parameter array
     * therefore has the flag first and seven entries in all.
     */
    CommandPacket TransformBytesToPlanReadInCacheCommand(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        // The run-immediately flag precedes the location, so the reads must keep this order; only
        // a byte of 1 counts as true.
        boolean runImmediately = __Formatter.TakeByte(byteData) == 1;
        
        byte locationByte = __Formatter.TakeByte(byteData);
        ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
        
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        IOMode mode = IOMode.values()[__Formatter.TakeByte(byteData)];
        int timeout = __Formatter.TakeIntegerBytes(byteData);
        boolean useReadLong = __Formatter.TakeByte(byteData) == 1;
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { runImmediately, location, LBA, LBCount, mode, timeout, useReadLong });
        return result;
    }
    
    /**
     * Reads a byte array followed by a long LBA and an int count, then hands byteData back to
     * LargeByteArrayPool.
     */
    CommandPacket TransformBytesToWriteCommand(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        byte[] bytes = __Formatter.TakeByteArray(byteData);
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        
        // byteData is released only after every field has been taken from it. Neither this method
        // nor its caller may read byteData after this point.
        LargeByteArrayPool.Free(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { bytes, LBA, LBCount });
        return result;
    }
    
    /**
     * Every read-status command carries only the base data and one location byte, decoded with the
     * zero-means-master rule.
     */
    public CommandPacket TransformBytesToOneOfReadStatusCommands(byte[] byteData)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        byte locationByte = __Formatter.TakeByte(byteData);
        ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { location });
        return result;
    }
    
    /**
     * Every command handled here starts with a length-prefixed UTF-16LE file name; the command
     * name then decides which further fields follow. The parameter array always begins with that
     * file name, so receivers can read index 0 the same way for each command.
     */
    public CommandPacket TransformBytesToFileOnTargetCommands(byte[] byteData)
        throws UnsupportedEncodingException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        byte[] fileBytes = __Formatter.TakeByteArray(byteData);
        // The name bytes are decoded as UTF-16LE, two bytes per char, so the sender must encode
        // the name the same way.
        String fileName = new String(fileBytes, StandardCharsets.UTF_16LE);
        
        Object[] parameters;
        // A command name that matches no case falls to default and yields only the file name, with
        // no further bytes read.
        switch (baseDataPacket.CommandName())
        {
            case "COPFOT":
                // fileSize and sectorSize are declared in this first case and only assigned in
                // later cases, which Java allows because the whole switch body is one scope.
                // Moving this case means moving those declarations too.
                long fileSize = __Formatter.TakeLongBytes(byteData);
                boolean preallocate = __Formatter.TakeBoolean(byteData);
                int sectorSize = __Formatter.TakeIntegerBytes(byteData);
                parameters = new Object[] { fileName, fileSize, preallocate, sectorSize };
                break;
                
            case "OEFOT":
                sectorSize = __Formatter.TakeIntegerBytes(byteData);
                parameters = new Object[] { fileName, sectorSize };
                break;
                
            case "OEEFOT":
                sectorSize = __Formatter.TakeIntegerBytes(byteData);
                long segmentSize = __Formatter.TakeLongBytes(byteData);
                parameters = new Object[] { fileName, sectorSize, segmentSize };
                break;
            
            case "CEWFOT":
                fileSize = __Formatter.TakeLongBytes(byteData);
                sectorSize = __Formatter.TakeIntegerBytes(byteData);
                String caseID = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                String examinerName = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                String evidenceNumber = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                byte compressionLevel = __Formatter.TakeByte(byteData);
                String description = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                String notes = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                long chuckSize = __Formatter.TakeLongBytes(byteData);
                String model = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                String serial = new String(__Formatter.TakeByteArray(byteData), StandardCharsets.UTF_16LE);
                parameters = new Object[]{fileName, fileSize, sectorSize, caseID, examinerName, evidenceNumber, compressionLevel, description, notes, chuckSize, model, serial};
                break;
                
            // "CFOTC" and any unrecognised name share the one-parameter form.
            case "CFOTC":
            default:
                parameters = new Object[] { fileName };
                break;
        }
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            parameters);
        return result;
    }
    
    /**
     * Builds the reply for a file listing: a result enum, the free space, a file count and then
     * one record per file. The parameters must be exactly the result, a long free-space value and
     * a FileOnTargetContainer array, in that order.
     */
    ByteArrayList TransformListFileOnTargetCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        // The count is checked before the casts below, so a wrong parameter count fails with a
        // clear message rather than an index error.
        if (command.Parameters().length != 3)
        {
            throw new IllegalArgumentException("parameters.length != 3");
        }
        
        // Get the elements.
        ListFilesOnTargetResult listResult = (ListFilesOnTargetResult)command.Parameters()[0];
        long freeSpace = (long)command.Parameters()[1];
        FileOnTargetContainer[] files = (FileOnTargetContainer[])command.Parameters()[2];
        
        // Serialize each of them.
        byte[] enumBytes = __Formatter.Serialize(listResult, listResult.getClass());
        byte[] freeSpacebytes = __Formatter.Serialize(freeSpace);
        
        byte[] filesCountBytes = __Formatter.Serialize(files.length);
        List<byte[]> filesBytes = new LinkedList<>();
        for (int i = 0; i < files.length; i++)
        {
            // Write offset inside the current file record; it restarts at zero for each file.
            int index = 0;
            
            // Serialize the file container.
            byte[] fileBytes = new byte[Integer.BYTES + files[i].Name().length() * Short.BYTES + Long.BYTES + Long.BYTES];
            // Each record is an int byte-length of the name, the name in UTF-16LE, then eight
            // bytes each for size and creation. A five-character name gives 4 + 10 + 8 + 8 = 30
            // bytes. The record array is sized on the assumption that the formatter returns eight
            // bytes for each of those two values.
            byte[] str_len_bytes = __Formatter.Serialize(files[i].Name().length() * Short.BYTES);
            byte[] str_bytes = null;
            
            // UTF-16LE gives two bytes per UTF-16 code unit, and String.length counts code units,
            // so this length matches the prefix computed just above.
            str_bytes = files[i].Name().getBytes(StandardCharsets.UTF_16LE);

            System.arraycopy(str_len_bytes, 0, fileBytes, index, str_len_bytes.length);
            index += str_len_bytes.length;
            System.arraycopy(str_bytes, 0, fileBytes, index, str_bytes.length);
            index += str_bytes.length;
            
            byte[] fileSizeBytes = __Formatter.Serialize(files[i].Size());
            byte[] fileCreatedBytes = __Formatter.Serialize(files[i].Created());
            System.arraycopy(fileSizeBytes, 0, fileBytes, index, fileSizeBytes.length);
            index += fileSizeBytes.length;
            System.arraycopy(fileCreatedBytes, 0, fileBytes, index, fileCreatedBytes.length);
            index += fileCreatedBytes.length;
            
            filesBytes.add(fileBytes);
        }
        
        // Join them.
        ByteArrayList result = new ByteArrayList(false);
        // The exception flag is always written as false here, whatever the command itself carries.
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), false, result);
        result.Add(enumBytes);
        result.Add(freeSpacebytes);
        result.Add(filesCountBytes);
        for (byte[] fileBytes : filesBytes)
        {
            result.Add(fileBytes);
        }
        
        // Done.
        return result;
    }
    
    /**
     * Decodes an ATA pass-through request. The fields are read in order: direction, ready timeout,
     * an optional transfer size, outgoing data only when the direction is ddOut, a register block
     * with its mask, and a second block for "PAC48". The caller decides through takeTransferSize
     * whether the transfer size int is present on the wire.
     */
    CommandPacket TransformBytesToProcessAtaCommand(byte[] byteData, boolean takeTransferSize)
        throws ClassNotFoundException
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        DataDirection direction = (DataDirection)__Formatter.TakeEnum(byteData);
        int rdyTimeout = __Formatter.TakeIntegerBytes(byteData);
        
        int transferSize = 0;
        // When takeTransferSize is false no bytes are consumed and transferSize stays 0.
        if (takeTransferSize)
        {
            transferSize = __Formatter.TakeIntegerBytes(byteData);
        }
        
        byte[] data = null;
        // Only outgoing transfers carry a data payload. For other directions data stays null and
        // is left out of the parameters.
        if (direction.equals(DataDirection.ddOut))
        {
            data = __Formatter.TakeByteArray(byteData);
        }
        
        byte[] regs = __Formatter.TakeByteArray(byteData);
        short regsMask = __Formatter.TakeShortBytes(byteData);
        // The register bytes and their mask are read as a pair and wrapped together, so the mask
        // always follows its own register array on the wire.
        ATARegisters registers = new ATARegisters(regs, regsMask);
        
        Object[] parameters;
        // The parameter shape depends on the command name: "PAC48" adds the high register block
        // and the transfer size, and "PAC" adds the transfer size only. For any other name a
        // transfer size that was read is dropped from the parameters.
        if (baseDataPacket.CommandName().equals("PAC48"))
        {
            byte[] regsHi = __Formatter.TakeByteArray(byteData);
            short regsHiMask = __Formatter.TakeShortBytes(byteData);
            
            ATARegisters registersHi = new ATARegisters(regsHi, regsHiMask);
            if (direction.equals(DataDirection.ddOut))
            {
                parameters = new Object[] { direction, registers, registersHi, rdyTimeout, transferSize, data };
            }
            else
            {
                parameters = new Object[] { direction, registers, registersHi, rdyTimeout, transferSize };
            }
        }
        else if (baseDataPacket.CommandName().equals("PAC"))
        {
            if (direction.equals(DataDirection.ddOut))
            {
                parameters = new Object[] { direction, registers, rdyTimeout, transferSize, data };
            }
            else
            {
                parameters = new Object[] { direction, registers, rdyTimeout, transferSize };
            }
        }
        else
        {
            if (direction.equals(DataDirection.ddOut))
            {
                // Names other than "PAC" and "PAC48" get the short form: direction, registers,
                // timeout, plus the data when the direction is ddOut.
                parameters = new Object[] { direction, registers, rdyTimeout, data };
            }
            else
            {
                parameters = new Object[] { direction, registers, rdyTimeout };
            }
        }
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            parameters);
        return result;
    }
    
    /**
     * Generic serialization path. It pre-sizes the list, writes the base data and appends each
     * parameter by type. Any parameter type that CalculateSizeInBytes rejects makes the whole call
     * throw before anything is written.
     */
    public ByteArrayList TransformToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        // The size is computed first, so unsupported parameters fail here, before
        // SerializeParameters runs.
        int size = CalculateSizeInBytes(command);
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // SerializeParameters rejects a null parameter array, so the command must expose a
        // non-null array even when it has no parameters.
        SerializeParameters(command.Parameters(), result);
        
        return result;
    }
    
    /**
     * Writes an element count, then one record per scan result: the result ordinal, sector info,
     * sector count, time and feature.
     */
    ByteArrayList TransformMediaScanFlushResultsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        ByteArrayList result = new ByteArrayList(1024, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        // The parameter count is checked only after the base data has been written into the new
        // list; on failure that list is simply discarded.
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("TransformMediaScanFlashResultsCommandToBytes: command.Parameters().length != 1");
        }
        
        // Parse the input and serialize separate parts.
        ATAResultWithData[] results = (ATAResultWithData[])command.Parameters()[0];
        
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);
        
        // The result ordinal is narrowed to a byte and then widened to a short, so ordinals from
        // 128 up would arrive as negative shorts.
        for (ATAResultWithData resultWithData : results)
        {
            // Serialize the result.
            byte[] enumBytes = __Formatter.Serialize((short)(byte)resultWithData.Result().ordinal());
            result.Add(enumBytes);

            byte[] lbaBytes = __Formatter.Serialize(resultWithData.SectorInfo());
            result.Add(lbaBytes);

            byte[] sectorCountBytes = __Formatter.Serialize(resultWithData.SectorCount());
            result.Add(sectorCountBytes);

            byte[] timeBytes = __Formatter.Serialize(resultWithData.Time());
            result.Add(timeBytes);
            
            byte[] featureBytes = __Formatter.Serialize(resultWithData.Feature());
            result.Add(featureBytes);
        }
        
        return result;
    }
    
    /**
     * Writes an entry count followed by one LBA and signature-id pair per map entry.
     */
    ByteArrayList TransformFlushSignatureFinderResultsToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        // Parse the input and serialize separate parts.
        Map<Long, Integer> results = (Map<Long, Integer>)command.Parameters()[0];
        // The capacity estimate allows 20 bytes per map entry on top of a fixed 1024.
        int mapSize = results.size() * 20;

        ByteArrayList result = new ByteArrayList(1024 + mapSize, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("TransformFlushSignatureFinderResultsToBytes: command.Parameters().length != 1");
        }

        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(results.size());
        result.Add(elementsCountBytes);
        
        // Pairs are written in the key order of whatever Map the caller supplied, and each id is
        // looked up again by its key.
        for (long lba : results.keySet())
        {
            // Serialize the LBA and its signature ID.
            byte[] lbaBytes = __Formatter.Serialize(lba);
            result.Add(lbaBytes);

            byte[] signatureIdBytes = __Formatter.Serialize(results.get(lba));
            result.Add(signatureIdBytes);
        }
        
        return result;
    }
    
    /**
     * Expects two parameters: an array of Long results, and an Object array holding an error array
     * and a boolean. The header carries the result count, the error count and the flag as an int 1
     * or 0. All results are written before any error record.
     */
    ByteArrayList TransformFlushComparingResultsToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 2)
        {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        
        // Parse the input and serialize separate parts.
        Long[] results = (Long[])command.Parameters()[0];
        Object[] params = (Object[])command.Parameters()[1];
        // results - longs
        
        Object[] errors = (Object[])params[0];
        // params[1] must be a Boolean; unboxing a null or another type throws here.
        boolean timeRecoverySystemInProgress = (boolean)params[1];
        
        // Count the amount of required memory.
        int size = results.length * Long.BYTES + Integer.BYTES + Integer.BYTES + Integer.BYTES + errors.length * (Integer.BYTES + Integer.BYTES + 2 + 1);
        // The capacity counts eight bytes per result, three header ints and eleven bytes per
        // error. For 3 results and 2 errors that is 24 + 12 + 22 = 58.
        ByteArrayList result = new ByteArrayList(size, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);
        // Serialize the amount of errors.
        result.Add(__Formatter.Serialize(errors.length));
        // Serialize the time recovery flag.
        result.Add(__Formatter.Serialize(timeRecoverySystemInProgress ? 1 : 0));
        
        // For each result - serialize it.
        for(Long item : results)
        {
            // Each Long goes through the formatter's Long overload, so a null element in results
            // fails here.
            byte[] resBytes = __Formatter.Serialize(item);
            result.Add(resBytes);
        }
        
        // For each error - serialize it.
        for (int i = 0; i < errors.length; i++)
        {
            // Each error record is the sector count, the disk result as an int, the status and
            // error bytes, a type ordinal byte and then the additional-info bytes.
            IntermediateResult res = (IntermediateResult)errors[i];
            
            byte[] lbCount = __Formatter.Serialize(res.LbCount());
            result.Add(lbCount);
            
            byte[] scsiResult = __Formatter.Serialize(res.DiskResultAsInt());
            result.Add(scsiResult);
            
            ATAStatus status = res.Status();
            byte[] statusAsBytes = new byte[2];
            statusAsBytes[0] = status.StatusByte();
            statusAsBytes[1] = status.ErrorByte();
            result.Add(statusAsBytes);
            
            // The type ordinal is narrowed to one byte, so ordinals above 255 would not survive
            // the trip.
            result.Add((byte)res.Type().ordinal());
            
            result.Add(res.AdditionalInfo());
        }
        return result;
    }
    
    /**
     * The results array holds intermediate results followed by one trailing Long, the calculated
     * sector number. The count written includes that trailing element. When the first element is a
     * VerifyIntermediateResult, every record also carries its LBA.
     */
    ByteArrayList TransformFlushCalculateHashResultsToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("parameters.length != 1");
        }
        
        // Parse the input and serialize separate parts.
        Object[] results = (Object[])command.Parameters()[0];
        
        int elementsCount = results.length;
        // Only the first element is inspected, so the array must not mix verify and plain results.
        boolean isVerifyResult = results.length > 0 && results[0] instanceof VerifyIntermediateResult;
        int size = 8;
        long calculatedSectorNumber = 0;
        // An empty array writes a count of 0, no records and a sector number of 0, because the
        // loop bound of -1 skips every record.
        if (results.length > 0)
        {
            // The last element must be a Long, otherwise the cast throws ClassCastException.
            calculatedSectorNumber = (Long)results[results.length - 1];

            // Allows 12 bytes per record, plus 8 more when LBAs are included. With 4 elements in
            // verify mode that is 8 + 36 + 24 = 68.
            size += (results.length - 1) * 12;
            if (isVerifyResult)
            {
                size += 8 * (results.length - 1);
            }
        }
        
        ByteArrayList result = new ByteArrayList(size, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(elementsCount);
        result.Add(elementsCountBytes);
        
        // For each intermediate result - serialize it.
        for (int i = 0; i < results.length - 1; ++i)
        {
            // Every element except the last must be an IntermediateResult; the trailing Long is
            // written after the loop.
            IntermediateResult res = (IntermediateResult)results[i];
            byte[] lbCount = __Formatter.Serialize(res.LbCount());
            result.Add(lbCount);
            
            byte[] scsiResult = __Formatter.Serialize(res.DiskResultAsInt());
            result.Add(scsiResult);
            
            ATAStatus status = res.Status();
            byte[] statusAsBytes = new byte[2];
            statusAsBytes[0] = status.StatusByte();
            statusAsBytes[1] = status.ErrorByte();
            result.Add(statusAsBytes);
            
            result.Add((byte)res.Type().ordinal());
            
            result.Add(res.AdditionalInfo());
            
            // The LBA is appended last in each record, and only in verify mode.
            if (isVerifyResult)
            {
                byte[] lba = __Formatter.Serialize(res.Lba());
                result.Add(lba);
            }
        }
        
        // The sector number always comes last, after every record.
        byte[] calculatedSectors = __Formatter.Serialize(calculatedSectorNumber);
        result.Add(calculatedSectors);
        
        return result;
    }
    
    /**
     * Writes an element count, then per disk result its ordinal as a short, a long result, an int
     * subresult and a constant int 0.
     */
    ByteArrayList TransformScsiResultsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        ByteArrayList result = new ByteArrayList(1024, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("TransformFlushFillEraserResultsCommandToBytes: command.Parameters().length != 1");
        }
        
        // Parse the input and serialize separate parts.
        DiskResultWithData[] results = (DiskResultWithData[])command.Parameters()[0];
        
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);
        
        for (DiskResultWithData resultWithData : results)
        {
            // Serialize the result.
            byte[] enumBytes = __Formatter.Serialize((short)(byte)resultWithData.DiskResult().ordinal());
            result.Add(enumBytes);

            byte[] lbaBytes = __Formatter.Serialize(resultWithData.LongResult());
            result.Add(lbaBytes);

            byte[] timeBytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
            result.Add(timeBytes);
            
            // The fourth slot is always written as int 0, whatever the result.
            byte[] featureBytes = __Formatter.Serialize(0);
            result.Add(featureBytes);
        }
        
        return result;
    }
    
    /**
     * Expects exactly six parameters, in the order read below, and writes them as fixed fields
     * followed by the linked buffer contents.
     */
    ByteArrayList TransformReadSectorsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        int size = CalculateSizeOfReadSectorsCommand(command);
        
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // SCSI result.
        byte scsiResult = (byte)command.Parameters()[0];
        // Each cast unboxes a particular wrapper: index 0 must be a Byte and index 1 an Integer,
        // so an Integer passed where a Byte is expected throws ClassCastException.
        int bytesProcessed = (int)command.Parameters()[1];
        long longResult = (long)command.Parameters()[2];
        // ATA status results.
        byte status = (byte)command.Parameters()[3];
        byte error = (byte)command.Parameters()[4];
        CopyBuffer buffer = (CopyBuffer)command.Parameters()[5];
        
        result.Add(scsiResult);
        
        byte[] bytesProcessedBytes = __Formatter.Serialize(bytesProcessed);
        result.Add(bytesProcessedBytes);
        
        byte[] longBytes = __Formatter.Serialize(longResult);
        result.Add(longBytes);
        
        result.Add(status);
        result.Add(error);
        
        byte[] byteCount = __Formatter.Serialize(buffer.Size());
        result.Add(byteCount);
        
        // The buffer contents follow the size field and are attached by Link rather than copied in
        // through Add.
        result.Link(buffer);
        
        return result;
    }
    
    /**
     * Writes the base data and, when a log is present, its result ordinal, its progress, a line
     * count with each line, and the current command.
     */
    ByteArrayList TransformGetScriptLog(CommandPacket command)
    {
        Preconditions.checkNotNull(command);
        
        ByteArrayList result = new ByteArrayList(true);
        // Base command.
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // Serialize the log.
        ScriptLog log = (ScriptLog)command.Parameters()[0];
        // A null log yields a packet with only the base data and no log fields.
        if(log == null)
        {
            return result;
        }
        
        result.Add(__Formatter.Serialize(log.Result().ordinal()));
        result.Add(__Formatter.Serialize(log.Progress()));
        
        // Log entries.
        String[] logLines = log.FlushLog();
        // FlushLog is called once, and the count written is the length of the array it returned,
        // so it always matches the lines that follow.
        result.Add(__Formatter.Serialize(logLines.length));
        for(String logLine : logLines)
        {
            result.Add(__Formatter.SerializeString(logLine));
        }
        
        // Current command.
        result.Add(__Formatter.SerializeString(log.CurrentExecutedCommand()));
        
        return result;
    }
    
    /**
     * Writes the disk result ordinal as one byte and the processed-byte count as an int.
     */
    ByteArrayList TransformEraseWithPatternCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        // Base data plus five bytes: one for the result and four for the int.
        int size = CalculateBaseDataSize(command) + Byte.BYTES + Integer.BYTES;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        DiskResult scsiResult = (DiskResult)command.Parameters()[0];
        result.Add((byte)scsiResult.ordinal());
        
        int bytesProcessed = (int)command.Parameters()[1];
        byte[] intBytes = __Formatter.Serialize(bytesProcessed);
        result.Add(intBytes);
        
        return result;
    }
    
    /**
     * Writes a long and then the raw byte array with no length prefix; the size estimate allows
     * 512 bytes for that array.
     */
    ByteArrayList TransformGetLastSectorForHexViewerToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        int size = CalculateBaseDataSize(command) + Long.BYTES + 512;                // 8 for long
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(__Formatter.Serialize((long)command.Parameters()[0]));
        result.Add((byte[])command.Parameters()[1]);
        
        return result;
    }
    
    /**
     * Writes the block LBA and count, then the direction and pass-check flags as single bytes of 1
     * or 0.
     */
    ByteArrayList TransformFindNextBlockCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        int size = CalculateBaseDataSize(command) + 128 + Byte.BYTES;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        Block block = (Block)command.Parameters()[0];
        boolean isReverseDirection = (boolean)command.Parameters()[1];
        boolean isPassCheck = (boolean)command.Parameters()[2];
        
        result.Add(__Formatter.Serialize(block.LBA()));
        result.Add(__Formatter.Serialize(block.Count()));
        // The flags are written as literal bytes rather than through the formatter, so each takes
        // exactly one byte.
        result.Add(isReverseDirection ? (byte)1 : (byte)0);
        result.Add(isPassCheck ? (byte)1 : (byte)0);
        
        return result;
    }
    
    /**
     * Reads two longs and rebuilds them as a single Block parameter in LBA, count order.
     */
    CommandPacket TransformBytesToFindNextBlockCommand(byte[] response)
    {
        if (response == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(response);
        
        long lba = __Formatter.TakeLongBytes(response);
        long lbCount = __Formatter.TakeLongBytes(response);			
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[] { new Block(lba, lbCount) });
                
        return result;
    }
    
    /**
     * The connection flag stays a raw Byte parameter and is not turned into a boolean here.
     */
    CommandPacket TransformBytesToImagingIsImagerConnected(byte[] response)
    {
        if (response == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(response);
        
        byte isConnected = __Formatter.TakeByte(response);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[] { isConnected });
                
        return result;
    }
    
    /**
     * The single parameter is the DiskResult array decoded by the formatter.
     */
    CommandPacket TransformBytesToWriteRemoteTargetsCommand(byte[] response)
    {
        if (response == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(response);
        
        DiskResult[] scsiResults = __Formatter.TakeDiskResultsArray(response);			
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[] { scsiResults });
                
        return result;
    }
    
    /**
     * Expects five parameters: a DiskResult, an error Byte, a Block, a Boolean and a Long time.
     * The result ordinal and the error byte are written first, as single bytes.
     */
    ByteArrayList TransformBlockProcessedCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        // Three single bytes plus 24 for the LBA, count and time longs.
        int size = CalculateBaseDataSize(command) + Byte.BYTES * 3 + 24;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        DiskResult scsiResult = (DiskResult)command.Parameters()[0];
        byte errorByte = (byte)command.Parameters()[1];
        Block block = (Block)command.Parameters()[2];
        boolean isIndentedBlock = (boolean)command.Parameters()[3];
        long time = (long)command.Parameters()[4];
        
        result.Add((byte)scsiResult.ordinal());
        result.Add(errorByte);
        result.Add(__Formatter.Serialize(block.LBA()));
        result.Add(__Formatter.Serialize(block.Count()));
        result.Add(__Formatter.Serialize(isIndentedBlock));
        result.Add(__Formatter.Serialize(time));
        
        return result;
    }
    
    /**
     * Writes the target number byte and the block as two longs; the size is base + 1 + 16.
     */
    ByteArrayList TransformWriteToRemoteTargetToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        byte targetNumber = (byte)command.Parameters()[0];
        Block block = (Block)command.Parameters()[1];
        
        int size = CalculateBaseDataSize(command) + Byte.BYTES + Long.BYTES + Long.BYTES;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(targetNumber);
        result.Add(__Formatter.Serialize(block.LBA()));
        result.Add(__Formatter.Serialize(block.Count()));
        
        return result;
    }
    
    /**
     * Writes two single bytes and a long. The two bytes go in raw while the long goes through the
     * formatter.
     */
    ByteArrayList TransformNotifyGrowingProgressToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        int size = CalculateBaseDataSize(command) + Byte.BYTES * 2 + Long.BYTES;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        byte targetNumber = (byte)command.Parameters()[0];
        byte progress = (byte)command.Parameters()[1];
        long requiredLbCount = (long)command.Parameters()[2];
        
        result.Add(targetNumber);
        result.Add(progress);
        result.Add(__Formatter.Serialize(requiredLbCount));
        
        return result;
    }
    
    /**
     * Writes only the block, as an LBA and a count.
     */
    ByteArrayList TransformWriteRemoteTargetsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        int size = CalculateBaseDataSize(command) + Long.BYTES * 2;     // LBA + LBCount
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        Block block = (Block)command.Parameters()[0];
        
        result.Add(__Formatter.Serialize(block.LBA()));
        result.Add(__Formatter.Serialize(block.Count()));
        
        return result;
    }
    
    /**
     * Expects eleven parameters: four ints, two booleans, then five ints. They are written in the
     * same order they are read.
     */
    ByteArrayList TransformOnProceedToNextPassCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        // 36 covers the nine four-byte ints and 2 covers the two booleans, counted as one byte
        // each.
        int size = CalculateBaseDataSize(command) + 2 + 36;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        int maxBlockSize = (int)command.Parameters()[0];
        int timeOut = (int)command.Parameters()[1];
        int ioMode = (int)command.Parameters()[2];
        int jumpSectors = (int)command.Parameters()[3];
        boolean isReverseDirection = (boolean)command.Parameters()[4];
        boolean disableReadLookahead = (boolean)command.Parameters()[5];
        int consecutivePowerCycles = (int)command.Parameters()[6];
        int consecutiveErrors = (int)command.Parameters()[7];
        int resetCount = (int)command.Parameters()[8];
        int powerCycleCount = (int)command.Parameters()[9];
        int passNumber = (int)command.Parameters()[10];
        
        result.Add(__Formatter.Serialize(maxBlockSize));
        result.Add(__Formatter.Serialize(timeOut));
        result.Add(__Formatter.Serialize(ioMode));
        result.Add(__Formatter.Serialize(jumpSectors));
        result.Add(__Formatter.Serialize(isReverseDirection));
        result.Add(__Formatter.Serialize(disableReadLookahead));
        result.Add(__Formatter.Serialize(consecutivePowerCycles));
        result.Add(__Formatter.Serialize(consecutiveErrors));
        result.Add(__Formatter.Serialize(resetCount));
        result.Add(__Formatter.Serialize(powerCycleCount));
        result.Add(__Formatter.Serialize(passNumber));
        
        return result;
    }
    
    /**
     * Writes a log-entry count, then for each entry its LBA, sector count, disk result, status and
     * error bytes, type ordinal byte and additional info.
     */
    ByteArrayList TransformImagingFlushLogCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("parameters.length != 1");
        }
        
        IntermediateResult[] results = (IntermediateResult[])command.Parameters()[0];
        
        int logsCount = results.length;
        // size:   base data + elements count + logs
        int size = CalculateBaseDataSize(command) + Integer.BYTES + logsCount * 20;
        
        ByteArrayList result = new ByteArrayList(size, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(__Formatter.Serialize(logsCount));
        
        // For each log entry - serialize it.
        for (int i = 0; i < results.length; ++i)
        {
            // This record starts with the LBA, unlike the other flush records in this class, which
            // begin with the sector count.
            IntermediateResult res = results[i];
            result.Add(__Formatter.Serialize(res.Lba()));
            result.Add(__Formatter.Serialize(res.LbCount()));
            result.Add(__Formatter.Serialize(res.DiskResultAsInt()));
            result.Add(res.Status().StatusByte());
            result.Add(res.Status().ErrorByte());
            result.Add((byte)res.Type().ordinal());
            result.Add(res.AdditionalInfo());
        }
        
        return result;
    }
    
    /**
     * Appends the bytes remaining in the ByteBuffer right after the base data.
     */
    ByteArrayList TransformFlushArtifactsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("parameters.length != 1");
        }
        
        // Just serialize buffer.
        ByteBuffer artifacts = (ByteBuffer)command.Parameters()[0];
        // We don't serialize size of the buffer.
        ByteArrayList result = new ByteArrayList(CalculateBaseDataSize(command) + artifacts.remaining(), false);
        
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // No length prefix precedes the artifact bytes, so their extent is only marked by where
        // the packet ends.
        result.Add(artifacts);
        
        return result;
    }
    
    /**
     * Same shape as the hash results without verify mode: records for every element except the
     * last, then the last element as the processed-sector count.
     */
    ByteArrayList TransformFlushArtifactsFinderResultsToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("parameters.length != 1");
        }
        
        // Parse the input and serialize separate parts.
        Object[] results = (Object[])command.Parameters()[0];
        
        // With an empty array this gives -4, and the final element lookup below indexes -1, so the
        // array must hold at least the trailing count.
        int size = (results.length - 1) * 12 + 8;
        int elementsCount = results.length;
        
        ByteArrayList result = new ByteArrayList(size, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(elementsCount);
        result.Add(elementsCountBytes);
          
        // For each intermediate result - serialize it.
        for (int i = 0; i < results.length - 1; ++i)
        {
            IntermediateResult res = (IntermediateResult)results[i];
            byte[] lbCount = __Formatter.Serialize(res.LbCount());
            result.Add(lbCount);
            
            byte[] scsiResult = __Formatter.Serialize(res.DiskResultAsInt());
            result.Add(scsiResult);
            
            ATAStatus status = res.Status();
            byte[] statusAsBytes = new byte[2];
            statusAsBytes[0] = status.StatusByte();
            statusAsBytes[1] = status.ErrorByte();
            result.Add(statusAsBytes);
            
            result.Add((byte)res.Type().ordinal());
            
            result.Add(res.AdditionalInfo());
        }
        
        // Add the last element: processed sectors.
        byte[] processedSectors = __Formatter.Serialize(results[results.length - 1]);
        // The trailing element goes through the formatter's Object overload, so its encoding
        // follows its runtime type.
        result.Add(processedSectors);
        
        return result;
    }
    
    /**
     * Writes a pair count, then for each pair its int validation id and its string encoded by
     * SerializeName.
     */
    ByteArrayList TransformValidateRegexToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("parameters.length != 1");
        }
        
        // Generate serialized results.
        Pair<Integer, String>[] validationRes = (Pair<Integer, String>[])command.Parameters()[0];
        // Evaluate the needed size to put all the data at once.
        int size = Integer.BYTES;
        // Each pair is counted as two ints plus one byte per char. Two pairs with "ok" and an
        // empty string give 4 + 10 + 8 = 22.
        for (Pair<Integer, String> p : validationRes)
        {
            size += Integer.BYTES + Integer.BYTES + p.GetSecond().length();
        }
        
        ByteArrayList result = new ByteArrayList(CalculateBaseDataSize(command) + size, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(__Formatter.Serialize(validationRes.length));
        for (Pair<Integer, String> res : validationRes)
        {
            result.Add(__Formatter.Serialize(res.GetFirst()));      // Validation ID.
            result.Add(__Formatter.SerializeName(res.GetSecond()));             // String size in bytes and string itself.
        }
        
        return result;
    }
    
    /**
     * Writes the last LBA, a one-byte state count, then for each digest state its type ordinal,
     * its byte count and its bytes.
     */
    ByteArrayList TransformGetChecksumCalculationStateToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command == null");
        }
        if (command.Parameters().length != 2)
        {
            throw new IllegalArgumentException("parameters.length != 2");
        }
        
        ByteArrayList result = new ByteArrayList(false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        DigestState[] states = (DigestState[])command.Parameters()[0];
        long lastLba = (long)command.Parameters()[1];
        
        // Serialize last LBA.
        result.Add(__Formatter.Serialize(lastLba));
        // Serialize array length.
        result.Add((byte)states.length);
        // Add all digest states.
        for (int i = 0; i < states.length; ++i)
        {
            // The type ordinal and the byte count are each narrowed to one byte, so values above
            // 255 wrap.
            result.Add((byte)states[i].Type().ordinal());
            result.Add((byte)(int)states[i].BytesCount());
            result.Add(states[i].Bytes());
        }
        
        return result;
    }
    
    /**
     * Writes the unit state bytes and, when non-empty, the IDE state bytes, with no length prefix
     * for either.
     */
    ByteArrayList TransformGetLastUnitStateToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        
        byte[] unitStateBytes = (byte[])command.Parameters()[0];
        // A null IDE state is treated as empty, so only the unit state is sent and the boundary
        // between the two is not marked.
        byte[] ideStateBytes = ((byte[])command.Parameters()[1]) != null ? (byte[])command.Parameters()[1] : new byte[0];
        int size = CalculateBaseDataSize(command) + unitStateBytes.length + ideStateBytes.length;
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(unitStateBytes);
        if (ideStateBytes.length > 0)
        {
            result.Add(ideStateBytes);
        }
        
        return result;
    }
    
    /**
     * Reads an endpoint int, a byte array into one of the shared GPIO buffers, a size int, a
     * timeout int and a flag.
     */
    CommandPacket TransformBytesTGPIOCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        int endPoint = __Formatter.TakeIntegerBytes(byteData);
        
        // Pick the read buffer by the packet size.
        byte[] bytes;
        // The destination depends on the whole packet length. Under 200 bytes uses the 16-byte
        // buffer, under 1300 the 1024-byte buffer and anything larger the 1600-byte buffer, so a
        // 150-byte packet reads into 16 bytes and a 1500-byte one into 1600.
        if (byteData.length < 200)
        {
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadBuffer);
        }
        else if (byteData.length < 1300)
        {
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1024Buffer);
        }
        else
        {
            bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1600Buffer);
        }
        
        // These fields follow the byte array, so they can only be read after the array has been
        // consumed.
        int size = __Formatter.TakeIntegerBytes(byteData);
        
        int timeOut = __Formatter.TakeIntegerBytes(byteData);
        
        boolean useIdeGpio = __Formatter.TakeBoolean(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[] { endPoint, bytes, size, timeOut, useIdeGpio});
                
        return result;
    }
    
    /**
     * Decodes only the base data and attaches an empty parameter array.
     */
    CommandPacket TransformBytesCommandWithoutParameters(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
                new Object[] {});
                
        return result;
    }
    
    /**
     * Gives callers the same formatter instance that this serializer uses for every encode and
     * decode.
     */
    @Override
    public BinaryDataFormatter Formatter()
    {
        return this.__Formatter;
    }
    
    /**
     * Also decodes only the base data and returns an empty parameter array.
     */
    CommandPacket TransformToCommandWithoutParameters(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { });
        return result;
    }
    
    /**
     * Reads location, LBA, count, sector size, fill type and pattern string in that order.
     */
    CommandPacket TransformBytesToEraseWithPatternCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        byte locationByte = __Formatter.TakeByte(byteData);
        // Here the location byte is an ordinal index, unlike ConvertByteToATADeviceLocation's
        // zero-or-not rule. A value past the last constant, or a negative byte, throws
        // ArrayIndexOutOfBoundsException.
        ATADeviceLocation location = ATADeviceLocation.values()[locationByte];
        long LBA = __Formatter.TakeLongBytes(byteData);
        int LBCount = __Formatter.TakeIntegerBytes(byteData);
        int sectorSize = __Formatter.TakeIntegerBytes(byteData);
        byte typeByte = __Formatter.TakeByte(byteData);
        FillType fillType = FillType.values()[typeByte];
        String pattern = __Formatter.TakeString(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { location, LBA, LBCount, sectorSize, fillType, pattern });
        return result;
    }
    
    /**
     * Reads two longs, an int sector size and a pattern string in that order.
     */
    CommandPacket TransformBytesToCompareBlocksWithPattern(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        long LBA = __Formatter.TakeLongBytes(byteData);
        long LBCount = __Formatter.TakeLongBytes(byteData);
        int sectorSize = __Formatter.TakeIntegerBytes(byteData);
        String pattern = __Formatter.TakeString(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
            new Object[] { LBA, LBCount, sectorSize, pattern });
        return result;
    }
    
    /**
     * Returns a single byte-array parameter taken right after the base data.
     */
    public CommandPacket TransformBytesToByteArrayCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        byte[] bytes = __Formatter.TakeByteArray(byteData);
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { bytes });
        return result;
    }
    
    /**
     * Reads a string count and then that many strings into one String array parameter.
     */
    CommandPacket TransformBytesToValidateRegexCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        // A negative count makes the array allocation below throw NegativeArraySizeException.
        int stringsCount = __Formatter.TakeIntegerBytes(byteData);
        String[] stringsToValidate = new String[stringsCount];
        for (int i = 0; i < stringsCount; i++)
        {
            stringsToValidate[i] = __Formatter.TakeString(byteData);
        }
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { stringsToValidate });
        return result;
    }
    
    /**
     * Writes a result count, then per entry its interval index, entropy, sector count and errors.
     */
    ByteArrayList TransformFlushEntropyCalculatorResultsToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("TransformFlushEnropyCalculatorResultsToBytes: command.Parameters().length != 1");
        }
        
        EntropyResult[] results = (EntropyResult[])command.Parameters()[0];
        
        // Each entry is estimated at 8 + 8 + 4 bytes, plus 4 for the count; ten entries give 204
        // beyond the base data.
        int resultsSize = results.length * (Long.BYTES + Double.BYTES + Integer.BYTES) + Integer.BYTES;
        
        ByteArrayList result = new ByteArrayList(CalculateBaseDataSize(command) + resultsSize, false);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
          
        // Serialize the amount of command parameters we will have.
        byte[] elementsCountBytes = __Formatter.Serialize(results.length);
        result.Add(elementsCountBytes);
          
        // For each result - serialize it.
        for(EntropyResult res : results)
        {
            byte[] intervalIndexBytes = __Formatter.Serialize(res.IntervalIndex);
            result.Add(intervalIndexBytes);
            
            byte[] entropyValueBytes = __Formatter.Serialize(res.Entropy);
            result.Add(entropyValueBytes);
            
            byte[] sectorsCountBytes = __Formatter.Serialize(res.SectorsCount);
            result.Add(sectorsCountBytes);
            
            byte[] errorsBytes = __Formatter.Serialize(res.Errors);
            result.Add(errorsBytes);
        }
        
        return result;
    }
      
    /**
     * Reads a single long after the base data.
     */
    CommandPacket TransformBytesToGetEWFOnTargetSaveCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        long size = __Formatter.TakeLongBytes(byteData);
        
        CommandPacket result = new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { size });
        return result;
    }
    
    /**
     * Writes a chunk-offset count and the offsets, then the segment number, portion start and
     * portion size, then the cache length and its bytes one at a time.
     */
    ByteArrayList TransformGetEWFOnTargetChunksOffsetsCommandToBytes(CommandPacket command)
    {
        if (command == null)
        {
            throw new IllegalArgumentException("command");
        }
        if (command.Parameters().length != 1)
        {
            throw new IllegalArgumentException("TransformFlushEnropyCalculatorResultsToBytes: command.Parameters().length != 1");
        }
        
        EWFSave save = (EWFSave)command.Parameters()[0];
        // A null save is replaced by an empty one, so the reply always has the full field layout
        // with zero counts and values.
        if (save == null)
        {
            save = new EWFSave(new int[0], 0, 0, 0, new byte[0]);
        }
        
        int size = (Integer.BYTES) + ( save.getChunksOffsets().length * Integer.BYTES) + // offsets count, n chunksOffsets.
                              Integer.BYTES + Long.BYTES + Long.BYTES +
                                   Integer.BYTES + (save.getLastChunkCache().length * Byte.BYTES);
        
        // For 3 offsets and a 10-byte cache the estimate is 4 + 12 + 4 + 8 + 8 + 4 + 10 = 50.
        ByteArrayList result = new ByteArrayList(size, true);
        __Formatter.SerializeBaseData(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), command.IsException(), result);
        
        result.Add(__Formatter.Serialize(save.getChunksOffsets().length));
        for(int offset : save.getChunksOffsets())
        {
            result.Add(__Formatter.Serialize(offset));
        }
        
        result.Add(__Formatter.Serialize(save.getSegmentNumber()));
        result.Add(__Formatter.Serialize(save.getPortionStart()));
        result.Add(__Formatter.Serialize(save.getPortionSize()));
        
        result.Add(__Formatter.Serialize(save.getLastChunkCache().length));
        // Cache bytes are added one Add at a time, in array order.
        for(byte offset : save.getLastChunkCache())
        {
            result.Add(offset);
        }
        
        return result;
    }
    
    /**
     * Reads an int first. Zero means no saved state and yields an empty EWFSave; otherwise the
     * same field layout written by the chunk-offsets serializer is read.
     */
    CommandPacket TransformBytesToRepairEWFOnTargetCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        int saveSize = __Formatter.TakeIntegerBytes(byteData);
        int[] chunksOffsets;
        int segmentNumber;
        long portionStart;
        long portionSize; 
        byte[] lastChunkCache;
        
        // Any non-zero value selects the full read and is not used otherwise.
        if (saveSize != 0)
        {
            int chunksOffsetsCount = __Formatter.TakeIntegerBytes(byteData);
            chunksOffsets = new int[chunksOffsetsCount];
            for (int i = 0; i < chunksOffsetsCount; i++)
            {
                chunksOffsets[i] = __Formatter.TakeIntegerBytes(byteData);
            }
            segmentNumber = __Formatter.TakeIntegerBytes(byteData);
            portionStart = __Formatter.TakeLongBytes(byteData);
            portionSize = __Formatter.TakeLongBytes(byteData);
            
            int lastChunkCacheCount = __Formatter.TakeIntegerBytes(byteData);
            lastChunkCache = new byte[lastChunkCacheCount];
            for (int i = 0; i < lastChunkCacheCount; i++)
            {
                lastChunkCache[i] = __Formatter.TakeByte(byteData);
            }
        }
        else
        {
            chunksOffsets = new int[0];
            segmentNumber = 0;
            portionStart = 0;
            portionSize = 0;
            lastChunkCache = new byte[0];
        }
        
        return new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { new EWFSave(chunksOffsets, segmentNumber, portionStart, portionSize, lastChunkCache) });
    }
    
    /**
     * Reads a file path string, a byte array and a long offset in that order.
     */
    CommandPacket TransformBytesToL01WriteFileCommand(byte[] byteData)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
        
        String filePath = __Formatter.TakeString(byteData);
        byte[] array = __Formatter.TakeByteArray(byteData);
        long offset = __Formatter.TakeLongBytes(byteData);
        
        return new CommandPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), new Object[] { filePath, array, offset });
    }
    
    /**
     * Each created serializer gets its own new formatter and its own GPIO buffers, so instances
     * share no state.
     */
    @Override
    public IQuickCommandSerializer Create()
    {
        return new QuickCommandSerializer(new BinaryDataFormatter());
    }
}
