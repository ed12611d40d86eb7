package de.zalteno.fs;

import java.io.IOException;
import java.util.Iterator;

/**
 * Represents a directory entry on a {@code FileSystem}.  A {@code
 * FsDirectory} can be used to find individual {@code FsEntry} instances in
 * a directory using the {@link #getEntry} method, or to list the contents
 * of all directory entries using the directory's {@code Iterator}
 * interface.
 *
 * The design of this API allows the contents of a directory to be backed
 * by a storage medium.  For this reason, each individual {@code
 * FsDirectoryEntry} needs to be {@link #flush flushed} on modifications to
 * store its state persistently.
 */
public interface FsDirectory extends Iterable<FsDirectoryEntry>, FsObject {
    
    /**
     * Provides an iterator over all directory entries.
     *
     * @return a new iterator
     */
    public Iterator<FsDirectoryEntry> iterator();

    /**
     * Returns an entry with a given name.  
     * @param name
     * @return the entry found
     * @throws IOException on read error
     */
    public FsDirectoryEntry getEntry(String name) throws IOException;

    /**
     * Tests if a directory entry with the given file name exists.
     * @param name a name of an entry
     * @return {@code true} if this directory entry contains an entry of the
     *      given name
     */
    public boolean hasEntry(String name);

    /**
     * Adds a new file to this directory.
     *
     * @param name the name of the file to add
     * @param length the initial length of the file
     * @return a FsDirectoryEntry for the newly created file
     * @throws IOException on read error
     */
    public FsDirectoryEntry addFile(String name, long length) throws IOException;

    /**
     * Same as addFile(String, long), with an extra isCreateClusterCache flag that the two-argument
     * form does not expose. The return value and IOException contract are the same.
     */
    public FsDirectoryEntry addFile(String name, long length, boolean isCreateClusterCache) throws IOException;

    /**
     * Adds a new directory to this directory.
     *
     * @param name the name of the directory to add
     * @param parent the parent of the new directory, or {@code null} if this
     *      should become a root level entry
     * @return a FsDirectoryEntry for the newly created directory
     * @throws IOException on read error
     */
    public FsDirectoryEntry addDirectory(String name, FsDirectory parent)
            throws IOException;

    /**
     * Tries to remove an {@link FsDirectoryEntry#isFile empty file} from this
     * directory.  If the given {@code entry} is a directory, or a file with a
     * length greater than {@code 0}, an {@code Exception} is thrown.
     *
     * @param name
     * @throws IOException if the given {@code entry} could not be removed from
     *      this directory
     */
    public void removeEmptyFile(String name) throws IOException;    
}
