/*
 * Unchecked exception that VeracryptDisk throws when a sector-size check, read or volume-header
 * validation fails.
 */
package FileSystems.ExFat.VeraCrypt;

public class VeracryptException extends RuntimeException {
    public VeracryptException(String msg) {
        super(msg);
    }
}
