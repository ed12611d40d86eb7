package Communication;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import sun.reflect.ReflectionFactory;

/**
 * Turns a CommandPacket into the DataPacket that BinaryDataFormatter writes, and a DataPacket read
 * from the wire back into a CommandPacket. Parameters go without names. An array goes as its
 * elements, an object (see CommunicationClassMapping.IsObjectType) as its instance fields by
 * name, from the topmost superclass down. On the way back an object is made with its no-argument
 * constructor, or without any constructor when it has none, and gets the fields that the packet
 * names; an enum read as its constant's name becomes the constant. An adapter made to read only
 * mapped objects makes no object of a class that CommunicationClassMapping does not pair, other
 * than Object. Objects, arrays and strings are numbered 1, 2, 3... in the order they are written,
 * as their reference ids. The adapter keeps no state, so one instance may serve several threads.
 */
public class CommandPacketAdapter {

    private final boolean __MappedObjectsOnly;

    public CommandPacketAdapter() {
        this(false);
    }

    public CommandPacketAdapter(final boolean mappedObjectsOnly) {
        __MappedObjectsOnly = mappedObjectsOnly;
    }

    public DataPacket TransformToDataPacket(final CommandPacket command) {
        if (command == null) {
            throw new IllegalArgumentException("command");
        }
        final int[] lastReferenceId = new int[1];
        final Object[] parameters = command.Parameters();
        final DataValue[] dataValues = new DataValue[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            dataValues[i] = ToDataValue("", parameters[i], Object.class, lastReferenceId);
        }
        return new DataPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                command.DeviceIndex(), command.IsException(), dataValues);
    }

    public CommandPacket TransformToCommandPacket(final DataPacket dataPacket) {
        if (dataPacket == null) {
            throw new IllegalArgumentException("dataPacket");
        }
        final DataValue[] dataValues = dataPacket.DataValues();
        final Object[] parameters = new Object[dataValues.length];
        for (int i = 0; i < dataValues.length; i++) {
            parameters[i] = ToObject(dataValues[i]);
        }
        return new CommandPacket(dataPacket.CommandName(), dataPacket.ControllerIndex(), dataPacket.ChannelIndex(),
                dataPacket.DeviceIndex(), dataPacket.IsException(), parameters);
    }

    @SuppressWarnings("rawtypes")
    private DataValue ToDataValue(final String name, final Object value, final Class declaredType, final int[] lastReferenceId) {
        final Class type;
        if (value == null) {
            type = declaredType;
        } else if (value instanceof Enum) {
            type = ((Enum) value).getDeclaringClass();
        } else {
            type = value.getClass();
        }
        final boolean isObject = CommunicationClassMapping.IsObjectType(type);
        final int referenceId = (isObject || type.isArray() || type == String.class) ? ++lastReferenceId[0] : 0;
        if (value == null) {
            return new DataValue(type, name, null, referenceId);
        }
        if (type.isArray()) {
            final DataValue[] elements = new DataValue[Array.getLength(value)];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = ToDataValue("", Array.get(value, i), type.getComponentType(), lastReferenceId);
            }
            return new DataValue(type, name, elements, referenceId);
        }
        if (isObject) {
            final ArrayList<DataValue> fields = new ArrayList<>();
            try {
                for (final Field field : TransferredFields(type)) {
                    fields.add(ToDataValue(field.getName(), field.get(value), field.getType(), lastReferenceId));
                }
            } catch (IllegalAccessException e) {
                throw new UnsupportedOperationException("Cannot read the fields of " + type.getName(), e);
            }
            return new DataValue(type, name, fields.toArray(new DataValue[0]), referenceId);
        }
        return new DataValue(type, name, value, referenceId);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object ToObject(final DataValue dataValue) {
        final Class type = dataValue.GetType();
        final Object value = dataValue.GetValue();
        if (value == null) {
            return null;
        }
        if (type.isArray()) {
            final DataValue[] elements = (DataValue[]) value;
            Class componentType = type.getComponentType();
            // The wire names an enum array's element class only with each element.
            if (componentType == Enum.class && elements.length > 0 && elements[0].GetValue() != null) {
                componentType = elements[0].GetType();
            }
            final Object array = Array.newInstance(componentType, elements.length);
            for (int i = 0; i < elements.length; i++) {
                Array.set(array, i, ToObject(elements[i]));
            }
            return array;
        }
        if (CommunicationClassMapping.IsObjectType(type)) {
            if (__MappedObjectsOnly && type != Object.class && !CommunicationClassMapping.IsMapped(type)) {
                throw new UnsupportedOperationException("Not a class of the protocol: " + type.getName());
            }
            final Object result = NewInstance(type);
            try {
                for (final DataValue fieldValue : (DataValue[]) value) {
                    final Field field = FindField(type, fieldValue.GetName());
                    if (field != null) {
                        field.set(result, ToObject(fieldValue));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new UnsupportedOperationException("Cannot set the fields of " + type.getName(), e);
            }
            return result;
        }
        if (Enum.class.isAssignableFrom(type) && value instanceof String) {
            return Enum.valueOf(type, (String) value);
        }
        return value;
    }

    @SuppressWarnings("rawtypes")
    private static ArrayList<Field> TransferredFields(final Class type) {
        final ArrayList<Field> result = new ArrayList<>();
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            result.addAll(TransferredFields(type.getSuperclass()));
        }
        for (final Field field : type.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static Field FindField(final Class type, final String name) {
        for (Class current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                final Field field = current.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object NewInstance(final Class type) {
        try {
            Constructor constructor;
            try {
                constructor = type.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                constructor = ReflectionFactory.getReflectionFactory()
                        .newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
            }
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("Cannot create " + type.getName(), e);
        }
    }
}
