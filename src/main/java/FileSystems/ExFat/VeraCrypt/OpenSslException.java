/*
 * Unchecked exception type, built with or without a message string.
 */
package FileSystems.ExFat.VeraCrypt;

public class OpenSslException extends RuntimeException {
    public OpenSslException() { }

    public OpenSslException(String message) {
        super(message);
    }
}
