package de.zalteno.fs;

/**
 * Thrown when a change is requested on a device, file system or object that was opened read-only.
 * It is unchecked, so writers that only declare IOException still let it through.
 */
public class ReadOnlyException extends RuntimeException {

    public ReadOnlyException() {
        super("read-only");
    }
}
