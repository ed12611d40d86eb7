/*
 * Checked exception signalling that EXIF parsing reached the end of the data block.
 */
package MeltaNix.Imaging.Artifacts;

class ExifBlockEndException extends Exception {
    
    /**
     * Uses an empty message by default.
     */
    public ExifBlockEndException() {
        this("");
    }

    public ExifBlockEndException(String message) {
        super(message);
    }

    public ExifBlockEndException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExifBlockEndException(Throwable cause) {
        super(cause);
    }
}
