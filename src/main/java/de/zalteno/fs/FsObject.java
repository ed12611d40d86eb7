package de.zalteno.fs;

/**
 * The common base of the objects a file system hands out: directories, directory entries and
 * files.
 */
public interface FsObject {
}
