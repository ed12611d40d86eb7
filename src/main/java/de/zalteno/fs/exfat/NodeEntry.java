package de.zalteno.fs.exfat;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import fileSystems.exFat.ExFatEventType;

import java.io.IOException;
import java.time.LocalDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

/**
 * A file or directory as listed in a NodeDirectory. Changes go straight to the node's entry set.
 */
final class NodeEntry implements FsDirectoryEntry {

    private final NodeDirectory parent;

    private final Node node;

    NodeEntry(NodeDirectory parent, Node node) {
        this.parent = parent;
        this.node = node;
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public long getLastModified() {
        return node.getModified();
    }

    @Override
    public long getCreated() {
        return node.getCreated();
    }

    @Override
    public long getLastAccessed() {
        return node.getAccessed();
    }

    @Override
    public boolean isFile() {
        return !node.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return node.isDirectory();
    }

    @Override
    public void setName(String name) throws IOException {
        parent.rename(node, name);
    }

    @Override
    public void setLastModified(long time) throws IOException {
        if (time < 0) {
            throw new IllegalArgumentException("time < 0");
        }
        node.setModified(time);
    }

    /**
     * Directories have no file view and throw UnsupportedOperationException.
     */
    @Override
    public FsFile getFile() throws UnsupportedOperationException {
        if (node.isDirectory()) {
            throw new UnsupportedOperationException(node.getName() + " is a directory");
        }
        return parent.getFile(node);
    }

    @Override
    public FsDirectory getDirectory() throws UnsupportedOperationException {
        if (!node.isDirectory()) {
            throw new UnsupportedOperationException(node.getName() + " is a file");
        }
        return parent.getDirectory(node);
    }

    @Override
    public void addEvent(@NotNull Function3<? super ExFatEventType, ? super Long, ? super LocalDateTime, Unit> listener) {
        node.addListener(listener);
    }
}
