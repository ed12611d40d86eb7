/*
 * Turns command packets into a flat byte stream and back. A packet is a header (length-prefixed
 * encoded command name, three index bytes and an exception flag) followed by tagged DataValue
 * records. Each record is a one-byte type code, an optional reference id and name, then a
 * length-prefixed value. Objects and arrays nest further records inside that value. Serialization
 * builds ByteArrayLists and keeps static, process-wide caches of encoded strings, integers, bytes
 * and enums. Deserialization walks a single per-instance cursor over the input, so every
 * Take/Deserialize call depends on where the previous call left it; Deserialize,
 * DeserializeBaseData and DeserializeCommandName reset it to zero first.
 */
package Communication;

import Common.ByteArrayList;
import Common.BytesKeyMap;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pools.ArrayPool;
import Common.Pools.LargeByteArrayPool;

import com.google.common.base.Charsets;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryDataFormatter {

    /**
     * Because MAX_STRING_CACHE_SIZE is a compile-time constant, this forward reference still sees
     * 10000, so the limit is 20000: Serialize(Integer) caches any value below 20000, negatives
     * included.
     */
    private static final int INTEGER_SERIALIZATION_CACHE_LIMIT = BinaryDataFormatter.MAX_STRING_CACHE_SIZE * 2;
    private static final int MAX_STRING_CACHE_SIZE = 10000;

    /**
     * Read position shared by all deserialization methods; each reader consumes bytes from here
     * and moves it past what it read. Concurrent calls on one instance would interleave this
     * cursor and the scratch buffers below.
     */
    protected int                                  __DeserializationCursor;
    /**
     * Scratch buffers hold fixed-width fields copied out of the input before conversion. They are
     * reused across calls, so their contents are only valid until the next read.
     */
    protected byte[]                               __IntegerBuffer                = new byte[4];
    protected byte[]                               __EnumLengthBuffer             = new byte[4];
    protected byte[]                               __DecimalBuffer                = new byte[16];
    protected int[]                                __DecimalIntBuffer             = new int[4];
    protected byte[]                               __ReferenceIdBuffer            = new byte[4];
    protected byte[]                               __BooleanBuffer                = new byte[1];
    protected byte[]                               __ShortBuffer                  = new byte[2];
    protected byte[]                               __LongBuffer                   = new byte[8];

    protected final Charset                        __Charset                      = Charset
            .forName("UTF-8");

    /**
     * Per-instance cache from raw name bytes to decoded strings, filled by DeserializeName so
     * repeated names skip decoding.
     */
    private final BytesKeyMap                      __BytesToNameMap               = new BytesKeyMap();

    /**
     * Pool that TakeDiskResultsArray allocates its result arrays from.
     */
    private final ArrayPool<DiskResult>            __SCSIResultArrayPool          = new ArrayPool<DiskResult>();

    /**
     * Keyed by enum constant alone. The bytes stored for a constant are built from the type passed
     * on its first serialization and reused after that.
     */
    private final static Map<Enum, byte[]>         __EnumToBytesMap               = new ConcurrentHashMap<>();

    /**
     * Shared single-byte arrays returned by Serialize(Boolean); callers must not write into them,
     * or every later boolean encoding changes.
     */
    private static final byte[]                    __TrueBooleanCached            = new byte[] { 1 };

    private static final byte[]                    __FalseBooleanCached           = new byte[] { 0 };

    /**
     * Static caches shared by every instance. The arrays they hand out are returned as is, so
     * callers must treat serialized results as read-only.
     */
    private final static Map<Integer, byte[]>      __IntToBytesCache              = new ConcurrentHashMap<>();

    private final static Map<Byte, byte[]>         __ByteToBytesCache             = new ConcurrentHashMap<>();

    private final static Map<String, byte[]>       __StringToBytesCache           = new ConcurrentHashMap<>();

    private final static Map<String, byte[]>       __StringUTF8ToBytesCache       = new ConcurrentHashMap<>();

    /**
     * Writes the class's canonical name as a length prefix plus UTF-8 bytes. The prefix is the
     * character count, which DeserializeName reads back as a byte count, so the two agree only
     * while every character encodes to one UTF-8 byte.
     */
    @SuppressWarnings("rawtypes")
    void AddTypeNameOfObject(final Class elementsType, final ByteArrayList result) {
        final String typeName = elementsType.getCanonicalName();
        final byte[] typeNameLengthBytes = Serialize(Integer.valueOf(typeName.length()));
        final byte[] typeNameBytes = Serialize(typeName);
        result.Add(typeNameLengthBytes);
        result.Add(typeNameBytes);
    }

    /**
     * Encodes a composite value as its type name, the field count and then each field as a full
     * named record. A null field array is written as count 0 with no fields; DeserializeObject
     * reads the same count-then-records shape after the caller has consumed the type name.
     */
    byte[] SerializeObject(final DataValue[] dataValues, @SuppressWarnings("rawtypes") final Class type) {
        final ByteArrayList result = new ByteArrayList(false);
        AddTypeNameOfObject(type, result);
        // now the count of elements
        final byte[] elementsCountBytes = Serialize((dataValues == null) ? 0 : dataValues.length);
        result.Add(elementsCountBytes);
        if (dataValues != null) {
            // now the data values for each
            for (final DataValue dataValue : dataValues) {
                final byte[] dataValueBytes = Serialize(dataValue,
                    false);
                result.Add(dataValueBytes);
            }
        }
        return result.ToArray();
    }

    /**
     * Encodes an array as the element type code, the element type name when elements are mapped
     * objects, the count and then each element as an unnamed record. DeserializeDataValue reads
     * the leading code and name and DeserializeArray reads the rest, so this order must stay in
     * step with them.
     */
    byte[] SerializeArray(final DataValue[] dataValues, @SuppressWarnings("rawtypes") final Class elementsType) {
        final ByteArrayList result = new ByteArrayList(false);
        final byte typeByte = GetDataFieldType(elementsType);
        result.Add(typeByte);
        if (CommunicationClassMapping.IsObjectType(elementsType)) {
            AddTypeNameOfObject(elementsType, result);
        }
        // now the count of elements
        final byte[] elementsCountBytes = Serialize(Integer.valueOf(dataValues.length));
        result.Add(elementsCountBytes);
        // now the data values for each
        for (final DataValue dataValue : dataValues) {
            final byte[] dataValueBytes = Serialize(dataValue,
                true);
            result.Add(dataValueBytes);
        }
        return result.ToArray();
    }

    /**
     * Writes the packet header in the order DeserializeBaseData reads it. The length prefix is
     * taken from the command before Crypter.Encode, while the bytes written are those of the
     * encoded form.
     */
    public void SerializeBaseData(final String command,
                                  final byte controllerIndex,
                                  final byte channelIndex,
                                  final byte deviceIndex,
                                  final boolean isException,
                                  final ByteArrayList result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        if (command == null) {
            throw new IllegalArgumentException("command");
        }
        final byte[] nameLength = Serialize(Integer.valueOf(command.length()));
        result.Add(nameLength);
        final String encCommand = Crypter.Encode(command);
        final byte[] name = Serialize(encCommand);
        result.Add(name);
        result.Add(controllerIndex);
        result.Add(channelIndex);
        result.Add(deviceIndex);
        final byte[] isExceptionBytes = Serialize(Boolean.valueOf(isException));
        result.Add(isExceptionBytes);
    }

    /**
     * Builds one record: type code, a reference id for codes 0, 1 and 2, name length and name
     * unless it is an array element, then value length and value bytes. For example, a String
     * field "id" holding "ab" becomes code 2, the reference id, length 2, "id", length 2, "ab".
     */
    byte[] Serialize(final DataValue dataValue, final boolean isArrayElement) {
        final ByteArrayList result = new ByteArrayList(false);
        @SuppressWarnings("rawtypes")
        final Class type = dataValue.GetType();
        final Object value = dataValue.GetValue();
        byte[] valueBytes;
        // Code selection runs first so an unsupported type throws even when the value is null; a
        // null value is then written with a zero value length.
        final byte typeByte = GetDataFieldType(type);
        // BEGIN : get byte[] from value object
        if (value == null) {
            valueBytes = new byte[0];
        } else {
            switch (typeByte) {
                case 0:
                    // Objects and arrays carry their contents as DataValue arrays, so the value is
                    // cast rather than converted.
                    valueBytes = SerializeObject((DataValue[]) value, type);
                    break;
                case 1:
                    valueBytes = SerializeArray((DataValue[]) value,
                        type.getComponentType());
                    break;
                case 2:
                    valueBytes = Serialize((String) value);
                    break;
                case 3:
                    valueBytes = Serialize(((Character) value).charValue());
                    break;
                case 4:
                    valueBytes = Serialize((Integer) value);
                    break;
                case 5:
                    valueBytes = Serialize((Byte) value);
                    break;
                case 6:
                    valueBytes = Serialize((Byte) value);
                    break;
                case 7:
                    valueBytes = Serialize((Short) value);
                    break;
                case 8:
                    valueBytes = Serialize((Integer) value);
                    break;
                case 9:
                    valueBytes = Serialize((Long) value);
                    break;
                case 10:
                    valueBytes = Serialize((Long) value);
                    break;
                case 11:
                    valueBytes = Serialize((Long) value);
                    break;
                case 13:
                    valueBytes = Serialize((Boolean) value);
                    break;
                case 14:
                    valueBytes = Serialize((Date) value);
                    break;
                case 15:
                    valueBytes = Serialize((BigDecimal) value);
                    break;
                case 16:
                    valueBytes = Serialize((Double) value);
                    break;
                case 17:
                    // Any value whose string form parses as a UUID is accepted here; a malformed
                    // string makes UUID.fromString throw IllegalArgumentException.
                    final UUID uid = UUID.fromString(value.toString());
                    valueBytes = Serialize(uid);
                    break;
                case 18:
                    valueBytes = Serialize((Float) value);
                    break;
                case 19:
                    throw new UnsupportedOperationException();
                case 20:
                    valueBytes = Serialize((Enum) value, type);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        // END : get byte[] from value object
        // now the length of the object bytes
        final byte[] valueLengthBytes = Serialize(Integer.valueOf(valueBytes.length));
        // now the field type
        result.Add(typeByte);
        // if complex -> add referenceId
        if ((typeByte == 0) || (typeByte == 1) || (typeByte == 2)) {
            // now referenceId
            final byte[] referenceIdBytes = Helper.ConvertToBytes(dataValue.GetReferenceId());
            // Reference ids are written only for object, array and string records, matching the
            // same three cases DeserializeDataValue reads an id for.
            result.Add(referenceIdBytes);
        }
        // only the top object fields need names (others are empty)
        if (!isArrayElement) {
            // first name
            final byte[] nameBytes = Serialize(dataValue.GetName());
            // now size of name
            final byte[] nameLengthBytes = Serialize(Integer.valueOf(nameBytes.length));
            // The name prefix is the encoded byte length, unlike the character-count prefixes used
            // for type names and the command.
            result.Add(nameLengthBytes);
            result.Add(nameBytes);
        }
        // The value length lets a reader skip or copy the whole value before parsing it; nested
        // object and array bytes are counted in it too.
        result.Add(valueLengthBytes);
        result.Add(valueBytes);
        return result.ToArray();
    }

    /**
     * Returns the raw UTF-8 bytes with no length prefix; null gives an empty array. New strings
     * are cached only while the cache holds fewer than 10000 entries, after which misses are
     * encoded on every call.
     */
    public byte[] Serialize(final String value) {
        if (value == null) {
            return new byte[0];
        } else { // check cache
            byte[] result = __StringToBytesCache.get(value);
            if (result == null) { // create new
                result = value.getBytes(Charsets.UTF_8);
                // cache
                if (__StringToBytesCache.size() < MAX_STRING_CACHE_SIZE) {
                    __StringToBytesCache.put(value, result);
                }
            }
            // else: cache hit
            return result;
        }
    }

    /**
     * Length-prefixed UTF-8 encoding that treats null as the empty string, so null and "" both
     * produce a zero length with no bytes after it.
     */
    public byte[] SerializeString(final String value) {
        // UTF-8 char encoding
        String actualValue;
        if (value == null) {
            actualValue = "";
        } else {
            actualValue = value;
        }
        // Uses a separate cache from Serialize(String), with the same 10000-entry limit on new
        // entries.
        byte[] stringBytes = __StringUTF8ToBytesCache.get(actualValue);
        if (stringBytes == null) {
            stringBytes = actualValue.getBytes(Charsets.UTF_8);
            // cache
            if (__StringUTF8ToBytesCache.size() < MAX_STRING_CACHE_SIZE) {
                __StringUTF8ToBytesCache.put(actualValue, stringBytes);
            }
        }
        // now -> prepend length
        final byte[] lengthBytes = Serialize(Integer.valueOf(stringBytes.length));
        // Joins prefix and bytes into a new array so the cached string bytes are never modified.
        final byte[] result = new byte[lengthBytes.length + stringBytes.length];
        System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
        System.arraycopy(stringBytes, 0, result, lengthBytes.length, stringBytes.length);
        return result;
    }

    /**
     * Length-prefixed form read back by DeserializeName or TakeString. Unlike SerializeString,
     * null produces no bytes at all, not even a zero length, so a reader expecting a prefix would
     * consume whatever follows.
     */
    public byte[] SerializeName(final String value) {
        if (value == null) {
            return new byte[0];
        } else {
            // now -> prepend length
            final byte[] stringBytes = Serialize(value);
            final byte[] lengthBytes = Serialize(Integer.valueOf(stringBytes.length));
            final byte[] result = new byte[lengthBytes.length + stringBytes.length];
            System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
            System.arraycopy(stringBytes, 0, result, lengthBytes.length, stringBytes.length);
            return result;
        }
    }

    /**
     * Width and byte order come from Helper.ConvertToBytes, which the matching Deserialize methods
     * also use to read the value back.
     */
    public final byte[] Serialize(final char value) {
        final byte[] result = Helper.ConvertToBytes(value);
        return result;
    }

    /**
     * Boxes and delegates, so primitive ints share the integer cache.
     */
    public final byte[] Serialize(final int value) {
        return Serialize(Integer.valueOf(value));
    }

    public final byte[] Serialize(final short value) {
        final byte[] result = Helper.ConvertToBytes(value);
        return result;
    }

    /**
     * Every byte value gets cached on first use, so this cache holds at most 256 entries.
     */
    final byte[] Serialize(final Byte value) {
        byte[] result = __ByteToBytesCache.get(value);
        if (result == null) {
            result = new byte[] { value.byteValue() };
            __ByteToBytesCache.put(value, result);
            return result;
        } else {
            return result;
        }
    }

    public final byte[] Serialize(final Short value) {
        final byte[] result = Helper.ConvertToBytes(value.shortValue());
        return result;
    }

    /**
     * Values of 20000 and above bypass the cache and are converted on every call; for example,
     * 19999 is cached after its first use but 20000 never is.
     */
    public final byte[] Serialize(final Integer value) {
        byte[] result = null;
        if (value.intValue() < INTEGER_SERIALIZATION_CACHE_LIMIT) {
            result = __IntToBytesCache.get(value);
        }
        if (result == null) {
            result = Helper.ConvertToBytes(value.intValue());
            if (value.intValue() < INTEGER_SERIALIZATION_CACHE_LIMIT) {
                __IntToBytesCache.put(value, result);
            }
        }
        return result;
    }

    /**
     * Eight bytes are expected back by TakeLongBytes, which copies __LongBuffer's width before
     * converting.
     */
    public final byte[] Serialize(final Long value) {
        final byte[] result = Helper.ConvertToBytes(value.longValue());
        return result;
    }

    /**
     * Layout is type-name length and name, then the constant's toString length and text, each
     * length a character count. DeserializeEnum and TakeEnum read this shape.
     */
    public final byte[] Serialize(final Enum value, final Class type) {
        // A hit returns the bytes first built for this constant, whatever type is passed now.
        byte[] result = __EnumToBytesMap.get(value);
        if (result == null) {
            final ByteArrayList arrayList = new ByteArrayList(false);
            // serialize name of the enum type
            AddTypeNameOfObject(type, arrayList);
            // serialize the value as toString string value (!= type int value)
            final String stringEnum = value.toString();
            final byte[] stringEnumLengthBytes = Serialize(Integer.valueOf(stringEnum.length()));
            arrayList.Add(stringEnumLengthBytes);
            final byte[] stringEnumBytes = Serialize(stringEnum);
            arrayList.Add(stringEnumBytes);
            result = arrayList.ToArray();
            __EnumToBytesMap.put(value, result);
        }
        return result;
    }

    /**
     * Returns one of two shared arrays, {1} or {0}, never a fresh one.
     */
    final byte[] Serialize(final Boolean value) {
        final byte[] result = value.booleanValue() ? __TrueBooleanCached : __FalseBooleanCached;
        return result;
    }

    final byte[] Serialize(final Date value) {
        throw new UnsupportedOperationException();
    }

    final byte[] Serialize(final BigDecimal value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Encoded through Helper and read back by DeserializeDouble with the same helper.
     */
    final byte[] Serialize(final Double value) {
        final byte[] result = Helper.ConvertToBytes(value.doubleValue());
        return result;
    }

    final byte[] Serialize(final Float value) {
        final byte[] result = Helper.ConvertToBytes(value.floatValue());
        return result;
    }

    /**
     * Encodes the textual UUID using the platform default charset, not the fixed UTF-8 used
     * elsewhere.
     */
    final byte[] Serialize(final UUID value) {
        final byte[] result = value.toString().getBytes();
        return result;
    }

    /*
     * DATA VALUES
     */
    DataValue DeserializeDataValue(final byte[] byteData, final boolean isArrayElement) throws ClassNotFoundException {
        // first take type
        byte typeByte = byteData[__DeserializationCursor];
        // increase one byte
        __DeserializationCursor++;
        // Codes 0, 1 and 2 map to Object, Array and String placeholders. The placeholder decides
        // whether a reference id follows, and is replaced below by the real array or mapped class
        // once the value's header is read.
        Class type = GetTypeOfDataValue(typeByte);
        int referenceId = 0;
        // case object -> read referenceId
        if ((type == Object.class) || (type == Array.class) || (type == String.class)) {
            // now referenceId
            referenceId = DeserializeReferenceId(byteData);
        }
        String name = "";
        // array elements carry no names
        if (!isArrayElement) {
            // now the name
            name = DeserializeName(byteData);
        }
        // DataValues -> Value Length
        final int valueLength = TakeIntegerBytes(byteData);
        // The value is copied out without moving the cursor. Scalar decoders later skip it as one
        // block, while object, array and enum readers walk the cursor through it field by field.
        byte[] valueBytes = new byte[valueLength];
        valueBytes = Arrays.copyOfRange(byteData, __DeserializationCursor, __DeserializationCursor + valueBytes.length);
        // if array -> get real type
        if (Array.class.isAssignableFrom(type) && (valueBytes.length > 0)) {
            // take elements type
            typeByte = byteData[__DeserializationCursor];
            // For arrays the cursor steps into the value itself: the first value byte is the
            // element type code written by SerializeArray.
            __DeserializationCursor++;
            final Class<?> elementsType;
            // Code 0 elements are mapped objects, so their type name follows and is resolved
            // through CommunicationClassMapping.
            if (typeByte == 0) {
                final String objectTypeName = DeserializeName(byteData);
                elementsType = CommunicationClassMapping.GetServerClass(objectTypeName);
            } else {
                elementsType = GetTypeOfDataValue(typeByte);
            }
            // A zero-length instance is created only to obtain the array class, such as int[] from
            // element code 4, so DeserializeValue can later take its component type.
            final Object temporaryArray = Array.newInstance(elementsType, 0);
            type = temporaryArray.getClass();
        } else if ((valueLength > 0) && (CommunicationClassMapping.IsObjectType(type) || type.equals(Enum.class))) {
            // following are the name bytes (only for objects)
            // now the name
            final String objectTypeName = DeserializeName(byteData);
            // The leading type name of an object or enum value is consumed here, so the later
            // readers start after it.
            type = CommunicationClassMapping.GetServerClass(objectTypeName);
        }
        final Object value;
        // case no data
        if ((valueLength == 0) && !name.equals(String.class.getName()) && (type != String.class)) {
            // An empty value normally means null. String-typed records and records named
            // "java.lang.String" still decode, so a null String written by Serialize comes back as
            // "".
            value = null;
        } else {
            // value bytes
            value = DeserializeValue(byteData,
                type, valueBytes);
        }
        // The reference id stays 0 for records whose code carries none.
        final DataValue result = new DataValue(type, name, value, referenceId);
        return result;
    }

    /**
     * Decodes one value at the cursor. Scalars use the copied valueBytes and advance the cursor by
     * its length in one step; object, array and enum readers move the cursor themselves.
     */
    Object DeserializeValue(final byte[] byteData, final Class type, final byte[] valueBytes)
        throws ClassNotFoundException {
        Object result;
        // Only scalars skip ahead here; advancing for nested kinds too would skip their contents
        // before they are read.
        if (!CommunicationClassMapping.IsObjectType(type) && !type.isArray() &&
                !Enum.class.isAssignableFrom(type)) {
            __DeserializationCursor += valueBytes.length;
        }
        // The branch order matters: mapped object types and arrays are checked before any scalar
        // test.
        if (CommunicationClassMapping.IsObjectType(type)) {
            result = DeserializeObject(byteData);
            // case array
        } else if (type.isArray()) {
            result = DeserializeArray(byteData,
                type.getComponentType());
            // end case array
        } else if (String.class.isAssignableFrom(type)) {
            // A zero-length String value decodes to "".
            result = DeserializeString(valueBytes, valueBytes.length);
        } else if (char.class.isAssignableFrom(type)) {
            result = DeserializeChar(valueBytes);
        } else if (int.class.isAssignableFrom(type)) {
            result = DeserializeInt(valueBytes);
        } else if (byte.class.isAssignableFrom(type)) {
            result = DeserializeByte(valueBytes);
        } else if (short.class.isAssignableFrom(type)) {
            result = DeserializeShort(valueBytes);
        } else if (long.class.isAssignableFrom(type)) {
            result = DeserializeLong(valueBytes);
        } else if (boolean.class.isAssignableFrom(type)) {
            result = DeserializeBoolean(valueBytes);
        } else if (Date.class.isAssignableFrom(type)) {
            result = DeserializeDate(valueBytes);
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            result = DeserializeDecimal(valueBytes);
        } else if (double.class.isAssignableFrom(type)) {
            result = DeserializeDouble(valueBytes);
        } else if (UUID.class.isAssignableFrom(type)) {
            result = DeserializeGuid(valueBytes);
        } else if (float.class.isAssignableFrom(type)) {
            result = DeserializeSingle(valueBytes);
        } else if (Enum.class.isAssignableFrom(type)) {
            // Yields the constant's name as a String, not an enum instance; TakeEnum does the
            // conversion when a constant is needed.
            result = DeserializeEnum(valueBytes);
        } else {
            throw new UnsupportedOperationException(type.getName());
        }
        return result;
    }

    /**
     * Inverse of GetDataFieldType, returning primitive classes for scalar codes so
     * DeserializeValue's primitive checks match. GetDataFieldType itself emits only codes 0–5, 7,
     * 10, 13–18 and 20; the other cases here decode codes it never writes.
     */
    Class GetTypeOfDataValue(final byte byteType) {
        final Class result;
        switch (byteType) {
            case 0:
                result = Object.class;
                break;
            case 1:
                result = Array.class;
                break;
            case 2:
                result = String.class;
                break;
            case 3:
                result = Character.TYPE;
                break;
            case 4:
            case 9:
                result = Integer.TYPE;
                break;
            case 5:
            case 6:
                result = Byte.TYPE;
                break;
            case 7:
            case 8:
                result = Short.TYPE;
                break;
            case 10:
            case 11:
                result = Long.TYPE;
                break;
            case 13:
                result = Boolean.TYPE;
                break;
            case 14:
                result = Date.class;
                break;
            case 15:
                result = BigDecimal.class;
                break;
            case 16:
                result = Double.TYPE;
                break;
            case 17:
                result = UUID.class;
                break;
            case 18:
                result = Float.TYPE;
                break;
            case 19:
                throw new UnsupportedOperationException();
            case 20:
                result = Enum.class;
                break;
            default:
                throw new UnsupportedOperationException("Deserialization type: " + byteType);
        }
        return result;
    }

    /**
     * Reads the four-byte id that Serialize(DataValue) writes for object, array and string
     * records, and moves the cursor past it.
     */
    int DeserializeReferenceId(final byte[] byteData) {
        final int cursor = __DeserializationCursor;
        System.arraycopy(byteData, cursor, __ReferenceIdBuffer, 0, __ReferenceIdBuffer.length);
        final int result = DeserializeInt(__ReferenceIdBuffer);
        // increase cursor
        __DeserializationCursor += __ReferenceIdBuffer.length;
        return result;
    }

    /**
     * The caller has already read the object's type name, so the cursor is at the field count.
     * Each field is a named record read recursively, so nested objects are read depth-first.
     */
    DataValue[] DeserializeObject(final byte[] byteData) throws ClassNotFoundException {
        // get length
        final int elementsCount = TakeIntegerBytes(byteData);
        // then data values
        final ArrayList<DataValue> list = new ArrayList<DataValue>(elementsCount);
        for (int i = 0; i < elementsCount; i++) {
            final DataValue dataValue = DeserializeDataValue(byteData,
                false);
            list.add(dataValue);
        }
        final DataValue[] result = Helper.ConvertToArray(list, DataValue.class);
        return result;
    }

    /**
     * Expects the cursor at the element count, just after the element type code (and name) that
     * DeserializeDataValue consumed. Elements are unnamed records, read until the count is
     * reached.
     */
    DataValue[] DeserializeArray(final byte[] byteData, @SuppressWarnings("rawtypes") final Class elementsType) throws ClassNotFoundException {
        // get length
        final int elementsCount = TakeIntegerBytes(byteData);
        // then data values
        final ArrayList<DataValue> result = new ArrayList<DataValue>(elementsCount);
        for (int i = 0; i < elementsCount; i++) {
            DataValue dataValue = DeserializeDataValue(byteData,
                true);
            // literal switch type -> real type
            if (dataValue.GetType().equals(Object.class)) {
                // An element decoded with code 0 gets the array's element class in place of the
                // Object placeholder, keeping its name, value and reference id.
                dataValue = new DataValue(elementsType, dataValue.GetName(),
                        dataValue.GetValue(), dataValue.GetReferenceId());
            }
            result.add(dataValue);
        }
        return Helper.ConvertToArray(result, DataValue.class);
    }

    /**
     * Reads a length prefix and that many UTF-8 bytes; a zero length returns "" and consumes only
     * the prefix.
     */
    String DeserializeName(final byte[] byteData) {
        // get length
        final int nameLength = TakeIntegerBytes(byteData);
        if (nameLength == 0) {
            return "";
        } else {
            String name;
            // lookup cache
            final Object mapObject = __BytesToNameMap.Get(byteData, __DeserializationCursor, nameLength);
            if (mapObject == null) {
                // no result -> put into cache
                // create new byte[] for cachekey
                final byte[] nameBytes = new byte[nameLength];
                System.arraycopy(byteData, __DeserializationCursor, nameBytes, 0, nameLength);
                name = DeserializeString(nameBytes, nameLength);
                __BytesToNameMap.put(nameBytes, name);
            } else { // cast object to string
                name = (String) mapObject;
            }
            // increase cursor with name length
            __DeserializationCursor += nameLength;
            return name;
        }
    }

    /**
     * Decodes the first length bytes as UTF-8 using the instance charset.
     */
    final String DeserializeString(final byte[] bytes, final int length) {

        final String result = new String(bytes, 0, length, __Charset);
        return result;
    }

    final char DeserializeChar(final byte[] bytes) {
        final char result = Helper.ConvertToChar(bytes);
        return result;
    }

    final int DeserializeInt(final byte[] bytes) {
        final int result = Helper.ConvertToInt(bytes);
        return result;
    }

    final byte DeserializeByte(final byte[] bytes) {
        final byte result = bytes[0];
        return result;
    }

    short DeserializeShort(final byte[] bytes) {
        final short result = Helper.ConvertToShort(bytes);
        return result;
    }

    long DeserializeLong(final byte[] bytes) {
        final long result = Helper.ConvertToLong(bytes);
        return result;
    }

    /**
     * Parses the enum layout from Serialize(Enum) within the copied value bytes, using a local
     * cursor. The first prefix is the type-name length, which is skipped.
     */
    final String DeserializeEnum(final byte[] bytes) {
        int localCursor = 0;
        // enum type name offset (first int)
        System.arraycopy(bytes, 0, __IntegerBuffer, 0, __IntegerBuffer.length);
        // take enum name length offset
        final int enumTypeNameLength = DeserializeInt(__IntegerBuffer);
        // increase counter
        // (name + length int)
        localCursor += __IntegerBuffer.length + enumTypeNameLength;
        // Shared-cursor accounting uses only the value prefix and text, since DeserializeDataValue
        // already moved the cursor past the type-name prefix and name.
        final int enumBufferLength = __EnumLengthBuffer.length;
        // get real value
        System.arraycopy(bytes, localCursor, __EnumLengthBuffer, 0, __EnumLengthBuffer.length);
        // enum (value) length
        final int enumLength = DeserializeInt(__EnumLengthBuffer);
        // increase counter
        localCursor += enumBufferLength;
        // get enum value name for type (return parameter)
        final byte[] valueBytes = Arrays.copyOfRange(bytes, localCursor, localCursor + enumLength);
        // For example, a type name of 10 bytes and value "ON" gives localCursor 4 + 10 + 4 = 18
        // and reads bytes 18–19, while the shared cursor advances by 4 + 2.
        final String result = DeserializeString(valueBytes, enumLength);
        // the type name part was already consumed by the caller
        __DeserializationCursor += enumBufferLength + enumLength;
        return result;
    }

    /**
     * Reads a type name and a value name from the cursor and resolves the constant with
     * Enum.valueOf. An unknown value name makes valueOf throw IllegalArgumentException.
     */
    public final Object TakeEnum(final byte[] bytes) throws ClassNotFoundException {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }
        final String objectTypeName = DeserializeName(bytes);
        @SuppressWarnings("rawtypes")
        final Class type = CommunicationClassMapping.GetServerClass(objectTypeName);
        final String objectValue = DeserializeName(bytes);
        final Object result = Enum.valueOf(type, objectValue);
        return result;
    }

    /**
     * Only the byte 1 means true; any other value, including 2, reads as false.
     */
    final boolean DeserializeBoolean(final byte[] bytes) {
        final boolean result = bytes[0] == 1;
        return result;
    }

    final Date DeserializeDate(final byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    final BigDecimal DeserializeDecimal(final byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    final double DeserializeDouble(final byte[] bytes) {
        final double result = Helper.ConvertToDouble(bytes);
        return result;
    }

    final UUID DeserializeGuid(final byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    final float DeserializeSingle(final byte[] bytes) {
        final float result = Helper.ConvertToFloat(bytes);
        return result;
    }

    /**
     * Chooses the wire type code for a class. Object mapping is tested before everything else and
     * Enum before the boxed types, so the first matching branch wins; classes matching none throw.
     */
    byte GetDataFieldType(@SuppressWarnings("rawtypes") final Class type) {
        byte result = 0;
        if (CommunicationClassMapping.IsObjectType(type)) {
            result = 0;
        } else if (type.isArray()) {
            result = 1;
        } else if (String.class.isAssignableFrom(type)) {
            result = 2;
        } else if (Enum.class.isAssignableFrom(type)) {
            result = 20;
        } else if (Character.class.isAssignableFrom(type) || (char.class == type)) {
            result = 3;
        } else if (Integer.class.isAssignableFrom(type) || (int.class == type)) {
            result = 4;
        } else if (Byte.class.isAssignableFrom(type) || (byte.class == type)) {
            result = 5;
        } else if (Long.class.isAssignableFrom(type) || (long.class == type)) {
            result = 10;
        } else if (Boolean.class.isAssignableFrom(type) || (boolean.class == type)) {
            result = 13;
        } else if (Short.class.isAssignableFrom(type) || (short.class == type)) {
            result = 7;
        } else if (Date.class.isAssignableFrom(type)) {
            result = 14;
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            result = 15;
        } else if (Float.class.isAssignableFrom(type) || (float.class == type)) {
            result = 18;
        } else if (Double.class.isAssignableFrom(type) || (double.class == type)) {
            result = 16;
        } else if (UUID.class.isAssignableFrom(type)) {
            result = 17;
        } else {
            throw new UnsupportedOperationException(type.getName());
        }
        return result;
    }

    /**
     * Reads the header written by SerializeBaseData and leaves the cursor at the first data
     * record. The returned packet always has an empty value array; Deserialize builds the full
     * one.
     */
    public DataPacket DeserializeBaseData(final byte[] byteData) {
        __DeserializationCursor = 0;
        // length name
        String name = DeserializeName(byteData);
        // The name was encoded with Crypter.Encode when written, so it is decoded here before use.
        name = Crypter.Decode(name);
        // getControllerIndex
        final byte controllerIndex = TakeByte(byteData);
        // getChannelIndex
        final byte channelIndex = TakeByte(byteData);
        // getDeviceIndex
        final byte deviceIndex = TakeByte(byteData);
        // get isException
        System.arraycopy(byteData, __DeserializationCursor, __BooleanBuffer, 0, __BooleanBuffer.length);
        // The flag byte is copied into a one-byte buffer so DeserializeBoolean applies the same
        // "equals 1" rule.
        final boolean isException = DeserializeBoolean(__BooleanBuffer);
        // increase cursor (isException)
        __DeserializationCursor += __BooleanBuffer.length;
        // empty array
        final DataValue[] dataValues = new DataValue[0];
        final DataPacket result = new DataPacket(name, controllerIndex, channelIndex,
                deviceIndex, isException, dataValues);
        return result;
    }

    /*
     * DATA PACKET
     */
    public final byte[] Serialize(final DataPacket dataPacket) {

        // Writes the header, then each packet value as a named record, the exact layout
        // Deserialize reads back.
        if (dataPacket == null) {
            throw new IllegalArgumentException("dataPacket");
        }
        final ByteArrayList result = new ByteArrayList(false);
        SerializeBaseData(dataPacket.CommandName(), dataPacket.ControllerIndex(),
            dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), dataPacket.IsException(), result);
        for (final DataValue dataValue : dataPacket.DataValues()) {
            final byte[] dataValueBytes = Serialize(dataValue,
                false);
            result.Add(dataValueBytes);
        }
        return result.ToArray();
    }

    /*
     * Reduced version
     */
    public final String DeserializeCommandName(final byte[] byteData) {
        // Reads only the header's command name, which lets a caller dispatch on it without
        // decoding the rest. The cursor ends just after the name.
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        __DeserializationCursor = 0;
        // length name
        String name = DeserializeName(byteData);
        name = Crypter.Decode(name);
        return name;
    }

    /*
     * Deserialize complete DataPacket
     */
    public final DataPacket Deserialize(final byte[] byteData) throws ClassNotFoundException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        // Deserialize depends on the header starting at offset zero.
        __DeserializationCursor = 0;
        // length name
        final DataPacket baseDataPacket = DeserializeBaseData(byteData);
        // then data values (till byteData end )
        final ArrayList<DataValue> dataValues = new ArrayList<DataValue>();
        // Records are read until the cursor reaches the end of the input, so trailing bytes that
        // do not form a whole record make a read run past the array and throw.
        while (__DeserializationCursor < byteData.length) {
            final DataValue dataValue = DeserializeDataValue(byteData,
                false);
            dataValues.add(dataValue);
        }
        return new DataPacket(baseDataPacket.CommandName(),
              baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(),
              baseDataPacket.IsException(),
              Helper.ConvertToArray(dataValues, DataValue.class)
        );
    }

    /*
     * HELPER
     */
    public final byte[] TakeByteArray(final byte[] byteData) {
        // Reads a length prefix, copies that many bytes into an array obtained from
        // LargeByteArrayPool and advances the cursor past them.
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        // get data length
        final int elementsCount = TakeIntegerBytes(byteData);
        final byte[] result = LargeByteArrayPool.Get(elementsCount);
        System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);
        // increase counter
        __DeserializationCursor += elementsCount;
        return result;
    }

    /**
     * Reads a count, then one byte per result, using each byte as an ordinal into
     * DiskResult.values(). A byte that is negative or past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public final DiskResult[] TakeDiskResultsArray(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        // get data length
        final int elementsCount = TakeIntegerBytes(byteData);
        final DiskResult[] results = __SCSIResultArrayPool.Allocate(DiskResult.class,
            elementsCount);
        for (int i = 0; i < elementsCount; i++) {
            results[i] = DiskResult.values()[byteData[__DeserializationCursor + i]];
        }
        // increase counter
        __DeserializationCursor += elementsCount;
        return results;
    }

    /*
     * Reuse given result array
     */
    public final byte[] TakeByteArray(final byte[] byteData,
                                      final byte[] result) {
        // Copies into the caller's array starting at index 0; any bytes past the count keep their
        // old contents.
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        // get data length
        final int elementsCount = TakeIntegerBytes(byteData);
        // The check happens after the length prefix is consumed, so the cursor has already moved
        // when this throws.
        if (elementsCount > result.length) {
            throw new IllegalArgumentException("TakeByteArray: elementsCount > result.length");
        }
        System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);
        // increase counter
        __DeserializationCursor += elementsCount;
        return result;
    }

    /**
     * Each fixed-width Take method copies from the cursor into its scratch buffer and advances by
     * that buffer's width: 8 here, 4 for ints and 2 for shorts. Reading past the end throws from
     * System.arraycopy.
     */
    public final long TakeLongBytes(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        final int cursor = __DeserializationCursor;
        System.arraycopy(byteData, cursor, __LongBuffer, 0, __LongBuffer.length);
        __DeserializationCursor += __LongBuffer.length;
        final long result = DeserializeLong(__LongBuffer);
        return result;
    }

    public final int TakeIntegerBytes(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        final int cursor = __DeserializationCursor;
        System.arraycopy(byteData, cursor, __IntegerBuffer, 0, __IntegerBuffer.length);
        __DeserializationCursor += __IntegerBuffer.length;
        final int result = DeserializeInt(__IntegerBuffer);
        return result;
    }

    public final short TakeShortBytes(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        final int cursor = __DeserializationCursor;
        System.arraycopy(byteData, cursor, __ShortBuffer, 0, __ShortBuffer.length);
        __DeserializationCursor += __ShortBuffer.length;
        final short result = DeserializeShort(__ShortBuffer);
        return result;
    }

    /**
     * Takes one byte and advances the cursor by one.
     */
    public final byte TakeByte(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        final byte result = byteData[__DeserializationCursor];
        // increase cursor
        __DeserializationCursor++;
        return result;
    }

    /**
     * Same rule as DeserializeBoolean: only 1 is true.
     */
    public final boolean TakeBoolean(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        final byte result = byteData[__DeserializationCursor];
        // increase cursor
        __DeserializationCursor++;
        return result == 1;
    }

    /**
     * Reads a length-prefixed UTF-8 string; a zero length gives "" and consumes only the prefix.
     */
    public final String TakeString(final byte[] byteData) {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        final String result = DeserializeName(byteData);
        return result;
    }

    /**
     * Resets the shared cursor so Take methods can read a new buffer from its start.
     */
    public final void Reinitialize() {
        // reinit cursor
        __DeserializationCursor = 0;
    }

    /**
     * Moves the cursor without reading, for skipping fields; negative values move it back.
     */
    public final void IncreaseDeserializationCursor(final int value) {
        __DeserializationCursor += value;
    }

    public final int DeserializationCursor() {
        return __DeserializationCursor;
    }

    /**
     * Dispatches on the runtime type to the matching encoder; a byte array is returned as is, with
     * no length prefix. A null argument fails none of the instanceof tests and throws
     * NullPointerException when the message calls getClass.
     */
    public final byte[] Serialize(final Object param) {
        byte[] result;
        if (param instanceof Byte) {
            result = Serialize((Byte) param);
        } else if (param instanceof Integer) {
            result = Serialize((Integer) param);
        } else if (param instanceof Short) {
            result = Serialize((Short) param);
        } else if (param instanceof Long) {
            result = Serialize((Long) param);
        } else if (param instanceof byte[]) {
            result = (byte[]) param;
        } else if (param instanceof Double) {
            result = Serialize((Double) param);
        } else if (param instanceof Float) {
            result = Serialize((Float) param);
        } else if (param instanceof String) {
            result = Serialize((String) param);
        } else if (param instanceof Boolean) {
            result = Serialize((Boolean) param);
        } else {
            throw new UnsupportedOperationException("Serialize(Object param): param is " +
                    param.getClass().getName());
        }
        return result;
    }

    /*
     * Writes the serialized params one after another into buffer, starting at index 0.
     */
    public final void SerializeToArray(final byte[] buffer,
                                       final Object... params) {
        // Fails before each copy if that piece would overrun buffer, so parameters already copied
        // stay written. For example, with a one-byte buffer and params (true, (byte) 7), the flag
        // lands at index 0, then 1 + 1 > 1 throws.
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }
        if (params == null) {
            throw new IllegalArgumentException("params");
        }
        // Tracks the next free index in buffer and advances by each parameter's encoded length.
        int cursor = 0;
        for (int i = 0; i < params.length; i++) {
            final Object param = params[i];
            final byte[] paramBytes = Serialize(param);
            if (buffer.length < (cursor + paramBytes.length)) {
                throw new UnsupportedOperationException("buffer.length < cursor + paramBytes.length");
            }
            System.arraycopy(paramBytes, 0, buffer, cursor, paramBytes.length);
            cursor += paramBytes.length;
        }
    }
}
