package Communication;

/**
 * Makes one quick command serializer for each socket, so that no two threads share a formatter.
 */
public interface IQuickCommandSerializerFactory {

    IQuickCommandSerializer Create();
}
