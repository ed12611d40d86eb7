package Communication;

/**
 * One typed value of a data packet as BinaryDataFormatter writes and reads it. The type picks the
 * wire type code. An object's value is the DataValue[] of its fields and an array's value is the
 * DataValue[] of its elements. The name is the field name inside an object and empty for a
 * command parameter or an array element. The reference id goes on the wire with objects, arrays
 * and strings.
 */
public final class DataValue {

    @SuppressWarnings("rawtypes")
    private final Class __Type;
    private final String __Name;
    private final Object __Value;
    private final int __ReferenceId;

    public DataValue(@SuppressWarnings("rawtypes") final Class type, final String name, final Object value, final int referenceId) {
        if (type == null) {
            throw new IllegalArgumentException("type");
        }
        if (name == null) {
            throw new IllegalArgumentException("name");
        }
        __Type = type;
        __Name = name;
        __Value = value;
        __ReferenceId = referenceId;
    }

    @SuppressWarnings("rawtypes")
    public Class GetType() {
        return __Type;
    }

    public String GetName() {
        return __Name;
    }

    public Object GetValue() {
        return __Value;
    }

    public int GetReferenceId() {
        return __ReferenceId;
    }
}
