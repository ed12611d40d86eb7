package de.zalteno.fs;

/**
 * Base of the file system objects that carry the read-only state they were opened with.
 */
public abstract class AbstractFsObject implements FsObject {

    private final boolean readOnly;

    protected AbstractFsObject(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Throws a ReadOnlyException when this object was opened read-only; called before any change.
     */
    protected final void checkWritable() {
        if (readOnly) {
            throw new ReadOnlyException();
        }
    }
}
