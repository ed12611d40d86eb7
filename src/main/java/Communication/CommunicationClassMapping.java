package Communication;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs the unit's class names with the names the client uses for the same classes, so that a
 * type name read from the wire finds the unit's class. Names without a pair are taken as the
 * unit's own. Also tells which classes travel as objects, field by field.
 */
public final class CommunicationClassMapping {

    private static final Map<String, String> __ClientToServer = new ConcurrentHashMap<>();
    private static final Map<String, String> __ServerToClient = new ConcurrentHashMap<>();

    /**
     * Types written as values of their own wire type, never as objects.
     */
    @SuppressWarnings("rawtypes")
    private static final Class[] VALUE_TYPES = new Class[] {
            String.class, Character.class, Number.class, Boolean.class, Date.class, BigDecimal.class,
            UUID.class, Enum.class, Array.class
    };

    private CommunicationClassMapping() {
    }

    /**
     * Registers a pair of names. Registering the same pair again does nothing; a name that is
     * already paired with another one is refused.
     */
    public static synchronized void Map(final String serverClassName, final String clientClassName) throws CommunicationException {
        if (serverClassName == null || serverClassName.isEmpty()) {
            throw new IllegalArgumentException("serverClassName");
        }
        if (clientClassName == null || clientClassName.isEmpty()) {
            throw new IllegalArgumentException("clientClassName");
        }
        final String mappedServer = __ClientToServer.get(clientClassName);
        final String mappedClient = __ServerToClient.get(serverClassName);
        if ((mappedServer != null && !mappedServer.equals(serverClassName))
                || (mappedClient != null && !mappedClient.equals(clientClassName))) {
            throw new CommunicationException("Class mapping " + serverClassName + " <-> " + clientClassName
                    + " contradicts an earlier one");
        }
        __ClientToServer.put(clientClassName, serverClassName);
        __ServerToClient.put(serverClassName, clientClassName);
    }

    /**
     * The unit's class for a type name read from the wire: the paired class for a client name,
     * else the class of that name itself.
     */
    @SuppressWarnings("rawtypes")
    public static Class GetServerClass(final String className) throws ClassNotFoundException {
        if (className == null) {
            throw new IllegalArgumentException("className");
        }
        return Class.forName(__ClientToServer.getOrDefault(className, className));
    }

    /**
     * True for a class registered with Map under the unit's name.
     */
    @SuppressWarnings("rawtypes")
    public static boolean IsMapped(final Class type) {
        return __ServerToClient.containsKey(type.getName());
    }

    /**
     * True for Object itself and for classes sent field by field; false for primitives, arrays,
     * strings, numbers, booleans, characters, dates, decimals, GUIDs and enums.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean IsObjectType(final Class type) {
        if (type == Object.class) {
            return true;
        }
        if (type.isPrimitive() || type.isArray()) {
            return false;
        }
        for (final Class valueType : VALUE_TYPES) {
            if (valueType.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }
}
