package de.zalteno.fs;

import fileSystems.exFat.ExFatEventType;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Comparator;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

/**
 * An entry inside a {@code FsDirectory}. Represents either a file or a
 * directory.
 *
 */
public interface FsDirectoryEntry extends FsObject{

    /**
     * Sorts directories before files, and sorts entries of the same kind by name with
     * String.compareTo, which is case-sensitive. For example, directory "b" sorts before file "a".
     * A null entry or a null name throws NullPointerException on purpose; nulls are not ordered.
     */
    public static final Comparator<FsDirectoryEntry>
        DIRECTORY_ENTRY_COMPARATOR = (e1, e2) -> {
            /* We *want* to cause a NPE here */
            if (e2.isDirectory() == e1.isDirectory()) {
                // Both entries are the same kind, so only the name decides. Equal names give 0.
                return e1.getName().compareTo(e2.getName());
            }
            
            // Only e2 is a directory, so e1 is a file and goes after it.
            if (e2.isDirectory()) {
                return 1;
            }

            // Only e1 is a directory, so it goes first.
            return -1;
    };

    /**
     * Gets the names of this directory entry.
     *
     * @return the names of this directory entry
     */
    public String getName();

    /**
     * Gets the time when this entry was last modified.
     *
     * @return the number of milliseconds from the epoch (January 1, 1970,
     *      00:00:00.000 GMT) when this entry was last modified
     * @exception UnsupportedOperationException if the file system does
     *      not support this property
     * @throws IOException on read error
     */
    public long getLastModified() throws IOException;

    /**
     * Gets the time when this entry was created, according to the
     * filesystem's clock (which may differ from the system's clock).
     *
     * @return the number of milliseconds from the epoch (January 1, 1970,
     *      00:00:00.000 GMT) when this entry was created
     * @exception UnsupportedOperationException if the file system does
     *      not support this property
     * @throws IOException on read error
     */
    public long getCreated() throws IOException;

    /**
     * Gets the time when this entry was last accessed.
     *
     * @return the number of milliseconds from the epoch (January 1, 1970,
     *      00:00:00.000 GMT) when this entry was last accessed
     * @exception UnsupportedOperationException if the file system does
     *      not support this property
     * @throws IOException on read error
     */
    public long getLastAccessed() throws IOException;

    /**
     * Tells if this is a file.
     * @return {@code true} if this entry is a <i>file</i>
     */
    public boolean isFile();

    /**
     * Tells if this is a directory.
     * @return {@code true} if this entry is a <i>directory</i>
     */
    public boolean isDirectory();

    /**
     * Sets the name of this {@code FsDirectoryEntry}.  The changes need to be
     * persisted using a call to {@link #flush} in order to be stored in the
     * directory table.
     *
     * @param name the new name of this entry
     * @throws java.io.IOException on write error
     * @see FsDirectory
     * @see #flush
     */
    public void setName(String name) throws IOException;

    /**
     * Sets the <em>last modified</em> time of this {@code FsDirectoryEntry},
     * in milliseconds from the epoch (January 1, 1970, 00:00:00.000 GMT).  The
     * changes need to be persisted using a call to {@link #flush} in order to
     * be stored in the directory table.
     * 
     * @param   time    The new last modified time, measured in milliseconds since
     *                  the epoch (00:00:00 GMT, January 1, 1970)
     * @throws UnsupportedOperationException if the file system does
     *          not support this property
     * @throws java.io.IOException on write error
     * @throws IllegalArgumentException if the time is smaller than 0
     * @see FsDirectory
     */
    public void setLastModified(long time) throws IOException;

    /**
     * Gets the file for this directory entry. If this object does not
     * represent a file, or corresponding file, an exception is thrown.
     *
     * @return the file corresponding to this directory entry
     * @throws IOException on read error
     * @throws UnsupportedOperationException if this entry does not represent
     *      a file, or the underlying file could not be found
     */
    public FsFile getFile() throws IOException, UnsupportedOperationException;

    /**
     * Gets the directory for this directory entry. If this object does not
     * represent a directory, or corresponding directory, an exception is thrown.
     * <p>
     * Note: If the directory is found on the {@code FileSystem}, use
     * {@code FileSystem.getRoot()} to obtain the root directory.
     *
     * @return the directory corresponding to this directory entry
     * @throws IOException on read error
     * @throws UnsupportedOperationException if this entry does not represent
     *      a directory, or the underlying directory could not be found
     */
    public FsDirectory getDirectory() throws IOException, UnsupportedOperationException;

    /**
     * Registers a Kotlin function listener. It receives an ExFatEventType, a Long and a
     * LocalDateTime, and returns Unit. The listener must not be null.
     */
    void addEvent(@NotNull Function3<? super ExFatEventType, ? super Long, ? super LocalDateTime, Unit> listener);
}
